package com.lormetix.adn.playback;

/** STATE_BUFFERING: loading before the player can play. */
public class BufferingState extends PlaybackState {
}
