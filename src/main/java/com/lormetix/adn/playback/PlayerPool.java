/*
 * Hands out ExoPlayer instances wrapped in PlayerHandle and keeps at most one idle player for
 * reuse when both the caller and PlaybackSwitches allow pooling. acquirePlayer takes the pooled
 * player or builds a new one, prewarmPlayer fills an empty pool from a background thread, and
 * releasePlayer pauses and resets a player, then pools it in place of any idle one. Every pool
 * change happens under the class lock. createPlayer sets the buffering limits and routes loads
 * through VideoCacheManager's cache so that preloaded bytes are reused.
 */
package com.lormetix.adn.playback;

import android.content.Context;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.worker.BackgroundRunner;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class PlayerPool {

    /**
     * 池容量为 1
     */
    public static final Deque<ExoPlayer> playerPool = new ArrayDeque<>(1);

    public static synchronized PlayerHandle acquirePlayer(Context context, boolean allowPool) {
        if (!allowPool || !PlaybackSwitches.isPoolEnabled()) {
            // A player built here is never pooled by this path, so it keeps the caller's context;
            // the pooled path below uses the application context, because a pooled player can be
            // handed to later views.
            return new PlayerHandle(createPlayer(context));
        }
        // The pool poll happens under the class lock, which prewarmPlayer's background thread
        // takes too.
        ExoPlayer player = playerPool.pollFirst();
        if (player != null) {
            return new PlayerHandle(player);
        }

        // 池为空，新建（首次或预热未完成）
        Context appContext = context.getApplicationContext();
        return new PlayerHandle(createPlayer(appContext));
    }

    /**
     * 预热：池为空时异步创建一个播放器放入池中。
     */
    public static void prewarmPlayer() {
        if (!PlaybackSwitches.isPrewarmEnabled()) {
            return;
        }
        Context context = AppContextHolder.getInstance().getContext();
        // Without an application context, no player is prewarmed, and the next acquirePlayer
        // builds its own.
        if (context == null) {
            return;
        }
        BackgroundRunner.runAsync(() -> {
            // A first check; acquire or release can change the pool while the player is built, so
            // it is checked again under the class lock before offerLast.
            synchronized (PlayerPool.class) {
                if (!playerPool.isEmpty()) {
                    return;
                }
            }
            try {
                ExoPlayer player = createPlayer(context);
                synchronized (PlayerPool.class) {
                    // The pool may have been disabled or filled while the player was being built;
                    // a surplus player is released so that at most one stays idle.
                    if (PlaybackSwitches.isPoolEnabled() && playerPool.isEmpty()) {
                        playerPool.offerLast(player);
                    } else {
                        destroyPlayer(player);
                    }
                }
            } catch (Throwable t) {
                // A failed prewarm is ignored; the next acquire creates its player.
            }
        });
    }

    public static synchronized void releasePlayer(PlayerHandle handle, boolean allowPool) {
        if (!allowPool || !PlaybackSwitches.isPoolEnabled()) {
            // 禁止池化 → 销毁
            destroyPlayer(handle.getPlayer());
            return;
        }
        // Any idle player is destroyed first, so the returned player replaces it and the pool
        // still holds one.
        releaseAllPlayers();

        try {
            handle.pause();
            handle.resetForReuse();
            playerPool.offerLast(handle.getPlayer());
        } catch (Throwable t) {
            // A player that fails to pause or reset is released instead of pooled.
            destroyPlayer(handle.getPlayer());
        }
    }

    public static synchronized void releaseAllPlayers() {
        while (!playerPool.isEmpty()) {
            destroyPlayer(playerPool.pollFirst());
        }
    }

    public static void destroyPlayer(ExoPlayer player) {
        if (player == null) return;
        try {
            // Errors from release are swallowed, so the caller continues.
            player.release();
        } catch (Throwable ignore) {
        }
    }

    public static ExoPlayer createPlayer(Context context) {
        // LoadControl：最小/最大缓冲 50s，起播缓冲 1s，重缓冲后起播缓冲 2s
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50000, 50000, 1000, 2000)
                .build();

        // 优先使用扩展渲染器，仅在应用集成对应扩展模块后才会生效。
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        ExoPlayer.Builder builder = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setRenderersFactory(renderersFactory);

        // 注入视频预缓存 SimpleCache：已预缓存的 url 直接命中缓存。
        // FLAG_IGNORE_CACHE_ON_ERROR：cache 读失败回退网络。
        Cache cache = VideoCacheManager.getOrCreateCache();
        if (cache != null) {
            // The HTTP factory is wrapped in DefaultDataSource so that non-HTTP URIs still load.
            // CacheDataSource looks up media3's default cache key, the URI string, which is the
            // same key that preloading writes under.
            DefaultHttpDataSource.Factory upstreamFactory = new DefaultHttpDataSource.Factory();
            DefaultDataSource.Factory defaultDsFactory = new DefaultDataSource.Factory(context, upstreamFactory);
            CacheDataSource.Factory cacheDsFactory = new CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(defaultDsFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
            builder.setMediaSourceFactory(new DefaultMediaSourceFactory(cacheDsFactory));
        }
        // cache==null 降级：保留默认 MediaSourceFactory（走网络）

        return builder.build();
    }
}
