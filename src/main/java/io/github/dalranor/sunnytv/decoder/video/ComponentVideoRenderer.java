/*
 * A media3 decoder-based video renderer that plays H.264, H.265 and MPEG-4 video through a native
 * software decoder. Both supportsFormat and createDecoder rely on unsupportedReason, which checks
 * a format against fixed limits and returns a reason string, or null when the format is accepted.
 * createDecoder builds a NativeVideoDecoder backend, wraps it in SdrVideoDecoder and stores the
 * wrapper in a field. renderOutputBufferToSurface draws frames through that field, and
 * releaseDecoder clears it.
 */
package io.github.dalranor.sunnytv.decoder.video;

import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class ComponentVideoRenderer extends DecoderVideoRenderer {
    public static final String NAME = "SunnyFfmpegVideoRenderer";
    private static final String ENCRYPTED_VIDEO = "加密视频";
    /**
     * Upper bound applied to both width and height, checked against the declared size and the
     * decoded size.
     */
    private static final int MAX_DIMENSION = 4096;
    private SdrVideoDecoder decoder;

    public ComponentVideoRenderer(
            long allowedJoiningTimeMs,
            @Nullable Handler eventHandler,
            @Nullable VideoRendererEventListener eventListener,
            int maxDroppedFramesToNotify) {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public @Capabilities int supportsFormat(Format format) {
        if (!MimeTypes.isVideo(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        }
        if (isEncrypted(format)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
        }
        if (!supportsInputFormat(format) || !VideoDecoderLibrary.isAvailable()) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
        }
        return RendererCapabilities.create(
                C.FORMAT_HANDLED, ADAPTIVE_NOT_SEAMLESS, TUNNELING_NOT_SUPPORTED);
    }

    public static boolean supportsInputFormat(Format format) {
        return unsupportedReason(format) == null;
    }

    /**
     * Checks run in order and the first failure wins; for example, an 8-bit 3840x2160 H.265 stream
     * with a BT.2020 colour space and SDR transfer passes the codec, size, HDR and bit-depth
     * checks, then fails on colour space.
     */
    public static @Nullable String unsupportedReason(Format format) {
        if (isEncrypted(format)) return ENCRYPTED_VIDEO;
        String mimeType = format.sampleMimeType;
        // Dolby Vision is also caught when it is carried under another MIME type but named in the
        // codecs string.
        if (MimeTypes.VIDEO_DOLBY_VISION.equals(mimeType)
                || MimeTypes.getCodecsCorrespondingToMimeType(
                        format.codecs, MimeTypes.VIDEO_DOLBY_VISION) != null) {
            return "Dolby Vision 视频";
        }
        if (!MimeTypes.VIDEO_H264.equals(mimeType)
                && !MimeTypes.VIDEO_H265.equals(mimeType)
                && !MimeTypes.VIDEO_MP4V.equals(mimeType)) {
            return "不支持的视频编码";
        }
        // Format.NO_VALUE is -1, so an unknown size never exceeds the limit; the larger of the
        // declared and decoded values is the one tested.
        if (Math.max(format.width, format.decodedWidth) > MAX_DIMENSION
                || Math.max(format.height, format.decodedHeight) > MAX_DIMENSION) {
            return "视频尺寸超过 4096 像素";
        }
        // An unknown rotation counts as zero, and any other non-zero angle is rejected.
        if (format.rotationDegrees != Format.NO_VALUE && format.rotationDegrees != 0) {
            return "视频带有旋转角度";
        }
        // Only an exact ratio of 1.0 passes.
        if (format.pixelWidthHeightRatio != 1.0f) {
            return "视频使用非方形像素";
        }
        ColorInfo colorInfo = format.colorInfo;
        // A format without colour information is accepted with no colour checks at all.
        if (colorInfo == null) return null;
        if (colorInfo.hdrStaticInfo != null || ColorInfo.isTransferHdr(colorInfo)) {
            return "HDR 视频";
        }
        // An unknown bit depth is accepted, and a known value must be exactly 8.
        if (!isEightBitOrUnknown(colorInfo.lumaBitdepth)
                || !isEightBitOrUnknown(colorInfo.chromaBitdepth)) {
            return "仅支持 8 位视频";
        }
        if (colorInfo.colorSpace != Format.NO_VALUE
                && colorInfo.colorSpace != C.COLOR_SPACE_BT709
                && colorInfo.colorSpace != C.COLOR_SPACE_BT601) {
            return "不支持的视频色彩空间";
        }
        if (colorInfo.colorTransfer != Format.NO_VALUE
                && colorInfo.colorTransfer != C.COLOR_TRANSFER_SDR
                && colorInfo.colorTransfer != C.COLOR_TRANSFER_SRGB
                && colorInfo.colorTransfer != C.COLOR_TRANSFER_GAMMA_2_2) {
            return "不支持的视频传递函数";
        }
        return null;
    }

    private static boolean isEncrypted(Format format) {
        // A format counts as encrypted if it carries DRM init data or declares any crypto type.
        return format.drmInitData != null || format.cryptoType != C.CRYPTO_TYPE_NONE;
    }

    private static boolean isEightBitOrUnknown(int bitDepth) {
        return bitDepth == 8 || bitDepth == Format.NO_VALUE;
    }

    @Override
    protected Decoder<
                    DecoderInputBuffer,
                    VideoDecoderOutputBuffer,
                    VideoDecoderException>
            createDecoder(Format format, @Nullable CryptoConfig cryptoConfig)
                    throws VideoDecoderException {
        // A crypto config means encrypted input, which is rejected without looking at the rest of
        // the format.
        String unsupported = cryptoConfig == null
                ? unsupportedReason(format) : ENCRYPTED_VIDEO;
        if (unsupported != null) throw new VideoDecoderException(unsupported);
        NativeVideoDecoder backend = new NativeVideoDecoder(format);
        // If wrapping the backend fails with an unchecked error, the native context is released
        // before rethrowing so it is not left open.
        try {
            decoder = new SdrVideoDecoder(format, backend);
            return decoder;
        } catch (RuntimeException | Error exception) {
            backend.release();
            throw exception;
        }
    }

    @Override
    protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface)
            throws VideoDecoderException {
        // The output buffer is released in every path, including when no decoder exists or
        // rendering throws.
        try {
            SdrVideoDecoder decoder = this.decoder;
            if (decoder == null) {
                throw new VideoDecoderException("视频软解码器尚未初始化");
            }
            decoder.render(outputBuffer, surface);
        } finally {
            outputBuffer.release();
        }
    }

    @Override
    protected void setDecoderOutputMode(int outputMode) {}

    @Override
    protected void releaseDecoder() {
        // The field is cleared even if the superclass release throws, so a later render reports an
        // uninitialized decoder instead of using a released one.
        try {
            super.releaseDecoder();
        } finally {
            decoder = null;
        }
    }
}
