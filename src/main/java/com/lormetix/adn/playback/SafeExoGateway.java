/*
 * Wraps each entry point that touches ExoPlayer behind ExoPlayerProbe.isAvailable and turns
 * failures into null, false or no effect. Linkage errors and other unexpected throwables are
 * reported back to the probe, so later calls stop early.
 */
package com.lormetix.adn.playback;

import android.content.Context;

import com.lormetix.adn.player.PlayerListener;
import com.lormetix.adn.player.VideoPlayer;

public abstract class SafeExoGateway {

    /*
     * 所有调用 ExoPlayer 的入口，统一走这里做安全网关。
     * 调用方无需 try-catch，失败时返回 null 或 false。
     *
     * 安全原则：
     *   1. 每次调用入口先查 ExoPlayerProbe.isAvailable()，降级到 null/false
     *   2. 捕获 LinkageError 和 Throwable 兜底
     *   3. InitException 时通知 Probe 记录
     */

    /**
     * 安全创建 ExoPlayer 视频视图。失败时返回 null。
     */
    public static VideoPlayer createView(Context context, PlayerListener listener, boolean enablePlayerPool) {
        if (!ExoPlayerProbe.isAvailable()) {
            return null;
        }
        try {
            // Building the view is where media3 classes are first linked here, so a LinkageError
            // marks the library absent and persists that verdict.
            return new ExoTextureView(context, listener, enablePlayerPool);
        } catch (LinkageError e) {
            ExoPlayerProbe.onClassNotFound(e);
            return null;
        } catch (VirtualMachineError e) {
            return null;
        } catch (Throwable t) {
            ExoPlayerProbe.onInitFailure(t);
            return null;
        }
    }

    /**
     * 同步查询视频是否已完全缓存。
     * 安全包装，缓存组件故障时返回 false。
     */
    public static boolean isCached(String videoUrl) {
        if (!ExoPlayerProbe.isAvailable()) {
            return false;
        }
        try {
            // Here a RuntimeException from the cache is caught by the Throwable branch and counted
            // as an init failure, unlike in startPreload and prewarmPlayers, which ignore runtime
            // errors.
            return VideoCacheManager.isFullyCached(videoUrl);
        } catch (LinkageError e) {
            ExoPlayerProbe.onClassNotFound(e);
            return false;
        } catch (VirtualMachineError e) {
            return false;
        } catch (Throwable t) {
            ExoPlayerProbe.onInitFailure(t);
            return false;
        }
    }

    /**
     * 安全启动视频预缓存。失败时静默降级。
     */
    public static void startPreload(String videoUrl, long expectedLength,
                                    int videoBitrateKbps, VideoCacheManager.PreloadListener listener) {
        if (!ExoPlayerProbe.isAvailable()) {
            return;
        }
        try {
            // This only schedules the work; failures inside the background task reach the
            // listener's onError, not these catch blocks.
            VideoCacheManager.cacheInBackground(videoUrl, expectedLength, videoBitrateKbps, listener);
        } catch (LinkageError e) {
            ExoPlayerProbe.onClassNotFound(e);
        } catch (VirtualMachineError e) {
            return;
        } catch (RuntimeException e) {
            // A runtime error is ignored; it is not an init failure.
        } catch (Throwable t) {
            ExoPlayerProbe.onInitFailure(t);
        }
    }

    /**
     * 安全预创建播放器。失败时静默忽略。
     */
    public static void prewarmPlayers() {
        if (!ExoPlayerProbe.isAvailable()) {
            return;
        }
        try {
            // A failure inside the asynchronous player build is swallowed in PlayerPool and never
            // reaches this method.
            PlayerPool.prewarmPlayer();
        } catch (LinkageError e) {
            ExoPlayerProbe.onClassNotFound(e);
        } catch (VirtualMachineError e) {
            return;
        } catch (RuntimeException e) {
            // A runtime error is ignored; it is not an init failure.
        } catch (Throwable t) {
            ExoPlayerProbe.onInitFailure(t);
        }
    }
}
