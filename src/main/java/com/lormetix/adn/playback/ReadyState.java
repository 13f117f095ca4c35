package com.lormetix.adn.playback;

import com.lormetix.adn.player.PlayerListener;

/** STATE_READY: starts the playback that play() deferred until the player was ready. */
public class ReadyState extends PlaybackState {
    // The surface can show video (set by ExoTextureView on each READY).
    public boolean playable;
    // play() was called before READY.
    public boolean playPending;

    public void reset() {
        playable = false;
        playPending = false;
    }

    @Override
    public void enter(PlayerListener listener, PlaybackState prev, int width, int height) {
        if (playable && playPending) {
            playPending = false;
            listener.onPlaybackStarted();
        }
    }
}
