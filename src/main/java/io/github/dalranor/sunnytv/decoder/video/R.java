package io.github.dalranor.sunnytv.decoder.video;

public final class R {
    private R() {}
}
