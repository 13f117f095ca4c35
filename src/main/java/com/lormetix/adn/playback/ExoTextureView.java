/*
 * Wraps a PlayerHandle from PlayerPool in a TextureView that implements VideoPlayer, and turns
 * ExoPlayer callbacks into PlayerListener calls. initPlayer and ensurePlayer obtain or reset the
 * handle and register this view as its view and listener; free and release hand it back to the
 * pool. Each playback-state callback selects one of four reused PlaybackState objects and calls
 * its enter with the previous state and the video size. Three flags join the paths: playRequested
 * records that play() was called, pendingPlay waits for READY, and surfaceReady, driven by
 * onSurfaceSizeChanged, blocks playback while the view is hidden. Player errors are counted by
 * ExoPlayerProbe before the listener hears of them.
 */
package com.lormetix.adn.playback;

import android.content.Context;
import android.os.Handler;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import com.lormetix.adn.player.PlayerListener;
import com.lormetix.adn.player.VideoPlayer;

/**
 * 基于 ExoPlayer 的 TextureView 播放器，职责：
 * 1. 维护播放状态机：Idle → Buffering → Ready → Ended
 * 2. 封装播放错误事件，回调 onError()
 */
public class ExoTextureView extends TextureView implements VideoPlayer, Player.Listener {
    public final Context context;
    public final PlayerListener listener;
    public String logTag = "ExoPlayerView-";
    public final boolean sharedPool;
    /**
     * Null before initPlayer, after a failed acquire and after free; almost every method returns
     * early on null.
     */
    public PlayerHandle exoPlayer;

    // 状态机实例，复用
    public final IdleState idleState = new IdleState();
    public final BufferingState bufferingState = new BufferingState();
    public final ReadyState readyState = new ReadyState();
    public final EndedState endedState = new EndedState();

    /**
     * tryStartPlayback decides between starting now and waiting by checking whether this field
     * holds readyState.
     */
    public PlaybackState currentState = idleState;

    public boolean sourceSet = false;
    // play() 调用但播放器未 READY 时，先记住意图，默认 false。
    public boolean pendingPlay = false;
    // free()/reset() 时设为 true，进入 STATE_ENDED 时交给 EndedState。
    public boolean resetPending = false;
    /**
     * Starts true, so a play() issued before any size callback is not held back.
     */
    public boolean surfaceReady = true;
    /**
     * Set by play() and cleared by initPlayer, ensurePlayer and setDataSource;
     * onSurfaceSizeChanged reads it to resume playback once the surface returns.
     */
    public boolean playRequested = false;

    public ExoTextureView(Context context, PlayerListener listener, boolean sharedPool) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.sharedPool = sharedPool;
    }

    @Override
    public void initPlayer() {
        try {
            // The handle may be a pooled player or a new one. A throw from acquire, attach or
            // listener registration leaves no player and is reported with code 9990, with any
            // Throwable that is not an Exception wrapped in a RuntimeException.
            exoPlayer = PlayerPool.acquirePlayer(context, sharedPool);
            exoPlayer.attachView(this);
            exoPlayer.addListener(this);
        } catch (Throwable t) {
            PlayerHandle.handleFailure(t);
            exoPlayer = null;
            listener.onError(9990,
                    t instanceof Exception ? (Exception) t : new RuntimeException(t));
        }
        // These flags are reset even after a failed acquire, so the next player starts with a
        // visible surface, no pending reset and no requested play.
        resetPending = false;
        surfaceReady = true;
        playRequested = false;
        readyState.reset();
    }

    @Override
    public boolean isSourceSet() {
        return sourceSet;
    }

    @Override
    public void free() {
        if (exoPlayer == null) return;
        resetPending = true;
        exoPlayer.detach(this);

        // 池化入池 or 销毁
        PlayerPool.releasePlayer(exoPlayer, sharedPool);
        exoPlayer = null;
    }

    @Override
    public int getCurrentPosition() {
        if (exoPlayer == null) return 0;
        // Positions above Integer.MAX_VALUE ms are clamped; negative values (C.TIME_UNSET) read as 0.
        return clampToInt(exoPlayer.getCurrentPosition());
    }

    @Override
    public int getDuration() {
        if (exoPlayer == null) return 0;
        // A duration that is not yet known comes back from ExoPlayer as a negative constant and is
        // reported as 0.
        return clampToInt(exoPlayer.getDuration());
    }

    @Override
    public int getPlayerVersion() {
        return 2;
    }

    @Override
    public int getThreadType() {
        return 1;
    }

    @Override
    public void setWorkHandler(Handler handler) {

    }

    @Override
    public void ensurePlayer() {
        // Without a player, a fresh one is acquired; an existing player is only stopped through
        // reset, so the same handle is kept.
        if (exoPlayer == null) {
            initPlayer();
        } else {
            reset();
        }
        playRequested = false;
    }

    @Override
    public boolean isPlaying() {
        if (exoPlayer == null) return false;
        return exoPlayer.isPlaying();
    }

    @Override
    public boolean isValid() {
        return exoPlayer != null;
    }

    @Override
    public void release() {
        free();
        sourceSet = false;
    }

    // ====== 播放状态机 ======

    @Override
    public void onPlaybackStateChanged(int state) {
        // Callbacks that arrive after free are ignored.
        if (exoPlayer == null) return;
        // 读取视频宽高
        VideoSize videoSize = exoPlayer.getVideoSize();
        PlaybackState prevState = currentState;
        switch (state) {
            case Player.STATE_IDLE -> currentState = idleState;
            case Player.STATE_BUFFERING -> currentState = bufferingState;
            case Player.STATE_READY -> {
                // While the surface is hidden, READY pauses playback and marks the state as
                // neither playable nor waiting to play. Because pendingPlay is cleared below in
                // both branches, playback resumes only through playRequested in
                // onSurfaceSizeChanged.
                if (!surfaceReady) {
                    if (isPlaying()) {
                        pause();
                    }
                    readyState.playable = false;
                    readyState.playPending = false;
                } else {
                    // The play intent recorded by tryStartPlayback is handed to readyState and
                    // then consumed.
                    readyState.playPending = pendingPlay;
                    readyState.playable = true;
                }

                pendingPlay = false;
                currentState = readyState;
            }
            case Player.STATE_ENDED -> {
                // afterReset is true when reset or free ran after the last setDataSource, which
                // clears the flag.
                endedState.afterReset = resetPending;
                currentState = endedState;
            }
        }
        // Runs on every callback, including one that repeats the current state.
        currentState.enter(listener, prevState, videoSize.width, videoSize.height);
    }

    // ====== 播放器错误封装 ======

    @Override
    public void onPlayerError(PlaybackException event) {
        int code = event.errorCode;

        // Each error counts toward the probe's failure limit, which may turn ExoPlayer off for
        // later views, while this view still reports the error.
        ExoPlayerProbe.onPlaybackError(code, event);

        listener.onError(code, event);
    }

    // ====== 视频宽高变化监听 ======

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (exoPlayer == null) return;
        VideoSize latestVideoSize = exoPlayer.getVideoSize();
        int videoWidth = latestVideoSize.width;
        int videoHeight = latestVideoSize.height;
        // 上报新的视频尺寸
        listener.onVideoSizeChanged(videoSize.width, videoSize.height);
    }

    @Override
    public void pause() {
        if (exoPlayer == null) {
            return;
        }
        exoPlayer.pause();
    }

    @Override
    public void play() {
        // Recorded before any early return, so a play that arrives without a player or surface can
        // be resumed later by onSurfaceSizeChanged.
        playRequested = true;
        if (exoPlayer == null) {
            return;
        }
        if (!surfaceReady) {
            return;
        }
        // A false return from the handle is reported as a linkage error with code 9990; on
        // success, onPlaybackStarted fires now if READY has been reached, otherwise once it is.
        if (exoPlayer.play()) {
            tryStartPlayback();
        } else {
            listener.onError(9990,
                    new RuntimeException("ExoPlayer.play() linkage error"));
        }
    }

    /**
     * 保留外壳等待下一次 setDataSource，不置空 exoPlayer。
     */
    @Override
    public void reset() {
        if (exoPlayer == null) {
            return;
        }
        resetPending = true;
        // The player is stopped but kept, so a new source can be set on the same handle.
        exoPlayer.stop();
    }

    @Override
    public void setLooping(boolean looping) {
        if (exoPlayer == null) {
            return;
        }
        // REPEAT_MODE_ALL repeats the whole playlist, which here holds the one item set by
        // setDataSource.
        exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    @Override
    public void seekTo(int msec) {
        if (exoPlayer == null) {
            return;
        }
        exoPlayer.seekTo(msec);
    }

    @Override
    public void setSpeed(float speed) {
        if (exoPlayer == null) {
            return;
        }
        // Examples: 0 or -2 become 1, 250 becomes 100, and 1.5 passes through unchanged.
        float ratio = speed <= 0 ? 1 : speed;
        if (ratio > 100) {
            ratio = 100;
        }
        exoPlayer.setSpeed(ratio);
    }

    /**
     * 响应容器尺寸变化：
     * 宽高均为 0 表示容器不可见，暂停播放并告知业务层；宽高恢复后，若此前已调用 play() 则自动续播。
     */
    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        // Only 0 by 0 counts as hidden; a size such as 0 by 300 counts as visible.
        if (width == 0 && height == 0) {
            surfaceReady = false;
            // playRequested is kept, so a surface that comes back resumes playback.
            if (isPlaying()) {
                pause();
            }
            // The listener is told on every 0 by 0 callback, including repeated ones.
            listener.onViewDestroy();
        } else {
            surfaceReady = true;
        }
        // Resumes if play was requested, before or after the surface was hidden.
        if (playRequested && surfaceReady) {
            play();
        }
    }

    @Override
    public void setDataSource(String path) {
        if (exoPlayer == null) {
            return;
        }
        // Marked as set before loading is attempted, so the flag stays true even if setMediaItem
        // or prepare then fails.
        sourceSet = true;
        playRequested = false;
        // A reset before this source does not make the source's own end a reset.
        resetPending = false;
        // Stops a background preload of the same url, when the cancel switch allows it, before the
        // player starts loading it through the shared cache.
        VideoCacheManager.cancelPreload(path);
        try {
            MediaItem mediaItem = MediaItem.fromUri(path);
            if (!exoPlayer.setMediaItem(mediaItem)) {
                listener.onError(9990,
                        new RuntimeException("ExoPlayer.setMediaItem() linkage error"));
                return;
            }
            // onPreparing is sent only after the item is accepted, so a prepare failure is
            // reported after onPreparing.
            listener.onPreparing();
            if (!exoPlayer.prepare()) {
                listener.onError(9990,
                        new RuntimeException("ExoPlayer.prepare() linkage error"));
            }
        } catch (Exception e) {
            // Covers exceptions thrown by MediaItem.fromUri and by the handle calls, with the same
            // code 9990.
            listener.onError(9990, e);
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (exoPlayer == null) {
            return;
        }
        // ExoPlayer has one volume, so the louder channel wins; for example, 0.2 and 0.7 give 0.7.
        float volume = Math.max(leftVolume, rightVolume);
        exoPlayer.setVolume(volume);
    }

    /**
     * 播放请求统一入口：已处于 READY 时直接通知开始播放，否则记下待播放标记，进入 READY 时处理。
     */
    public final void tryStartPlayback() {
        // A start that arrives while the state is not READY is deferred through pendingPlay, and
        // onPlaybackStateChanged passes it on when READY is entered.
        if (currentState instanceof ReadyState) {
            listener.onPlaybackStarted();
        } else {
            pendingPlay = true;
        }
    }

    /**
     * Examples: a negative unset time gives 0, and 3,000,000,000 ms gives Integer.MAX_VALUE.
     */
    public static int clampToInt(long value) {
        if (value < 0) {
            return 0;
        }
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) value;
    }
}
