package com.lormetix.adn.player;

/**
 * Playback events of a {@link VideoPlayer}, delivered on the player's application thread.
 */
public interface PlayerListener {
    void onPreparing();
    void onPlaybackStarted();
    /** Natural end of the source; an end caused by reset or free is not reported. */
    void onCompletion();
    void onVideoSizeChanged(int width, int height);
    /** The view's surface went away (zero size); playback is paused. */
    void onViewDestroy();
    /** 9990 for a linkage or setup failure, else the PlaybackException error code. */
    void onError(int code, Exception e);
}
