/*
 * Runs a backend video decoder behind the media3 Decoder interface on one daemon worker thread.
 * The client leases one of four input buffers at a time and queues it. The worker sends each
 * pending packet to the backend, drains decoded frames into four output slots and publishes them
 * to a ready queue that dequeueOutputBuffer hands out. Slots move through Stage values as frames
 * are received, published, rendered, returned and released back to the backend. Shared state is
 * guarded by monitor, a generation counter invalidates work across flushes, and the first failure
 * is kept and rethrown to the client.
 */
package io.github.dalranor.sunnytv.decoder.video;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

final class SdrVideoDecoder implements Decoder<DecoderInputBuffer, VideoDecoderOutputBuffer, VideoDecoderException> {
  private static final int INPUT_COUNT = 4;
  private static final int OUTPUT_COUNT = 4;
  /**
   * Upper bound on how long release waits for the worker; after it, release returns while the
   * daemon worker keeps finishing on its own.
   */
  private static final long RELEASE_WAIT_MS = 150L;

  private final Object monitor = new Object();
  private final Format format;
  private final VideoDecoderBackend backend;
  private final String name;
  private final Thread worker;
  private final ArrayDeque<DecoderInputBuffer> freeInputs = new ArrayDeque<>(INPUT_COUNT);
  private final ArrayDeque<DecoderInputBuffer> pendingInputs = new ArrayDeque<>(INPUT_COUNT);
  private final ArrayDeque<OutputSlot> readyOutputs = new ArrayDeque<>(OUTPUT_COUNT);
  private final OutputSlot[] slots = new OutputSlot[OUTPUT_COUNT];

  /**
   * The single input currently leased to the client; while it is set, dequeueInputBuffer returns
   * null.
   */
  @Nullable private DecoderInputBuffer clientInput;
  /**
   * First recorded error; once set, it is rethrown by the client calls and later errors are
   * ignored.
   */
  @Nullable private VideoDecoderException failure;
  private boolean released;
  /**
   * Set once the end-of-stream buffer is published; later packets are dropped until a flush clears
   * it.
   */
  private boolean endPublished;
  // Bumped on every flush; work started under an older value is dropped.
  private long generation;
  /**
   * Frames whose timeUs is below this are decoded but skipped instead of published.
   */
  private long outputStartTimeUs = C.TIME_UNSET;
  /**
   * Count of frames skipped since the last publish, handed to the next published buffer; two
   * skipped frames give the next one a skippedOutputBufferCount of 2.
   */
  private int skippedFrames;
  private boolean firstFrame = true;
  /**
   * Number of render calls now inside backend.render; the worker delays its backend flush and its
   * shutdown until this is zero.
   */
  private int activeRenders;

  SdrVideoDecoder(Format format, VideoDecoderBackend backend) {
    this.format = format;
    this.backend = backend;
    // Unsupported MIME types throw here, before the worker thread exists.
    String suffix = codecName(format.sampleMimeType);
    if (suffix == null) {
      throw new IllegalArgumentException("Unsupported video codec");
    }
    name = "sunny.ffmpeg.video." + suffix;
    for (int i = 0; i < INPUT_COUNT; i++) {
      freeInputs.addLast(new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT));
    }
    for (int i = 0; i < OUTPUT_COUNT; i++) {
      slots[i] = new OutputSlot();
    }
    worker = new Thread(this::run, "SunnyTV software video decoder");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Maps H.264, H.265 and MP4V MIME types to a name suffix; any other type, or null, gives null.
   */
  @Nullable
  static String codecName(@Nullable String mimeType) {
    if (MimeTypes.VIDEO_H264.equals(mimeType)) {
      return "h264";
    }
    if (MimeTypes.VIDEO_H265.equals(mimeType)) {
      return "hevc";
    }
    if (MimeTypes.VIDEO_MP4V.equals(mimeType)) {
      return "mpeg4";
    }
    return null;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setOutputStartTimeUs(long outputStartTimeUs) {
    synchronized (monitor) {
      this.outputStartTimeUs = outputStartTimeUs;
    }
  }

  /**
   * Returns null after release, while a buffer is already leased, or when all four inputs are
   * pending; a recorded failure is thrown first.
   */
  @Nullable
  @Override
  public DecoderInputBuffer dequeueInputBuffer() throws VideoDecoderException {
    synchronized (monitor) {
      throwIfFailedLocked();
      if (released || clientInput != null) {
        return null;
      }
      clientInput = freeInputs.pollFirst();
      return clientInput;
    }
  }

  /**
   * Only the buffer from the current lease is accepted, so a lease revoked by a flush or failure
   * makes this throw; queuing wakes the worker.
   */
  @Override
  public void queueInputBuffer(DecoderInputBuffer buffer) throws VideoDecoderException {
    synchronized (monitor) {
      throwIfFailedLocked();
      if (released || buffer == null || buffer != clientInput) {
        throw new IllegalStateException("Input buffer is not leased by this decoder");
      }
      clientInput = null;
      pendingInputs.addLast(buffer);
      monitor.notifyAll();
    }
  }

  /**
   * Marking the slot held stops reclaim from reusing it until the client releases the buffer,
   * which calls returnOutput.
   */
  @Nullable
  @Override
  public VideoDecoderOutputBuffer dequeueOutputBuffer() throws VideoDecoderException {
    synchronized (monitor) {
      throwIfFailedLocked();
      OutputSlot slot = readyOutputs.pollFirst();
      if (slot == null) {
        return null;
      }
      slot.heldByClient = true;
      return slot.buffer;
    }
  }

  /**
   * Ignored after release or failure. The new generation makes in-flight worker work stale; the
   * worker flushes the backend later, once no render is running.
   */
  @Override
  public void flush() {
    synchronized (monitor) {
      if (!released && failure == null) {
        generation++;
        skippedFrames = 0;
        firstFrame = true;
        endPublished = false;
        discardWorkLocked();
      }
    }
  }

  /**
   * A repeated call only joins again; the worker sees released, and finish reclaims frames and
   * releases the backend.
   */
  @Override
  public void release() {
    synchronized (monitor) {
      if (!released) {
        released = true;
        discardWorkLocked();
      }
    }
    // Joining itself from the worker would only wait out the timeout.
    if (Thread.currentThread() == worker) {
      return;
    }
    try {
      worker.join(RELEASE_WAIT_MS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Draws a published frame the client holds. The slot lookup compares identity outside the lock,
   * which works because slots and their buffers never change.
   */
  void render(VideoDecoderOutputBuffer buffer, Surface surface) throws VideoDecoderException {
    OutputSlot slot = null;
    for (OutputSlot candidate : slots) {
      if (candidate.buffer == buffer) {
        slot = candidate;
        break;
      }
    }
    if (slot == null) {
      throw new VideoDecoderException("视频帧不属于此解码器");
    }

    long activeGeneration;
    synchronized (monitor) {
      throwIfFailedLocked();
      // Frames that are stale, not held, already drawing or without a backend frame, such as the
      // end-of-stream buffer, are ignored without error.
      if (released || slot.stage != Stage.PUBLISHED || !slot.heldByClient
          || slot.rendering || !slot.ownsFrame) {
        return;
      }
      // rendering keeps claimRetiredLocked from releasing this frame mid-draw, and activeRenders
      // holds back the worker's backend flush.
      slot.rendering = true;
      activeRenders++;
      activeGeneration = generation;
    }

    try {
      backend.render(buffer, surface);
    } catch (VideoDecoderException | RuntimeException | Error e) {
      VideoDecoderException error = asDecoderError(e);
      synchronized (monitor) {
        // An error from a render overtaken by a flush, release or failure is dropped without
        // throwing; the finally block still undoes the counters.
        if (!isCurrentLocked(activeGeneration)) {
          return;
        }
        recordFailureLocked(error);
      }
      throw error;
    } finally {
      synchronized (monitor) {
        slot.rendering = false;
        activeRenders--;
        monitor.notifyAll();
      }
    }
  }

  /**
   * Any throwable escaping the loop is recorded as the failure, and finish always runs afterwards.
   */
  private void run() {
    try {
      processWork();
    } catch (VideoDecoderException | InterruptedException | RuntimeException | Error e) {
      synchronized (monitor) {
        recordFailureLocked(asDecoderError(e));
      }
    } finally {
      finish();
    }
  }

  private void processWork() throws VideoDecoderException, InterruptedException {
    // Starts equal to the initial generation of 0, so no backend flush happens before the first
    // packet.
    long workGeneration = 0;
    while (true) {
      OutputSlot reclaim = null;
      DecoderInputBuffer input = null;
      long currentGeneration;
      synchronized (monitor) {
        if (released || failure != null) {
          return;
        }
        // Releasing retired frames comes before new input so output slots keep freeing up.
        reclaim = claimRetiredLocked();
        currentGeneration = generation;
        if (reclaim == null) {
          // Inputs are taken only while the backend has been flushed for the current generation.
          if (workGeneration == currentGeneration) {
            input = pendingInputs.pollFirst();
          }
          // A pending flush waits until no frame is being rendered.
          if (input == null && (workGeneration == currentGeneration || activeRenders != 0)) {
            monitor.wait();
            continue;
          }
        }
      }

      if (reclaim != null) {
        reclaim(reclaim);
        continue;
      }
      // Reached only when the generation moved on and no render is active. Example: flush moves
      // generation from 0 to 1, the worker sees 0 != 1, flushes the backend, sets workGeneration
      // to 1, then takes inputs again.
      if (input == null) {
        backend.flush();
        workGeneration = currentGeneration;
        continue;
      }

      // Errors count only if the generation is still current; the input always goes back to the
      // pool.
      try {
        processPacket(input, currentGeneration);
      } catch (VideoDecoderException | RuntimeException | Error e) {
        synchronized (monitor) {
          if (isCurrentLocked(currentGeneration)) {
            recordFailureLocked(asDecoderError(e));
          }
        }
      } finally {
        synchronized (monitor) {
          recycleInputLocked(input);
        }
      }
    }
  }

  /**
   * Feeds one packet to the backend and drains its output, dropping the packet if stale or after
   * end of stream was published.
   */
  private void processPacket(DecoderInputBuffer input, long currentGeneration)
      throws VideoDecoderException, InterruptedException {
    synchronized (monitor) {
      if (!isCurrentLocked(currentGeneration) || endPublished) {
        return;
      }
    }
    if (input.isEncrypted()) {
      throw new VideoDecoderException("视频软解码器不支持加密视频");
    }

    boolean endInput = input.isEndOfStream();
    // An end-of-stream packet goes to the backend as null data with size 0; any other packet must
    // have bytes.
    ByteBuffer data = endInput ? null : input.data;
    int size = data == null ? 0 : data.remaining();
    if (!endInput && size == 0) {
      throw new VideoDecoderException("视频软解码器收到空数据包");
    }

    while (true) {
      synchronized (monitor) {
        if (!isCurrentLocked(currentGeneration)) {
          return;
        }
      }
      // Each round resends the same packet, since send may report AGAIN when the backend cannot
      // take it yet.
      int send = backend.send(data, size, input.timeUs, endInput);
      if (send != VideoDecoderBackend.FRAME && send != VideoDecoderBackend.AGAIN
          && send != VideoDecoderBackend.END) {
        throw new VideoDecoderException("视频软解码器返回未知的输入状态");
      }
      // END from send is legal only for the end-of-stream packet.
      if (send == VideoDecoderBackend.END && !endInput) {
        throw new VideoDecoderException("视频软解码器提前结束");
      }

      Drain drain = drainFrames(currentGeneration);
      if (drain == Drain.CANCELED) {
        return;
      }
      if (drain == Drain.END) {
        if (!endInput) {
          throw new VideoDecoderException("视频软解码器提前结束");
        }
        publishEnd(input.timeUs, currentGeneration);
        return;
      }
      // AGAIN with frames drained means room was made, so the packet is sent again.
      if (send == VideoDecoderBackend.AGAIN && drain == Drain.PROGRESSED) {
        continue;
      }
      // AGAIN with nothing drained cannot progress, and an end-of-stream packet whose drain
      // stopped short of END is a stall too; both fail.
      if (send == VideoDecoderBackend.AGAIN || endInput) {
        throw new VideoDecoderException("视频软解码器的输入和输出均无法继续");
      }
      return;
    }
  }

  /**
   * Each receive first waits for a free slot; CANCELED means the generation went stale while
   * waiting or receiving.
   */
  private Drain drainFrames(long currentGeneration)
      throws VideoDecoderException, InterruptedException {
    boolean progressed = false;
    while (true) {
      OutputSlot slot = reserveOutput(currentGeneration);
      if (slot == null) {
        return Drain.CANCELED;
      }
      try {
        int receive = backend.receive(slot.buffer);
        if (receive == VideoDecoderBackend.AGAIN) {
          return progressed ? Drain.PROGRESSED : Drain.EMPTY;
        }
        if (receive == VideoDecoderBackend.END) {
          return Drain.END;
        }
        progressed = true;
        if (receive != VideoDecoderBackend.FRAME) {
          throw new VideoDecoderException("视频软解码器返回未知的输出状态");
        }
        synchronized (monitor) {
          // The frame is marked owned before any early exit, so the finally block retires it and
          // the worker later releases it to the backend.
          slot.ownsFrame = true;
          if (!isCurrentLocked(currentGeneration)) {
            return Drain.CANCELED;
          }
          // A skipped frame is counted and its slot retired like a stale one.
          if (slot.buffer.shouldBeSkipped || (outputStartTimeUs != C.TIME_UNSET
              && slot.buffer.timeUs < outputStartTimeUs)) {
            skippedFrames++;
            continue;
          }
          slot.buffer.skippedOutputBufferCount = skippedFrames;
          skippedFrames = 0;
          if (firstFrame) {
            // Only the first published frame after construction or a flush gets the first-sample
            // flag.
            slot.buffer.addFlag(C.BUFFER_FLAG_FIRST_SAMPLE);
            firstFrame = false;
          }
          publishLocked(slot);
        }
      } finally {
        // Runs on every exit, continue included; a published slot is left alone.
        retireUnpublished(slot);
      }
    }
  }

  /**
   * Publishes a frameless buffer with the end-of-stream flag and the end packet's timestamp;
   * render ignores it and reclaim skips releaseOutput for it.
   */
  private void publishEnd(long timeUs, long currentGeneration) throws InterruptedException {
    OutputSlot slot = reserveOutput(currentGeneration);
    if (slot == null) {
      return;
    }
    synchronized (monitor) {
      if (isCurrentLocked(currentGeneration) && !endPublished) {
        slot.buffer.timeUs = timeUs;
        slot.buffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
        publishLocked(slot);
        endPublished = true;
      }
    }
    retireUnpublished(slot);
  }

  /**
   * Reclaims retired slots first, then takes the first FREE slot and clears the previous frame's
   * fields from its buffer; returns null once the generation is stale.
   */
  @Nullable
  private OutputSlot reserveOutput(long currentGeneration) throws InterruptedException {
    while (true) {
      OutputSlot reclaim;
      synchronized (monitor) {
        if (!isCurrentLocked(currentGeneration)) {
          return null;
        }
        reclaim = claimRetiredLocked();
        if (reclaim == null) {
          for (OutputSlot slot : slots) {
            if (slot.stage == Stage.FREE) {
              slot.stage = Stage.RECEIVING;
              slot.buffer.clear();
              slot.buffer.skippedOutputBufferCount = 0;
              slot.buffer.shouldBeSkipped = false;
              slot.buffer.format = null;
              return slot;
            }
          }
          // Every state change notifies monitor, so the search is retried after each.
          monitor.wait();
          continue;
        }
      }
      reclaim(reclaim);
    }
  }

  private void publishLocked(OutputSlot slot) {
    slot.buffer.format = format;
    slot.stage = Stage.PUBLISHED;
    readyOutputs.addLast(slot);
  }

  private void retireUnpublished(OutputSlot slot) {
    synchronized (monitor) {
      if (slot.stage == Stage.RECEIVING) {
        // A nonzero decoderPrivate left by the backend also counts as a held frame, so it still
        // reaches releaseOutput.
        slot.ownsFrame |= slot.buffer.decoderPrivate != 0;
        slot.stage = slot.ownsFrame ? Stage.RETIRED : Stage.FREE;
        monitor.notifyAll();
      }
    }
  }

  /**
   * Release callback of each output buffer. A repeated release is ignored; a published slot
   * becomes RETIRED so the worker releases its frame, and a reclaimed one becomes FREE.
   */
  private void returnOutput(OutputSlot slot) {
    synchronized (monitor) {
      if (!slot.heldByClient) {
        return;
      }
      slot.heldByClient = false;
      if (slot.stage == Stage.PUBLISHED) {
        slot.stage = Stage.RETIRED;
      } else if (slot.stage == Stage.RECLAIMED) {
        slot.stage = Stage.FREE;
      }
      monitor.notifyAll();
    }
  }

  @Nullable
  private OutputSlot claimRetiredLocked() {
    for (OutputSlot slot : slots) {
      // A slot being rendered is skipped; RECLAIMING keeps it from being claimed twice.
      if (slot.stage == Stage.RETIRED && !slot.rendering) {
        slot.stage = Stage.RECLAIMING;
        return slot;
      }
    }
    return null;
  }

  /**
   * Runs without the lock. The finally block resets the slot even if releaseOutput throws; a slot
   * the client still holds waits in RECLAIMED until returnOutput frees it.
   */
  private void reclaim(OutputSlot slot) {
    try {
      if (slot.ownsFrame) {
        backend.releaseOutput(slot.buffer);
      }
    } finally {
      synchronized (monitor) {
        slot.buffer.decoderPrivate = 0;
        slot.ownsFrame = false;
        slot.stage = slot.heldByClient ? Stage.RECLAIMED : Stage.FREE;
        monitor.notifyAll();
      }
    }
  }

  private void discardWorkLocked() {
    // Revokes the client's lease and recycles pending packets; published slots turn RETIRED so
    // their frames get released, while client-held ones stay unusable until returned.
    if (clientInput != null) {
      recycleInputLocked(clientInput);
      clientInput = null;
    }
    while (!pendingInputs.isEmpty()) {
      recycleInputLocked(pendingInputs.removeFirst());
    }
    readyOutputs.clear();
    for (OutputSlot slot : slots) {
      if (slot.stage == Stage.PUBLISHED) {
        slot.stage = Stage.RETIRED;
      }
    }
    monitor.notifyAll();
  }

  private void recycleInputLocked(DecoderInputBuffer input) {
    input.clear();
    input.format = null;
    freeInputs.addLast(input);
  }

  private boolean isCurrentLocked(long currentGeneration) {
    return !released && failure == null && generation == currentGeneration;
  }

  private void throwIfFailedLocked() throws VideoDecoderException {
    if (failure != null) {
      throw failure;
    }
  }

  private void recordFailureLocked(VideoDecoderException error) {
    // Only the first error before release is kept, and it discards queued work.
    if (!released && failure == null) {
      failure = error;
      discardWorkLocked();
    }
  }

  private static VideoDecoderException asDecoderError(Throwable error) {
    return error instanceof VideoDecoderException ? (VideoDecoderException) error
        : new VideoDecoderException("视频软解码失败", error);
  }

  /**
   * Repeats discard and reclaim until no retired slot remains and no render runs, then drops the
   * input pool and releases the backend; an interrupt while waiting is restored at the end.
   */
  private void finish() {
    boolean interrupted = false;
    try {
      while (true) {
        OutputSlot reclaim;
        synchronized (monitor) {
          discardWorkLocked();
          reclaim = claimRetiredLocked();
          if (reclaim == null) {
            if (activeRenders == 0) {
              freeInputs.clear();
              break;
            }
            try {
              monitor.wait();
            } catch (InterruptedException e) {
              interrupted = true;
            }
            continue;
          }
        }
        try {
          reclaim(reclaim);
        } catch (RuntimeException | Error e) {
          synchronized (monitor) {
            recordFailureLocked(asDecoderError(e));
          }
        }
      }
    } finally {
      try {
        backend.release();
      } catch (RuntimeException | Error e) {
        synchronized (monitor) {
          recordFailureLocked(asDecoderError(e));
        }
      } finally {
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * A slot goes FREE to RECEIVING while the backend fills it, then PUBLISHED, or RETIRED if it
   * holds an unpublished frame. Retired slots pass through RECLAIMING to FREE, or to RECLAIMED
   * while the client still holds the buffer.
   */
  private enum Stage {
    FREE,
    RECEIVING,
    PUBLISHED,
    RETIRED,
    RECLAIMING,
    RECLAIMED
  }

  /**
   * CANCELED when the generation went stale, EMPTY when no frame came before AGAIN, PROGRESSED
   * when at least one did, END when the backend finished.
   */
  private enum Drain {
    CANCELED,
    EMPTY,
    PROGRESSED,
    END
  }

  private final class OutputSlot {
    /**
     * The release callback routes the client's release of this buffer back to returnOutput for
     * this slot.
     */
    final VideoDecoderOutputBuffer buffer = new VideoDecoderOutputBuffer(
        released -> SdrVideoDecoder.this.returnOutput(this));
    Stage stage = Stage.FREE;
    /**
     * True while a backend frame is attached and must go back through releaseOutput.
     */
    boolean ownsFrame;
    boolean heldByClient;
    boolean rendering;
  }
}
