package com.lormetix.adn.player;

import android.os.Handler;

/**
 * A video player view: ensurePlayer, then setDataSource and play; free or release ends it.
 */
public interface VideoPlayer {
    void initPlayer();
    boolean isSourceSet();
    void free();
    int getCurrentPosition();
    int getDuration();
    int getPlayerVersion();
    int getThreadType();
    void setWorkHandler(Handler handler);
    void ensurePlayer();
    boolean isPlaying();
    boolean isValid();
    void release();
    void pause();
    void play();
    void reset();
    void setLooping(boolean looping);
    void seekTo(int msec);
    void setSpeed(float speed);
    void setDataSource(String path);
    void setVolume(float leftVolume, float rightVolume);
}
