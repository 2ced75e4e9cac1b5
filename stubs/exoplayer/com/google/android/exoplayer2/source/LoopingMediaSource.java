// Stand-in for ExoPlayer r2.0 (a renderer that no registry serves): only what VideoViewActivity calls.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.io.InputStream;

public final class LoopingMediaSource implements MediaSource {

    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    @Override
    public InputStream open() throws IOException {
        // Opens the child once; never loops, unlike ExoPlayer.
        return childSource.open();
    }
}
