/*
 * Wraps the SDK's interstitial load call in one method, so DefaultInterstitialLoader can be
 * replaced by any other implementation.
 */
package de.solterel.ads.ad

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

/** Loads a GAM interstitial. */
public fun interface InterstitialLoader {
  public fun load(
      context: Context,
      adUnitId: String,
      request: AdManagerAdRequest,
      callback: AdManagerInterstitialAdLoadCallback,
  )
}
