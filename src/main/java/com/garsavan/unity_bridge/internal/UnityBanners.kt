package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdSize
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The banners (or MRECs, with [isMrec]) that Unity creates, each in an overlay over the host
 * Activity's content, at a named position or at dp coordinates from the top left. Unity calls from
 * its own thread, so view work is posted to the UI thread in call order; the getters read the kept
 * placement. Unknown ad unit ids are logged and ignored.
 */
internal class UnityBanners(
    private val hostActivity: Activity,
    private val isMrec: Boolean,
) {
    /** [horizontal] and [vertical] place the view within the free space (0 = start, 1 = end). */
    enum class AdViewPosition(internal val horizontal: Double, internal val vertical: Double) {
        /**
         * Fractions of the free space. For example, TOP_CENTER puts a 320 dp banner in 400 dp of
         * content at x = (400 − 320) × 0.5 = 40 dp.
         */
        TOP_LEFT(0.0, 0.0), TOP_CENTER(0.5, 0.0), TOP_RIGHT(1.0, 0.0),
        CENTER_LEFT(0.0, 0.5), CENTERED(0.5, 0.5), CENTER_RIGHT(1.0, 0.5),
        BOTTOM_LEFT(0.0, 1.0), BOTTOM_CENTER(0.5, 1.0), BOTTOM_RIGHT(1.0, 1.0);

        companion object {
            /** Case, '_', '-' and spaces are ignored ("top_center"); "center" is [CENTERED]; else [BOTTOM_CENTER]. */
            fun fromString(position: String): AdViewPosition {
                val key = position.filter { it.isLetter() }.uppercase()
                // Names are compared without '_', so CENTERED matches only "centered". Plain
                // "center" needs its own case.
                return entries.firstOrNull { it.name.replace("_", "") == key }
                    ?: if (key == "CENTER") CENTERED else BOTTOM_CENTER.also { GarsavanLogger.warn(TAG, "Unknown position '$position', using $it") }
            }
        }
    }

    /** Placement of one ad view: at [position], or at ([xDp], [yDp]) when it is null. */
    private class Entry(@Volatile var position: AdViewPosition?, @Volatile var xDp: Double, @Volatile var yDp: Double) {
        /**
         * Null means the banner spans the content width. An MREC ignores this and stays 300 dp
         * wide.
         */
        @Volatile var widthDp: Double? = null
        var adView: GarsavanAdView? = null // UI thread only
    }

    /**
     * Keyed by ad unit id. It is used from Unity's thread and from the UI thread, hence a
     * concurrent map.
     */
    private val entries = ConcurrentHashMap<String, Entry>()
    private var overlay: FrameLayout? = null // UI thread only

    private val kind get() = if (isMrec) "MREC" else "banner"

    fun createAdView(adUnitId: String, position: AdViewPosition, callback: GarsavanAdsAdViewCallback) =
        create(adUnitId, Entry(position, 0.0, 0.0), callback)

    fun createAdView(adUnitId: String, xDp: Double, yDp: Double, callback: GarsavanAdsAdViewCallback) =
        create(adUnitId, Entry(null, xDp, yDp), callback)

    /** The view is added hidden and loads at once; [show] makes it visible. */
    private fun create(adUnitId: String, entry: Entry, callback: GarsavanAdsAdViewCallback) {
        // The id is reserved before posting. A second create for the same id is refused at once,
        // even while the first is still queued.
        if (entries.putIfAbsent(adUnitId, entry) != null) {
            GarsavanLogger.warn(TAG, "A $kind for $adUnitId already exists")
            return
        }
        hostActivity.runOnUiThread {
            try {
                val ads = GarsavanSdk.getAds()
                val adView = if (isMrec) ads.createMrecAdView(adUnitId) else ads.createBannerAdView(adUnitId)
                adView.setListener(callback)
                // GONE, so a loading banner takes no space and shows nothing until show.
                adView.view.visibility = View.GONE
                // Set before layout, because layout reads the view through the entry.
                entry.adView = adView
                // overlay() creates the container on first use, and that must happen on the UI
                // thread.
                overlay().addView(adView.view)
                layout(entry)
                adView.load()
            } catch (e: Exception) {
                // Frees the id, so a later create for it can try again.
                entries.remove(adUnitId)
                GarsavanLogger.error(TAG, "Failed to create $kind for $adUnitId: ${e.message}", e)
            }
        }
    }

    fun show(adUnitId: String) = withView(adUnitId) { it.view.visibility = View.VISIBLE }
    fun hide(adUnitId: String) = withView(adUnitId) { it.view.visibility = View.GONE }
    fun load(adUnitId: String) = withView(adUnitId) { it.load() }
    fun startAutoRefresh(adUnitId: String) = withView(adUnitId) { it.startAutoRefresh() }
    fun stopAutoRefresh(adUnitId: String) = withView(adUnitId) { it.stopAutoRefresh() }
    fun setPlacement(adUnitId: String, placement: String?) = withView(adUnitId) { it.setPlacement(placement) }
    fun setCustomData(adUnitId: String, customData: String?) = withView(adUnitId) { it.setCustomData(customData) }
    fun setExtraParameterForKey(adUnitId: String, key: String, value: String?) = withView(adUnitId) { it.setExtraParameter(key, value) }
    fun setLocalExtraParameterForKey(adUnitId: String, key: String, value: Any?) = withView(adUnitId) { it.setLocalExtraParameter(key, value) }

    fun destroy(adUnitId: String) {
        // Removed at once, so calls made after destroy find no entry even before the view has
        // gone.
        val entry = entries.remove(adUnitId) ?: return unknown(adUnitId)
        hostActivity.runOnUiThread {
            entry.adView?.let {
                overlay?.removeView(it.view)
                it.destroy()
            }
        }
    }

    /** "#RRGGBB" or "#AARRGGBB"; an unparsable colour is logged and ignored. */
    fun setBackgroundColor(adUnitId: String, hexColorCode: String) {
        val color = runCatching { Color.parseColor(hexColorCode) }
            .getOrElse { return GarsavanLogger.warn(TAG, "Invalid colour '$hexColorCode' for $adUnitId") }
        withView(adUnitId) { it.setBackgroundColor(color) }
    }

    fun setWidth(adUnitId: String, widthDp: Float) = relayout(adUnitId) { it.widthDp = widthDp.toDouble() }

    fun updateAdPosition(adUnitId: String, position: String) =
        relayout(adUnitId) { it.position = AdViewPosition.fromString(position) }

    fun updateAdPosition(adUnitId: String, xDp: Double, yDp: Double) = relayout(adUnitId) {
        // A null position makes frame use the dp coordinates.
        it.position = null
        it.xDp = xDp
        it.yDp = yDp
    }

    /** Height in dp of an adaptive banner [widthDp] wide, as the mediation SDK sizes it. */
    fun getAdaptiveBannerHeight(widthDp: Double): Double =
        if (DependencyContainer.mediationType == GarsavanMediationInfo.GarsavanMediationType.LevelPlay) {
            (LevelPlayAdSize.createAdaptiveAdSize(hostActivity, widthDp.toInt()) ?: LevelPlayAdSize.BANNER).height.toDouble()
        } else {
            GarsavanSdk.getAds().getMax().getAdaptiveBannerHeight(widthDp)
        }

    /** {"x", "y", "width", "height"} in dp within the Activity's content; "{}" for an unknown id. */
    fun getAdViewLayout(adUnitId: String): String {
        val entry = entries[adUnitId] ?: return "{}".also { unknown(adUnitId) }
        val (x, y, width, height) = frame(entry)
        return JSONObject().put("x", x).put("y", y).put("width", width).put("height", height).toString()
    }

    private fun withView(adUnitId: String, block: (GarsavanAdView) -> Unit) {
        val entry = entries[adUnitId] ?: return unknown(adUnitId)
        // Posted after the create block, so adView is set by then. If creation failed it stays
        // null, and the call does nothing.
        hostActivity.runOnUiThread { entry.adView?.let(block) }
    }

    private fun relayout(adUnitId: String, change: (Entry) -> Unit) {
        val entry = entries[adUnitId] ?: return unknown(adUnitId)
        // The entry changes at once, so getAdViewLayout sees the new placement before the UI
        // thread moves the view.
        change(entry)
        hostActivity.runOnUiThread { layout(entry) }
    }

    private fun unknown(adUnitId: String) = GarsavanLogger.warn(TAG, "No $kind for $adUnitId")

    /** x, y, width and height in dp. A banner spans the content unless a width was set; an MREC is 300x250. */
    private fun frame(entry: Entry): List<Double> {
        val density = hostActivity.resources.displayMetrics.density
        // Before the overlay's first layout its width is 0, so the display size is used instead.
        val content = overlay?.takeIf { it.width > 0 }
        val contentWidth = (content?.width ?: hostActivity.resources.displayMetrics.widthPixels) / density.toDouble()
        val contentHeight = (content?.height ?: hostActivity.resources.displayMetrics.heightPixels) / density.toDouble()
        // The banner height follows from the width, so setting a width also changes the height.
        val width = if (isMrec) 300.0 else entry.widthDp ?: contentWidth
        val height = if (isMrec) 250.0 else getAdaptiveBannerHeight(width)
        val position = entry.position ?: return listOf(entry.xDp, entry.yDp, width, height)
        // For example, with 400×800 dp of content, a 320×50 banner at BOTTOM_CENTER sits at (40,
        // 750).
        return listOf((contentWidth - width) * position.horizontal, (contentHeight - height) * position.vertical, width, height)
    }

    private fun layout(entry: Entry) {
        val view = entry.adView?.view ?: return
        val density = hostActivity.resources.displayMetrics.density
        // dp to pixels, truncated. At density 2.75, a 50 dp height becomes 137 px.
        val (x, y, width, height) = frame(entry).map { (it * density).toInt() }
        // TOP|START gravity makes the margins count from the top-left corner of the overlay.
        view.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.TOP or Gravity.START).apply {
            leftMargin = x
            topMargin = y
        }
    }

    /** Created on first use; the views are placed again when the content's size changes. */
    private fun overlay(): FrameLayout = overlay ?: FrameLayout(hostActivity).also { created ->
        hostActivity.addContentView(created, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A rotation or resize changes the content size, so every view is placed again. Moves
        // without a size change are ignored.
        created.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                // Posted, so the new layout params are set after the current layout pass rather
                // than during it.
                created.post { entries.values.forEach(::layout) }
            }
        }
        overlay = created
    }

    companion object {
        private const val TAG = "UnityBanners"
    }
}
