/*
 * Turns DecoderDiagnosticFacts into multi-line text. The first line holds the mode, error code and
 * track, and each later line holds one field that passes its format or range check. Fields that
 * fail a check are dropped, and the joined text is cut to MAX_CHARS.
 */
package io.github.dalranor.sunnytv.core.playback

import java.util.Locale

object DecoderFailureDiagnostic {
  /**
   * take() can cut the last line in the middle of a value.
   */
  const val MAX_CHARS = 1_200

  // Decoder and media attributes are only reported when they are compact, plain tokens.
  private val token = Regex("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,119}")
  /**
   * Needs exactly one slash, with 1 to 40 allowed characters on each side.
   */
  private val mime = Regex("[A-Za-z0-9.+\\-]{1,40}/[A-Za-z0-9.+\\-]{1,40}")

  /**
   * A failed match returns null, so the caller's ?.let skips that line.
   */
  private fun safeToken(value: String?) = value?.takeIf(token::matches)

  private fun safeCodecs(value: String?): String? {
    if (value == null || value.length > 160) return null
    if (value.any { it.isISOControl() || it == '\u2028' || it == '\u2029' }) return null
    val parts = value.split(',').map(String::trim)
    // Empty input splits into one empty part and fails here. For example, "avc1.64001F,mp4a.40.2"
    // comes back as "avc1.64001F, mp4a.40.2".
    if (parts.size !in 1..4 || parts.any { !token.matches(it) }) return null
    return parts.joinToString(", ")
  }

  fun describe(facts: DecoderDiagnosticFacts): String = buildList {
    add("解码模式 ${if (facts.mode == DecoderMode.HARDWARE) "硬解" else "软解"} · error=${facts.errorCode} · track=${facts.track.name}")
    safeToken(facts.rendererName)?.let { add("renderer=$it") }
    safeToken(facts.decoderName)?.let { add("decoder=$it") }
    facts.sampleMime?.takeIf(mime::matches)?.let { add("sampleMime=$it") }
    safeCodecs(facts.codecs)?.let { add("codecs=$it") }
    if (facts.width in 1..65_536 && facts.height in 1..65_536) add("size=${facts.width}×${facts.height}")
    facts.frameRate
      ?.takeIf { it.isFinite() && it > 0f && it <= 1_000f }
      ?.let { add("fps=${"%.3f".format(Locale.ROOT, it).trimEnd('0').trimEnd('.')}") }
    val color = buildList {
      facts.colorSpace?.takeIf { it in 0 until 65 }?.let { add("colorSpace=$it") }
      facts.colorTransfer?.takeIf { it in 0 until 65 }?.let { add("transfer=$it") }
      facts.colorRange?.takeIf { it in 0 until 65 }?.let { add("range=$it") }
      facts.bitDepth?.takeIf { it in 1 until 65 }?.let { add("bitDepth=$it") }
    }
    // The color fields share one line, which is added only if at least one of them passed.
    if (color.isNotEmpty()) add(color.joinToString(", "))
    safeToken(facts.codecDiagnostic)?.let { add("codecDiagnostic=$it") }
    facts.codecErrorCode?.let { add("codecError=$it") }
    facts.recoverable?.let { add("recoverable=$it") }
    facts.transient?.let { add("transient=$it") }
    facts.softwareCandidateCount?.takeIf { it in 0..128 }?.let { add("softwareCandidates=$it") }
  }.joinToString("\n").take(MAX_CHARS)
}
