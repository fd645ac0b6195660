package io.github.dalranor.sunnytv.core.playback

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.text.Cue
import androidx.media3.extractor.text.SubtitleParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeSubtitleParserFactoryTest {

    private val script = """
        [Script Info]
        ScriptType: v4.00+
        PlayResX: 1000
        PlayResY: 500

        [V4+ Styles]
        Format: Name, Fontname, Fontsize, PrimaryColour, Bold, Italic, Alignment, MarginL, MarginR, MarginV
        Style: Default,Arial,40,&H00FFFFFF,0,0,2,10,10,10

        [Events]
        Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
        Dialogue: 0,0:00:01.00,0:00:03.00,Default,,0,0,0,,{\pos(500,400)}Plain {\c&H0000FF&\b1}Red
        Dialogue: 0,0:00:04.00,0:00:05.00,Default,,0,0,0,,{\p1}m 0 0 l 100 0 100 100{\p0}Shape gone
    """.trimIndent()

    private fun parse(text: String): List<Cue> {
        val format = Format.Builder().setSampleMimeType(MimeTypes.TEXT_SSA).build()
        val parser = SafeSubtitleParserFactory().create(format)
        val bytes = text.toByteArray()
        val cues = mutableListOf<Cue>()
        parser.parse(bytes, 0, bytes.size, SubtitleParser.OutputOptions.allCues()) { cues += it.cues }
        return cues.distinct()
    }

    @Test
    fun inlineColourBoldAndPositionBecomeStyledCues() {
        val cue = parse(script).first { it.text.toString().contains("Red") }
        assertEquals("Plain Red", cue.text.toString())
        val text = cue.text as Spanned
        val red = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
            .first { it.foregroundColor == Color.RED }
        assertEquals("Red", text.subSequence(text.getSpanStart(red), text.getSpanEnd(red)).toString())
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals(6, text.getSpanStart(bold))
        assertEquals(0.5f, cue.position, 0.001f)
        assertEquals(0.8f, cue.line, 0.001f)
        assertEquals(Cue.LINE_TYPE_FRACTION, cue.lineType)
    }

    @Test
    fun drawingCommandsAreDropped() {
        val texts = parse(script).map { it.text.toString() }
        assertTrue(texts.contains("Shape gone"))
        assertFalse(texts.any { it.contains("m 0 0") })
    }
}
