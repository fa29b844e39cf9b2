/*
 * Stand-in for Google Ad Manager's banner view (an ad service that can't be had here): a real
 * FrameLayout that keeps its unit, sizes and listener, keeps the request it is asked to load and,
 * on the main looper, reports the ad loaded and seen. No ad server is contacted.
 */
package com.google.android.gms.ads.admanager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize

class AdManagerAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var adSizes: List<AdSize> = emptyList()

    /** The request handed to the last [loadAd]. */
    var loadedRequest: AdManagerAdRequest? = null
        private set
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    val adSize: AdSize? get() = adSizes.firstOrNull()

    fun setAdSizes(vararg sizes: AdSize) {
        adSizes = sizes.toList()
    }

    fun loadAd(request: AdManagerAdRequest) {
        loadedRequest = request
        Handler(Looper.getMainLooper()).post {
            if (!isDestroyed) {
                adListener?.onAdLoaded()
                adListener?.onAdImpression()
            }
        }
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun destroy() {
        isDestroyed = true
    }
}
