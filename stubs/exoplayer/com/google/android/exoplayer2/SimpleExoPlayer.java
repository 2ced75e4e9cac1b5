// Stand-in for ExoPlayer r2.0 (a renderer that no registry serves): only what VideoViewActivity calls.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Opens the stream and reads its first chunk; decodes nothing. Listeners hear the result on the main thread. */
public final class SimpleExoPlayer implements ExoPlayer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean released;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer() {}

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Only stores the flag; ExoPlayer would also call onPlayerStateChanged on its listeners, and
     * this stub does not.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void prepare(final MediaSource mediaSource) {
        // The move to buffering is not reported to listeners, unlike in ExoPlayer.
        playbackState = STATE_BUFFERING;
        new Thread(() -> {
            IOException error = null;
            try (InputStream in = mediaSource.open()) {
                if (in.read(new byte[188]) < 0) {
                    throw new EOFException("empty stream");
                }
            } catch (IOException e) {
                error = e;
            }
            final IOException failure = error;
            mainHandler.post(() -> {
                if (released) {
                    return;
                }
                playbackState = failure == null ? STATE_READY : STATE_IDLE;
                for (EventListener listener : listeners) {
                    if (failure == null) {
                        listener.onPlayerStateChanged(playWhenReady, playbackState);
                    } else {
                        listener.onPlayerError(new ExoPlaybackException(failure));
                    }
                }
            });
        }).start();
    }

    public void release() {
        released = true;
        listeners.clear();
    }
}
