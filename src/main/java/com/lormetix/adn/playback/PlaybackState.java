package com.lormetix.adn.playback;

import com.lormetix.adn.player.PlayerListener;

/**
 * One state of ExoTextureView's state machine (Idle → Buffering → Ready → Ended). enter runs on
 * every player state callback, with the state it comes from (which may be this one).
 */
public abstract class PlaybackState {
    /**
     * Idle and Buffering only mark that the player is not READY (tryStartPlayback reads that), so
     * by default entering a state reports nothing.
     */
    public void enter(PlayerListener listener, PlaybackState prev, int width, int height) {
    }
}
