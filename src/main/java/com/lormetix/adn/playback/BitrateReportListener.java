/*
 * Receives preload callbacks from VideoCacheManager and, when a preload finishes, reports
 * analytics event 6000906 comparing the bitrate the ad request asked for with the bitrate measured
 * from the downloaded bytes and load time. The start, error, interruption and already-cached
 * callbacks do nothing.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.ad.AdRequest;
import com.lormetix.adn.analytics.AnalyticsLogger;
import com.lormetix.adn.event.EventBuilder;
import com.lormetix.adn.event.EventParams;
import com.lormetix.adn.util.BitrateMath;

public class BitrateReportListener implements VideoCacheManager.PreloadListener {
    public final int totalBytes;
    public final AdRequest request;

    public BitrateReportListener(int totalBytes, AdRequest request) {
        this.totalBytes = totalBytes;
        this.request = request;
    }

    @Override
    public void onStart(String url) {
        // no-op
    }

    @Override
    public void onProgress2(String url, long cachedBytes, long totalContentBytes) {
        // 按已缓存字节计算进度节点（当前未上报）
        long nodeThreshold = totalBytes / 8;
        // With totalBytes under 8 the integer division gives 0, and this guard keeps the next
        // division from throwing ArithmeticException.
        if (nodeThreshold == 0) {
            return;
        }
        long node = cachedBytes / nodeThreshold;
    }

    @Override
    public void onComplete(String url, long totalContentBytes, long downloadedBytes, long loadTimeMs) {
        // Uses only the bytes this preload fetched and its elapsed time, so a partly cached video
        // is measured on its remaining part.
        long bps = BitrateMath.computeBitrate(downloadedBytes, loadTimeMs);
        // 上报码率反馈 (6000906)：请求码率与下载码率
        long requestKbps = request.getRequestBitrate();
        // Both values go into the event's extra parameters under separate keys, next to the
        // request fields that EventBuilder.fromRequest supplies.
        EventParams extParams = new EventParams().put("request_bitrate", requestKbps).put("download_bitrate", bps);
        AnalyticsLogger.report(6000906, EventBuilder.fromRequest(request), null, extParams);
    }

    @Override
    public void onError(String url, Exception e) {
        // no-op
    }

    @Override
    public void onInterrupted(String url, long expectedLength, long cachedBytesAtInterruption, long loadTimeMs) {
        // no-op
    }

    @Override
    public void onAlreadyCached(String url, long cachedBytesOnly) {
        // no-op
    }
}
