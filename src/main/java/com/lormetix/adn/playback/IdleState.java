package com.lormetix.adn.playback;

/** STATE_IDLE: no source, stopped, or failed. */
public class IdleState extends PlaybackState {
}
