package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalTextStyle
import io.github.dalranor.sunnytv.core.model.UiLanguage
import io.github.dalranor.sunnytv.core.model.UiTextCatalog

/** The English of [englishUiText] as one catalog, built once from its texts and their English. */
private val englishUiCatalog by lazy { UiTextCatalog(englishUiText.keys.toList(), englishUiText.values.toList()) }

/**
 * The text of the UI language. The texts are written in Chinese; in English, a text that
 * [englishUiText] lists, or composes from its templates and parts, shows its English, and any
 * other text shows as written.
 */
@Composable
fun uiText(text: String): String =
    if (LocalUiLanguage.current == UiLanguage.ENGLISH) englishUiCatalog.translate(text) else text

/**
 * The app's text: the theme's font in [color]. A single line inside a focused tile scrolls when it
 * does not fit ([marquee]); a [placeholder] shows dimmed; [localize] passes the text through
 * [uiText].
 */
@Composable
fun SunnyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = SunnyColors.text,
    fontSize: TextUnit = 15.sp,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    textAlign: TextAlign? = null,
    softWrap: Boolean = true,
    marquee: Boolean = true,
    localize: Boolean = true,
    placeholder: Boolean = false,
    hideFromAccessibility: Boolean = false,
    selectable: Boolean = false,
    autoSize: Boolean = false,
    style: TextStyle = TextStyle.Default,
) {
    val shown = if (localize) uiText(text) else text
    val scrolls = marquee && maxLines == 1 && LocalIconFocus.current
    val textStyle = LocalTextStyle.current.merge(
        TextStyle(
            color = if (placeholder) color.copy(alpha = color.alpha * .62f) else color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            lineHeight = lineHeight,
            textAlign = textAlign ?: TextAlign.Unspecified,
        ),
    ).merge(style)
    val layout = modifier
        .then(if (scrolls) Modifier.basicMarquee(iterations = Int.MAX_VALUE) else Modifier)
        .then(if (hideFromAccessibility) Modifier.clearAndSetSemantics {} else Modifier)
    val body = @Composable {
        BasicText(
            shown,
            layout,
            textStyle,
            overflow = if (scrolls) TextOverflow.Clip else overflow,
            softWrap = softWrap && !scrolls,
            maxLines = maxLines,
            minLines = minLines.coerceAtMost(maxLines),
            autoSize = if (autoSize) TextAutoSize.StepBased(minFontSize = fontSize * .7f, maxFontSize = fontSize) else null,
        )
    }
    if (selectable) SelectionContainer { body() } else body()
}
