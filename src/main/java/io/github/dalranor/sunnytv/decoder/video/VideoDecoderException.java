/*
 * Checked error type that the decoder, its backend and the client-facing decoder calls throw.
 */
package io.github.dalranor.sunnytv.decoder.video;

import androidx.media3.decoder.DecoderException;

/** 视频软解码错误。 */
public final class VideoDecoderException extends DecoderException {

  public VideoDecoderException(String message) {
    super(message);
  }

  public VideoDecoderException(String message, Throwable cause) {
    super(message, cause);
  }
}
