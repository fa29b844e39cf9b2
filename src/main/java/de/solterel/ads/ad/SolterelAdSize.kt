package de.solterel.ads.ad

import android.content.Context
import android.os.Build
import android.view.WindowManager

import com.google.android.gms.ads.AdSize

/**
 * Request-time ad size configuration.
 *
 * Callers describe the ad they want using these symbolic values instead of
 * depending directly on the GAM SDK's AdSize type. The mapping to GAM happens
 * in [toGam] (viewport width for adaptive).
 */
sealed class SolterelAdSize {

    /**
     * Fixed sizes like this one map one-to-one onto GAM constants in toGam and ignore the
     * viewport.
     */
    data object Banner : SolterelAdSize()

    data object LargeBanner : SolterelAdSize()

    data object MediumRectangle : SolterelAdSize()

    data object Leaderboard : SolterelAdSize()

    /**
     * Large anchored adaptive banner sized to the current viewport width.
     */
    data object Adaptive : SolterelAdSize()

    /**
     * Inline adaptive banner sized dynamically to the current viewport width.
     *
     * @param maxHeightDp Optional maximum height in dp. When null the size follows the current orientation.
     */
    data class InlineAdaptive(val maxHeightDp: Int? = null) : SolterelAdSize()

    data object Fluid : SolterelAdSize()

    /**
     * Explicit size in dp.
     */
    data class Custom(val width: Int, val height: Int) : SolterelAdSize()

    /**
     * Build a GAM [AdSize] for this configuration, using the current viewport for adaptive sizes.
     *
     * @param context Any [Context]; used to read the current display metrics.
     */
    internal fun toGam(context: Context): AdSize = when (this) {
        Banner -> AdSize.BANNER
        LargeBanner -> AdSize.LARGE_BANNER
        MediumRectangle -> AdSize.MEDIUM_RECTANGLE
        Leaderboard -> AdSize.LEADERBOARD
        Adaptive -> {
            // Only the width is supplied, in dp from screenWidthDp; the SDK chooses the matching
            // banner height.
            AdSize.getLargeAnchoredAdaptiveBannerAdSize(context, screenWidthDp(context))
        }

        is InlineAdaptive -> if (maxHeightDp == null) {
            // Without a cap the SDK picks a height suited to the current orientation for this
            // width.
            AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, screenWidthDp(context))
        } else {
            // With a cap this overload needs no context; the viewport width and maxHeightDp bound
            // the returned size.
            AdSize.getInlineAdaptiveBannerAdSize(screenWidthDp(context), maxHeightDp)
        }

        /**
         * FLUID leaves the height to follow the creative's content rather than a fixed value.
         */
        Fluid -> AdSize.FLUID
        is Custom -> AdSize(width, height)
    }

    @Suppress("DEPRECATION")
    private fun screenWidthDp(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // On API 30 and above the window's current bounds are read, falling back to display
        // metrics when the WindowManager or its metrics come back null; older versions use display
        // metrics only.
        val widthPx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(WindowManager::class.java)
                ?.currentWindowMetrics?.bounds?.width()
                ?: metrics.widthPixels
        } else {
            metrics.widthPixels
        }

        // Pixels are divided by density and truncated toward zero, e.g. 1080 px at density 2.625
        // gives 411.43, returned as 411 dp.
        return (widthPx / metrics.density).toInt()
    }
}
