package io.github.dalranor.sunnytv.core.playback.disc

import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** A BDMV folder written here and packed by Debian's genisoimage as a UDF 1.02 image. */
class BlurayIsoTest {
    @get:Rule val folder = TemporaryFolder()

    private val clip = ByteArray(2 * 192) { if (it % 192 == 4) 0x47 else (it % 7).toByte() }

    @Test
    fun opensTheTitleOfAUdfImage() {
        val image = ArrayImage(iso())
        val title = BlurayTitle.open(UdfDisc.open(image), image)
        val only = title.clips.single()
        assertEquals(90_000L to 4_140_000L, only.inTicks to only.outTicks)
        assertEquals(90_000_000L, title.durationUs)
        assertNull(only.presentation)
        assertFalse(title.hasProtectionMetadata)
        val read = ByteArray(clip.size).also { only.file.readFully(image, 0, it, 0, it.size) }
        assertArrayEquals(clip, read)
    }

    @Test
    fun truncatedImageIsInvalid() {
        // Keeps the anchor at block 256 but cuts the partition that it describes.
        val cut = iso().copyOf(270 * 2048)
        val error = assertThrows(InvalidDiscImageException::class.java) { UdfDisc.open(ArrayImage(cut)) }
        assertEquals("UDF 分区超出镜像范围", error.message)
    }

    private fun iso(): ByteArray {
        val root = folder.newFolder("disc")
        File(root, "BDMV/PLAYLIST").mkdirs()
        File(root, "BDMV/STREAM").mkdirs()
        File(root, "BDMV/PLAYLIST/00000.mpls").writeBytes(mpls(inTicks = 90_000, outTicks = 4_140_000))
        File(root, "BDMV/STREAM/00000.m2ts").writeBytes(clip)
        val iso = File(folder.root, "disc.iso")
        val genisoimage = ProcessBuilder("genisoimage", "-quiet", "-udf", "-o", iso.path, root.path)
            .redirectErrorStream(true).start()
        val output = genisoimage.inputStream.readBytes().decodeToString()
        assertEquals(output, 0, genisoimage.waitFor())
        return iso.readBytes()
    }

    /** Header, then a PlayList with one PlayItem of clip 00000 (fields up to OUT_time). */
    private fun mpls(inTicks: Int, outTicks: Int): ByteArray =
        ByteBuffer.allocate(40 + 10 + 22).apply {
            put("MPLS0200".toByteArray()).putInt(40).putInt(0).putInt(0).position(40)
            putInt(28).putShort(0).putShort(1).putShort(0)
            putShort(20).put("00000M2TS".toByteArray()).putShort(0).put(0).putInt(inTicks).putInt(outTicks)
        }.array()

    private class ArrayImage(private val bytes: ByteArray) : DiscImage {
        override val size: Long get() = bytes.size.toLong()

        override fun readFully(position: Long, target: ByteArray, offset: Int, length: Int) {
            bytes.copyInto(target, offset, position.toInt(), position.toInt() + length)
        }
    }
}
