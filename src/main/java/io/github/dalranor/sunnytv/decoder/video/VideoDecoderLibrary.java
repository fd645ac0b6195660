/*
 * Loads the native library on first use through a holder class and caches a fixed status string
 * and version; isAvailable is true only when the status is "available".
 */
package io.github.dalranor.sunnytv.decoder.video;

/** 只报告原生库是否已完成加载链接。 */
public final class VideoDecoderLibrary {

  private VideoDecoderLibrary() {}

  public static boolean isAvailable() {
    return "available".equals(getLoadStatus());
  }

  /** 返回不含本机路径或系统错误文本的固定诊断状态。 */
  public static String getLoadStatus() {
    return LibraryState.LOADED.status;
  }

  /** 返回原生库报告的版本；库未加载时为 "unavailable"。 */
  public static String getVersion() {
    return LibraryState.LOADED.version;
  }

  private static final class LibraryState {
    /**
     * Initialized once, when a static method first touches LibraryState; a failed load is cached
     * and never retried.
     */
    private static final LibraryState LOADED = load();

    final String status;
    final String version;

    LibraryState(String status, String version) {
      this.status = status;
      this.version = version;
    }

    static LibraryState load() {
      try {
        System.loadLibrary("sunnyVideoJNI");
        String version = NativeVideoDecoder.nativeVersion();
        // A missing or empty native version counts as a linkage failure.
        if (version == null || version.isEmpty()) {
          return failure("native_linkage_error");
        }
        return new LibraryState("available", version);
      } catch (UnsatisfiedLinkError e) {
        return failure("native_link_error");
      } catch (LinkageError e) {
        return failure("native_linkage_error");
      } catch (SecurityException e) {
        return failure("native_load_blocked");
      }
    }

    static LibraryState failure(String status) {
      return new LibraryState(status, "unavailable");
    }
  }
}
