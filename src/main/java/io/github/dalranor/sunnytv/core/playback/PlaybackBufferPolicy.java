/*
 * Computes a playback buffer size in bytes from memory limits by taking the smallest of several
 * fractions of those limits and clamping the result to between 1 byte and 512 MiB, which keeps the
 * final int cast from overflowing.
 */
package io.github.dalranor.sunnytv.core.playback;

public final class PlaybackBufferPolicy {

    private static final long MIB = 1024L * 1024L;

    private PlaybackBufferPolicy() {}

    /**
     * Passing Long.MAX_VALUE for the other two bounds leaves only the heap fraction and the 512
     * MiB cap in effect.
     */
    public static int targetBytes(long videoHeapBytes) {
        return targetBytes(videoHeapBytes, Long.MAX_VALUE, Long.MAX_VALUE, false);
    }

    public static int targetBytes(
            long videoHeapBytes,
            long maxVideoHeapBytes,
            long renderBoundBytes,
            boolean avoidVideoBackpressure) {
        if (videoHeapBytes <= 0 || maxVideoHeapBytes <= 0 || renderBoundBytes <= 0) {
            throw new IllegalArgumentException("Invalid memory size");
        }
        // With a 300 MiB heap and no other bounds, the target is 150 MiB, or 100 MiB when avoiding
        // backpressure; a 2 GiB heap gives 1 GiB, which is then clamped to 512 MiB.
        long denominator = avoidVideoBackpressure ? 3 : 2;
        long target = Math.min(
                videoHeapBytes / denominator,
                Math.min(maxVideoHeapBytes / 8, renderBoundBytes / 4));
        target = Math.max(1L, Math.min(512L * MIB, target));
        return (int) target;
    }

}
