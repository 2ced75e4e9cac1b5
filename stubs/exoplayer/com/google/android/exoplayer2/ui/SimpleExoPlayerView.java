// Stand-in for ExoPlayer r2.0 (a renderer that no registry serves): only what VideoViewActivity calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/** The surface the video would be rendered on; it renders nothing. */
public final class SimpleExoPlayerView extends FrameLayout {

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These setters ignore their arguments, unlike ExoPlayer.
     */
    public void setUseController(boolean useController) {}

    public void setPlayer(SimpleExoPlayer player) {}

    public void setResizeMode(int resizeMode) {}
}
