/*
 * Stand-in for the Google Mobile Ads SDK's AdSize: fixed sizes, FLUID and the adaptive sizes,
 * worked out here from the given width.
 */
package com.google.android.gms.ads

import android.content.Context

class AdSize private constructor(val width: Int, val height: Int, private val maxHeight: Int) {
    constructor(width: Int, height: Int) : this(width, height, height)

    override fun equals(other: Any?): Boolean =
        other is AdSize && other.width == width && other.height == height && other.maxHeight == maxHeight

    override fun hashCode(): Int = (width * 31 + height) * 31 + maxHeight

    override fun toString(): String = if (height == 0) "${width}x(adaptive, max $maxHeight)" else "${width}x$height"

    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LARGE_BANNER = AdSize(320, 100)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
        @JvmField val LEADERBOARD = AdSize(728, 90)

        /** The creative decides its size, so width and height are not positive. */
        @JvmField val FLUID = AdSize(-3, -4)

        /** Anchored banners are about 15% of the width high, between 50 and 90 dp. */
        @JvmStatic
        fun getLargeAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, (width * 15 / 100).coerceIn(50, 90))

        /** Height decided when the ad loads, at most the screen's height. */
        @JvmStatic
        fun getCurrentOrientationInlineAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val metrics = context.resources.displayMetrics
            return AdSize(width, 0, (metrics.heightPixels / metrics.density).toInt())
        }

        /** Height decided when the ad loads, at most [maxHeight]. */
        @JvmStatic
        fun getInlineAdaptiveBannerAdSize(width: Int, maxHeight: Int): AdSize = AdSize(width, 0, maxHeight)
    }
}
