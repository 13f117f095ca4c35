package com.lormetix.adn.playback;

import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Wraps one ExoPlayer. A LinkageError from a call is recorded in ExoPlayerProbe and the call
 * returns false (or a neutral value) instead of throwing.
 */
public class PlayerHandle {
    public final ExoPlayer player;
    // Listeners added through this handle, removed again by detach.
    public final List<Player.Listener> listeners = new ArrayList<>();

    public PlayerHandle(ExoPlayer player) {
        this.player = player;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Same policy as SafeExoGateway: LinkageError disables ExoPlayer, VirtualMachineError is left
     * alone, anything else counts as an init failure.
     */
    public static void handleFailure(Throwable t) {
        if (t instanceof LinkageError) {
            ExoPlayerProbe.onClassNotFound(t);
        } else if (!(t instanceof VirtualMachineError)) {
            ExoPlayerProbe.onInitFailure(t);
        }
    }

    /** Runs a player call; on a LinkageError tells ExoPlayerProbe and returns fallback. */
    public <T> T read(Supplier<T> getter, T fallback) {
        try {
            return getter.get();
        } catch (LinkageError e) {
            ExoPlayerProbe.onClassNotFound(e);
            return fallback;
        }
    }

    public boolean call(Runnable action) {
        return read(() -> {
            action.run();
            return true;
        }, false);
    }

    public void attachView(TextureView view) {
        player.setVideoTextureView(view);
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
        player.addListener(listener);
    }

    /**
     * Listeners go first: clearVideoTextureView reports a (0, 0) surface size, which would reach
     * the view as onViewDestroy.
     */
    public void detach(TextureView view) {
        for (Player.Listener l : listeners) {
            call(() -> player.removeListener(l));
        }
        listeners.clear();
        call(() -> player.clearVideoTextureView(view));
    }

    /** Puts the player back to its initial settings before it is pooled; may throw. */
    public void resetForReuse() {
        player.stop();
        player.clearMediaItems();
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setPlaybackSpeed(1f);
        player.setVolume(1f);
    }

    public long getCurrentPosition() {
        return read(player::getCurrentPosition, 0L);
    }

    public long getDuration() {
        return read(player::getDuration, 0L);
    }

    public boolean isPlaying() {
        return read(player::isPlaying, false);
    }

    public VideoSize getVideoSize() {
        return read(player::getVideoSize, VideoSize.UNKNOWN);
    }

    public boolean play() {
        return call(player::play);
    }

    public boolean pause() {
        return call(player::pause);
    }

    public boolean setMediaItem(MediaItem item) {
        return call(() -> player.setMediaItem(item));
    }

    public boolean prepare() {
        return call(player::prepare);
    }

    public boolean stop() {
        return call(player::stop);
    }

    public boolean setRepeatMode(int mode) {
        return call(() -> player.setRepeatMode(mode));
    }

    public boolean seekTo(long positionMs) {
        return call(() -> player.seekTo(positionMs));
    }

    public boolean setSpeed(float speed) {
        return call(() -> player.setPlaybackSpeed(speed));
    }

    public boolean setVolume(float volume) {
        return call(() -> player.setVolume(volume));
    }
}
