/*
 * Wraps media3's default subtitle parser factory, passing every call through unchanged except for
 * SSA parsers, which get a wrapper. For each sample, the wrapper decodes the bytes as text, strips
 * drawings, and prepares inline styles using the header and imported styles from the format's
 * initialization data. It then re-encodes the text and lets the delegate parse it. Each resulting
 * cue is enriched with the prepared styles, and cues with no bitmap and only blank text are
 * dropped.
 */
package io.github.dalranor.sunnytv.core.playback;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;

public final class SafeSubtitleParserFactory implements SubtitleParser.Factory {

    private final DefaultSubtitleParserFactory delegate = new DefaultSubtitleParserFactory();

    @Override
    public boolean supportsFormat(Format format) {
        return delegate.supportsFormat(format);
    }

    @Override
    public int getCueReplacementBehavior(Format format) {
        return delegate.getCueReplacementBehavior(format);
    }

    @Override
    public SubtitleParser create(Format format) {
        SubtitleParser parser = delegate.create(format);
        // Formats other than SSA get the delegate's parser as is, with no sanitizing or styling.
        if (!MimeTypes.TEXT_SSA.equals(format.sampleMimeType)) return parser;
        // The header is the first initialization entry and the imported styles are the optional
        // second one; both are decoded as UTF-8 and are null when absent.
        String header = format.initializationData.isEmpty()
                ? null : new String(format.initializationData.get(0), StandardCharsets.UTF_8);
        String importedStyles = format.initializationData.size() >= 2
                ? new String(format.initializationData.get(1), StandardCharsets.UTF_8) : null;
        return new SubtitleParser() {
            @Override public int getCueReplacementBehavior() {
                return parser.getCueReplacementBehavior();
            }

            @Override public void reset() {
                parser.reset();
            }

            @Override public void parse(
                    byte[] data,
                    int offset,
                    int length,
                    OutputOptions options,
                    Consumer<CuesWithTiming> output) {
                // The array limit is offset plus length, so the BOM check cannot read past this
                // sample; without a BOM the text falls back to UTF-8.
                ParsableByteArray input = new ParsableByteArray(data, offset + length);
                input.setPosition(offset);
                Charset charset = input.readUtfCharsetFromBom();
                if (charset == null) charset = StandardCharsets.UTF_8;
                String textRaw = new String(data, offset, length, charset);
                textRaw = AssDrawingSanitizer.sanitizeDocument(textRaw, header);
                AssInlineStyles.Prepared styles = AssInlineStyles.prepare(textRaw, header, importedStyles);
                // The prepared text is encoded back with the same charset that was detected, and
                // handed to the delegate as a fresh array starting at zero.
                byte[] utf8 = styles.getText().getBytes(charset);
                // Styled cues are cached per original cue instance.
                IdentityHashMap<Cue, Cue> cache = new IdentityHashMap<>();
                // The cache lives for one parse call, so a cue object delivered in several timed
                // groups is enriched only once and keeps the same styled instance.
                parser.parse(utf8, 0, utf8.length, options, timedCues -> {
                    ArrayList<Cue> styledCues = new ArrayList<>();
                    for (Cue cue : timedCues.cues) {
                        Cue styled = cache.get(cue);
                        if (styled == null) {
                            styled = AssStyledCue.enrich(cue, styles);
                            cache.put(cue, styled);
                        }
                        // A cue survives if it has a bitmap or non-blank text; the timing group is
                        // still emitted even when every cue in it is dropped.
                        if (styled.bitmap != null || styled.text != null && !styled.text.toString().trim().isEmpty()) {
                            styledCues.add(styled);
                        }
                    }
                    output.accept(new CuesWithTiming(styledCues, timedCues.startTimeUs, timedCues.durationUs));
                });
            }
        };
    }
}
