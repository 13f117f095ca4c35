/*
 * Owns one process-wide media3 SimpleCache, limited to 100 MB by LRU eviction and stored in an
 * app-private directory, which both playback and preloading share. cacheBlocking fills the cache
 * for a url up to an expected length with a CacheWriter and reports through PreloadListener;
 * cacheInBackground runs it on TaskExecutors.background. Each url's running writer is kept in
 * activeWriters, so cancelPreload, which the player calls from setDataSource, and a newer preload
 * of the same url can stop it. isFullyCached and getCachedBytes only read the cache.
 */
package com.lormetix.adn.playback;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import com.lormetix.adn.managers.LormeTixAdSdk;
import com.lormetix.adn.util.TaskExecutors;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentHashMap;

public abstract class VideoCacheManager {
    /**
     * Volatile for the double-checked creation below; a failed creation leaves it null, so each
     * later call tries again.
     */
    public static volatile Cache instance;
    public static final Object lock = new Object();

    // 追踪所有活跃预缓存任务（url → CacheWriter），支持从任意线程取消
    public static final ConcurrentHashMap<String, CacheWriter> activeWriters = new ConcurrentHashMap<>();

    public static File cacheDirectory() {
        // getDir creates the directory if it does not exist and keeps it private to the app.
        return LormeTixAdSdk.getInstance().getContext().getDir("odc_vid_cac", Context.MODE_PRIVATE);
    }

    public static Cache getOrCreateCache() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    try {
                        File cacheDir = cacheDirectory();
                        Context context = LormeTixAdSdk.getInstance().getContext();
                        StandaloneDatabaseProvider databaseProvider =
                                new StandaloneDatabaseProvider(context);
                        // 100MB 默认最大容量
                        long MAX_CACHE_BYTES = 100L * 1024 * 1024;
                        LeastRecentlyUsedCacheEvictor evictor =
                                new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES);
                        // SimpleCache allows only one instance per directory in a process, which
                        // is why creation happens only once, under the lock.
                        instance = new SimpleCache(cacheDir, evictor, databaseProvider);
                    } catch (Exception e) {
                        // Callers treat a null cache as having no cache: no cache reads in
                        // players, false from isFullyCached, and onError from cacheBlocking.
                        instance = null;
                    }
                }
            }
        }
        return instance;
    }

    public static boolean isFullyCached(String url) {
        Cache cache = getOrCreateCache();
        if (cache == null) {
            return false;
        }
        // 快速路径：检查 cache 中是否有该 url 的 span
        if (cache.getCachedSpans(url).isEmpty()) {
            return false;
        }
        // 有 span 才进一步精确检查（需确定总长度）
        ContentMetadata meta = cache.getContentMetadata(url);
        // The total length is known only if it was stored in the cache metadata; an unknown length
        // returns false even when bytes are present. For example, a preload capped at 2 MB of a
        // longer video still reports not fully cached.
        long totalLength = ContentMetadata.getContentLength(meta);
        if (totalLength != C.LENGTH_UNSET) {
            return cache.isCached(url, 0L, totalLength);
        }
        return false;
    }

    /**
     * 构建 CacheWriter；分片缓存开关开启时按码率设置 fragmentSize。
     */
    public static CacheWriter createWriter(String url, long actualLength, long videoBitrateKbps,
                                           PreloadListener listener, Cache cache) {
        // 固定 UA 标识预加载流量
        DefaultHttpDataSource.Factory upstreamFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Zephyrcast-Preload")
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(10000);
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory);

        DataSpec.Builder dataSpecBuilder = new DataSpec.Builder()
                .setUri(url)
                .setPosition(0)
                .setLength(actualLength)
                // 显式指定缓存 key
                .setKey(url);
        // With fragmentation allowed, the sink splits the written data into files of fragmentSize
        // bytes chosen from the bitrate.
        if (PlaybackSwitches.isFragmentCacheEnabled()) {
            long fragmentSize = chunkSizeFor(videoBitrateKbps);
            cacheDataSourceFactory.setCacheWriteDataSinkFactory(
                    new CacheDataSink.Factory()
                            .setCache(cache)
                            .setFragmentSize(fragmentSize));
            dataSpecBuilder.setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION);
        }

        CacheDataSource cacheDataSource = cacheDataSourceFactory.createDataSource();
        DataSpec dataSpec = dataSpecBuilder.build();
        // CacheWriter.cache() 是同步阻塞，调用方应保证在后台线程执行
        return new CacheWriter(
                cacheDataSource, dataSpec,
                null,
                new CacheWriter.ProgressListener() {
                    // 上报最小间隔 500ms
                    public long lastReportTime = 0;
                    @Override
                    public void onProgress(long requestLength, long bytesCached, long newBytesCached) {
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastReportTime < 500) {
                            return; // 节流：500ms 内不重复上报
                        }
                        lastReportTime = now;
                        if (listener != null) listener.onProgress2(url, bytesCached, requestLength);
                    }
                });
    }

    /** 查询已缓存字节数，不触发网络请求 */
    public static long getCachedBytes(String url) {
        Cache cache = getOrCreateCache();
        if (cache == null) return -1;
        // Returns -1 when there is no cache; otherwise the count covers all cached bytes of the
        // key from position 0, with no upper bound.
        return cache.getCachedBytes(url, 0, C.LENGTH_UNSET);
    }

    /**
     * 阻塞式预缓存。
     * <p>
     * 必须在后台线程调用——CacheWriter.cache() 是同步阻塞的，
     * 会持续拉流直到达到 expectedLength 或流结束。
     * <p>
     * 流程：
     * 1. 缓存跳过判定——cachedBytes >= expectedLength 则跳过
     * 2. 分片缓存开关开启时按码率设置 fragmentSize
     * 3. 进度与结果逐条回调
     * 4. 支持 cancelPreload 中断
     *
     * @param url               视频 URL（也是 cache key）
     * @param expectedLength    需要缓存的字节数
     * @param videoBitrateKbps  视频码率（供 bitrate-aware fragmentSize，传 0 则退回固定 fragment）
     * @param listener          进度与结果回调，可为 null
     */
    public static void cacheBlocking(
            String url, long expectedLength, long videoBitrateKbps,
            PreloadListener listener) {
        long startElapsed = SystemClock.elapsedRealtime();
        try {
            Cache cache = getOrCreateCache();
            if (cache == null) {
                if (listener != null) listener.onError(url, new IllegalStateException("Failed to initialize cache"));
                return;
            }

            // 缓存跳过判定——当前已缓存 >= 需要缓存的字节数，直接回调跳过
            long cachedBytes = cache.getCachedBytes(url, 0, expectedLength);
            if (cachedBytes >= expectedLength) {
                if (listener != null) listener.onAlreadyCached(url, cachedBytes);
                return;
            }

            if (listener != null) listener.onStart(url);

            // 准备 CacheWriter
            CacheWriter writer = createWriter(url, expectedLength, videoBitrateKbps, listener, cache);

            // 原子替换并取消旧任务
            CacheWriter oldWriter = activeWriters.put(url, writer);
            if (oldWriter != null) {
                oldWriter.cancel();
            }

            try {
                // 拉取数据，直到达到 expectedLength 或流结束（阻塞）
                writer.cache();
                // CacheWriter.cache() 正常返回——数据成功缓存完毕
                long endElapsed = SystemClock.elapsedRealtime();
                activeWriters.remove(url, writer);

                long elapsedMs = endElapsed - startElapsed;
                if (listener != null) {
                    // Counts only the gap measured at the start. For example, 1,000,000 expected
                    // with 400,000 cached gives 600,000, and the elapsed time includes cache
                    // setup.
                    long downloadedBytes = expectedLength - cachedBytes;
                    listener.onComplete(url, expectedLength, downloadedBytes, elapsedMs);
                }
            } catch (InterruptedIOException e) {
                // 被取消（cancelPreload 调用 cancel → InterruptedIOException）
                long endElapsed = SystemClock.elapsedRealtime();

                long elapsedMs = endElapsed - startElapsed;
                // Read across the whole key, not capped at expectedLength, and -1 if the cache is
                // gone.
                long finalCached = getCachedBytes(url);
                if (listener != null) {
                    listener.onInterrupted(url, expectedLength, finalCached, elapsedMs);
                }
            } finally {
                // 所有出口都移除 activeWriters，防 CacheWriter 引用泄漏
                activeWriters.remove(url, writer);
            }
        } catch (Exception e) {
            // 通用错误回调
            if (listener != null) listener.onError(url, e);
        }
    }

    /**
     * 从后台线程发起阻塞预缓存，不阻塞调用方线程。
     *
     * @param url               视频 URL
     * @param expectedLength    需要缓存的字节数
     * @param videoBitrateKbps  视频码率（传 0 则退回固定 fragment）
     * @param listener          进度与结果回调（在后台线程回调）
     */
    public static void cacheInBackground(
            String url, long expectedLength, long videoBitrateKbps,
            PreloadListener listener) {
        // Every listener callback for this preload runs on the background thread.
        TaskExecutors.background.execute(() -> {
            try {
                cacheBlocking(url, expectedLength, videoBitrateKbps, listener);
            } catch (Exception e) {
                if (listener != null) listener.onError(url, e);
            }
        });
    }

    /**
     * 取消指定 URL 的预缓存。
     * <p>
     * 通过 CacheWriter.cancel() 使 cache() 抛 InterruptedIOException 退出。
     */
    public static void cancelPreload(String url) {
        // With the switch off, a running preload keeps downloading alongside playback.
        if (!PlaybackSwitches.isPreloadCancelEnabled()) {
            return;
        }
        if (url == null) return;
        // The entry is removed here, so a second cancel does nothing, and the cancelled run's own
        // remove(url, writer) finds no entry.
        CacheWriter writer = activeWriters.remove(url);
        if (writer != null) {
            writer.cancel();
        }
    }

    /**
     * 基于码率计算 fragmentSize：约 1 秒播放的数据量，最小 16KB，最大 1MB。
     */
    public static long chunkSizeFor(long videoBitrateKbps) {
        if (videoBitrateKbps <= 0) {
            return 64 * 1024; // 无码率：退回固定 64KB
        }
        // Examples: 2000 kbps gives 250,000 bytes; 100 kbps gives 12,500, raised to 16,384; 10,000
        // kbps gives 1,250,000, capped at 1,048,576.
        long chunkBytes = videoBitrateKbps * 1000 / 8;
        chunkBytes = Math.max(16 * 1024, chunkBytes);
        // 上限 1MB
        return Math.min(chunkBytes, 1024L * 1024L);
    }

    // =========================================================================
    // 回调接口
    // =========================================================================

    /**
     * 预缓存进度与结果回调。
     * <p>
     * 回调在执行预缓存的线程触发。
     */
    public interface PreloadListener {
        /**
         * For each preload, onStart is preceded only by the cache check and runs only when that
         * check does not skip; a skipped run gets onAlreadyCached instead, and a started run ends
         * in onComplete, onInterrupted or onError.
         */
        void onStart(String url);
        void onProgress2(String url, long cachedBytes, long expectedLength);
        /**
         * Called only after CacheWriter.cache() returns normally; totalBytes is the requested
         * expectedLength, not the length of the whole file.
         */
        void onComplete(String url, long totalBytes, long downloadedBytes, long elapsedMs);
        void onError(String url, Exception error);
        void onInterrupted(String url, long expectedLength, long cachedBytesAtInterruption, long elapsedMs);
        void onAlreadyCached(String url, long cachedBytesOnly);
    }
}
