/*
 * Mirrors the AdEvent cases as callbacks, and since every body is empty, an implementer overrides
 * only the events it handles.
 */
package de.solterel.ads.ad

import de.solterel.ads.SolterelAdsError

/**
 * Callbacks for ad lifecycle events. All methods default to no-ops.
 */
interface AdListener {
    fun onAdLoaded() {}

    fun onAdFailed(error: SolterelAdsError) {}

    fun onAdClicked() {}

    fun onAdImpression() {}

    fun onAdDismissed() {}

    fun onAdRewarded(
        type: String,
        amount: Int,
    ) {}
}
