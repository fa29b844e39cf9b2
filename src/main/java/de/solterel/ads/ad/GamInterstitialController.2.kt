/*
 * Supplies the default interstitial loader, which forwards directly to
 * AdManagerInterstitialAd.load.
 */
package de.solterel.ads.ad

import com.google.android.gms.ads.admanager.AdManagerInterstitialAd

internal val DefaultInterstitialLoader: InterstitialLoader =
    InterstitialLoader { ctx, id, req, cb -> AdManagerInterstitialAd.load(ctx, id, req, cb) }
