/*
 * Backend contract driven by the decoder's worker: send feeds packets, with null data at end of
 * stream, receive fills output buffers and releaseOutput returns frames; send and receive answer
 * with the status codes below.
 */
package io.github.dalranor.sunnytv.decoder.video;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import java.nio.ByteBuffer;

interface VideoDecoderBackend {
  int AGAIN = 0;
  int FRAME = 1;
  int END = 2;

  int send(@Nullable ByteBuffer data, int size, long timeUs, boolean endOfStream)
      throws VideoDecoderException;

  int receive(VideoDecoderOutputBuffer output) throws VideoDecoderException;

  void render(VideoDecoderOutputBuffer output, Surface surface) throws VideoDecoderException;

  void releaseOutput(VideoDecoderOutputBuffer output);

  void flush() throws VideoDecoderException;

  void release();
}
