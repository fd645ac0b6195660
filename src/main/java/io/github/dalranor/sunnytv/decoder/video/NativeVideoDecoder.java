/*
 * A JNI-backed decoder backend that holds a native context handle, where 0 means closed. send and
 * receive feed and drain the decoder while holding the decode monitor and the read side of a fair
 * read-write lock. flush and release take the write side, so they wait for in-flight calls and
 * block new ones. Each received frame is a native handle kept both in the buffer's decoderPrivate
 * and in an identity map until releaseOutput or release frees it; render draws a mapped frame to a
 * Surface. Locks are taken in the order decode, lifetime read, output buffer, then frames.
 */
package io.github.dalranor.sunnytv.decoder.video;

import android.view.Surface;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class NativeVideoDecoder implements VideoDecoderBackend {

    /**
     * Cap on the combined size of all initialization chunks.
     */
    private static final int MAX_INITIALIZATION_BYTES = 1024 * 1024;
    /**
     * Fairness keeps a waiting flush or release from being starved by a steady stream of readers.
     */
    private final ReentrantReadWriteLock lifetime = new ReentrantReadWriteLock(true);
    private final Object decode = new Object();
    /**
     * Keyed by buffer identity; the value is the native frame handle that buffer currently owns.
     */
    private final Map<VideoDecoderOutputBuffer, Long> frames = new IdentityHashMap<>();
    private long context;

    NativeVideoDecoder(Format format) throws VideoDecoderException {
        String codecName = SdrVideoDecoder.codecName(format.sampleMimeType);
        if (codecName == null) throw new VideoDecoderException("不支持的视频软解编码");
        if (!VideoDecoderLibrary.isAvailable()) {
            throw new VideoDecoderException("视频软解码库无法加载：" + VideoDecoderLibrary.getLoadStatus());
        }
        byte[] initializationData = flattenInitialization(format.initializationData);
        // Decoder threads are limited to between 1 and 4; for example, 8 cores give 4 and 2 cores
        // give 2.
        int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
        ColorInfo colorInfo = format.colorInfo;
        // Without colour info, the expected space and range are passed as NO_VALUE; an unknown
        // rotation is passed as 0.
        int expectedColorSpace = colorInfo == null ? Format.NO_VALUE : colorInfo.colorSpace;
        int expectedColorRange = colorInfo == null ? Format.NO_VALUE : colorInfo.colorRange;
        int expectedRotationDegrees = format.rotationDegrees == Format.NO_VALUE
                ? 0 : format.rotationDegrees;
        try {
            context = nativeOpen(codecName, initializationData, threads, format.width,
                    format.height, expectedColorSpace, expectedColorRange,
                    expectedRotationDegrees);
        } catch (LinkageError exception) {
            throw new VideoDecoderException("视频软解码库缺少解码接口", exception);
        }
        // A zero handle from the native side signals that opening failed.
        if (context == 0) throw new VideoDecoderException("无法初始化视频软解码器：" + codecName);
    }

    @Override
    public int send(ByteBuffer data, int length, long timeUs, boolean endOfStream)
            throws VideoDecoderException {
        ByteBuffer input;
        // End of stream must carry no bytes and is sent with a null buffer.
        if (endOfStream) {
            if (length != 0) throw new VideoDecoderException("视频结束标记不能携带数据");
            input = null;
        } else {
            // The native side needs a direct buffer holding at least length remaining bytes.
            if (data == null || !data.isDirect() || length <= 0 || length > data.remaining()) {
                throw new VideoDecoderException("无效的视频软解输入缓冲区");
            }
            // Slicing from the current position and limiting to length gives the native code
            // exactly the sample bytes without moving the caller's buffer; the Buffer cast calls
            // the base-class limit method.
            input = data.slice();
            ((Buffer) input).limit(length);
        }
        synchronized (decode) {
            Lock read = lifetime.readLock();
            read.lock();
            try {
                return nativeSend(requireContext(), input, length, timeUs, endOfStream);
            } finally {
                read.unlock();
            }
        }
    }

    @Override
    public int receive(VideoDecoderOutputBuffer output) throws VideoDecoderException {
        synchronized (decode) {
            Lock read = lifetime.readLock();
            read.lock();
            try {
                long currentContext = requireContext();
                synchronized (output) {
                    // A buffer still owning a frame, whether marked in decoderPrivate or tracked
                    // in the map, cannot receive another until it is released.
                    if (output.decoderPrivate != 0 || frameFor(output) != null) {
                        throw new VideoDecoderException("上一个视频帧仍在使用");
                    }
                    int result;
                    boolean retained = false;
                    try {
                        result = nativeReceive(currentContext, output);
                        long frame = output.decoderPrivate;
                        // 1 means a decoded frame was returned.
                        if (result == 1) {
                            if (frame == 0) throw new VideoDecoderException("视频软解未返回有效帧");
                            synchronized (frames) {
                                frames.put(output, frame);
                            }
                            retained = true;
                        }
                    } finally {
                        // Any frame that was not retained, because of another result code or an
                        // exception, is freed at once and the field is zeroed so the buffer can be
                        // reused.
                        if (!retained && output.decoderPrivate != 0) {
                            long frame = output.decoderPrivate;
                            output.decoderPrivate = 0;
                            nativeReleaseFrame(frame);
                        }
                    }
                    return result;
                }
            } finally {
                read.unlock();
            }
        }
    }

    @Override
    public void render(VideoDecoderOutputBuffer output, Surface surface)
            throws VideoDecoderException {
        Lock read = lifetime.readLock();
        read.lock();
        try {
            long currentContext = requireContext();
            synchronized (output) {
                // The handle comes from the map rather than decoderPrivate, so rendering after
                // releaseOutput or release fails instead of using a freed frame.
                Long frame = frameFor(output);
                if (frame == null) throw new VideoDecoderException("视频帧已释放");
                nativeRender(currentContext, frame, surface);
            }
        } finally {
            read.unlock();
        }
    }

    @Override
    public void flush() throws VideoDecoderException {
        // The write lock waits for every send, receive, render and releaseOutput to finish; frames
        // already retained stay in the map.
        Lock write = lifetime.writeLock();
        write.lock();
        try {
            nativeFlush(requireContext());
        } finally {
            write.unlock();
        }
    }

    @Override
    public void releaseOutput(VideoDecoderOutputBuffer output) {
        Lock read = lifetime.readLock();
        read.lock();
        try {
            synchronized (output) {
                Long frame;
                synchronized (frames) {
                    frame = frames.remove(output);
                }
                if (frame != null) {
                    output.decoderPrivate = 0;
                    nativeReleaseFrame(frame);
                }
            }
        } finally {
            read.unlock();
        }
    }

    @Override
    public void release() {
        Lock write = lifetime.writeLock();
        write.lock();
        try {
            long currentContext = context;
            // A second release sees a zero context and returns.
            if (currentContext == 0) return;
            context = 0;
            // Retained frames are freed before the context is closed, and the finally block still
            // clears the map and closes the context if freeing a frame throws.
            try {
                for (Long frame : frames.values()) nativeReleaseFrame(frame);
            } finally {
                for (VideoDecoderOutputBuffer output : frames.keySet()) output.decoderPrivate = 0;
                frames.clear();
                nativeClose(currentContext);
            }
        } finally {
            write.unlock();
        }
    }

    /**
     * The map is guarded by its own monitor because it is reached under the read lock by several
     * threads at once.
     */
    private Long frameFor(VideoDecoderOutputBuffer output) {
        synchronized (frames) {
            return frames.get(output);
        }
    }

    private long requireContext() throws VideoDecoderException {
        // The field is read once; under the read lock it cannot change, because only release
        // writes it and that needs the write lock.
        long currentContext = context;
        if (currentContext == 0) throw new VideoDecoderException("视频软解码器已关闭");
        return currentContext;
    }

    /**
     * Chunks are concatenated in order, and an empty list gives an empty array.
     */
    private static byte[] flattenInitialization(List<byte[]> chunks)
            throws VideoDecoderException {
        int length = 0;
        for (byte[] chunk : chunks) {
            // Comparing against the remaining space avoids int overflow; for example, chunks of
            // 600 KiB and 500 KiB fail on the second, since 500 KiB exceeds the 424 KiB left.
            if (chunk.length > MAX_INITIALIZATION_BYTES - length) {
                throw new VideoDecoderException("视频解码初始化数据超过 1 MiB");
            }
            length += chunk.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        return result;
    }

    static native String nativeVersion();

    private static native long nativeOpen(String codecName, byte[] initializationData,
            int threadCount, int maxWidth, int maxHeight, int expectedColorSpace,
            int expectedColorRange, int expectedRotationDegrees)
            throws VideoDecoderException;

    private static native int nativeReceive(long context, VideoDecoderOutputBuffer output)
            throws VideoDecoderException;

    private static native int nativeSend(long context, ByteBuffer input, int length,
            long presentationTimeUs, boolean endOfStream)
            throws VideoDecoderException;

    private static native void nativeRender(long context, long frame, Surface surface)
            throws VideoDecoderException;

    private static native void nativeFlush(long context);

    private static native void nativeReleaseFrame(long frame);

    private static native void nativeClose(long context);
}
