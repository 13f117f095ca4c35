package com.lormetix.adn.playback;

import com.lormetix.adn.player.PlayerListener;

/** STATE_ENDED: a natural end is reported as completion, an end after reset or free is not. */
public class EndedState extends PlaybackState {
    /**
     * When true, entering this state reports no completion.
     */
    public boolean afterReset;

    @Override
    public void enter(PlayerListener listener, PlaybackState prev, int width, int height) {
        if (!afterReset) {
            listener.onCompletion();
        }
    }
}
