// Stand-in for ExoPlayer r2.0 (a renderer that no registry serves): only what VideoViewActivity calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Declares no player methods, unlike ExoPlayer's interface; its state values match.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;

    interface EventListener {
        void onLoadingChanged(boolean isLoading);
        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onTimelineChanged(Timeline timeline, Object manifest);
        void onPlayerError(ExoPlaybackException error);
        void onPositionDiscontinuity();
    }
}
