/*
 * Configures the SDK from its asset with logging on, then inflates a layout that holds a banner
 * view. It then builds an interstitial and a rewarded ad in code. Each ad gets a PrintingListener
 * that prints its callbacks. The two full-screen ads are shown from their own onAdLoaded callback,
 * so a finished load leads straight to a show without the activity polling.
 */
package de.solterel.ads.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import de.solterel.ads.SolterelAds
import de.solterel.ads.SolterelAdsError
import de.solterel.ads.ad.AdListener
import de.solterel.ads.ad.SolterelBannerAdView
import de.solterel.ads.ad.SolterelInterstitialAd
import de.solterel.ads.ad.SolterelRewardedAd

/** Configures the SDK from its asset and shows an XML banner, an interstitial and a rewarded ad. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView and before the ads are built, so the SDK exists when the
        // banner view is inflated and the ads are created.
        SolterelAds.configure(this, loggingEnabled = true)
        setContentView(R.layout.activity_example)
        findViewById<SolterelBannerAdView>(R.id.banner)!!.setListener(PrintingListener("Banner"))

        val interstitial = SolterelInterstitialAd(this, "interstitial", "example-interstitial")
        // The lambda captures interstitial, so the ad must be assigned first. The listener is set
        // before load, so the loaded callback has somewhere to go.
        interstitial.setListener(PrintingListener("Interstitial") { interstitial.show(this) })
        interstitial.load()
        val rewarded = SolterelRewardedAd(this, "rewarded", "example-rewarded")
        rewarded.setListener(PrintingListener("Rewarded") { rewarded.show(this) })
        rewarded.load()
    }
}

/** Prints each event of one ad, and runs [onLoaded] when it has loaded. */
class PrintingListener(private val name: String, private val onLoaded: () -> Unit = {}) : AdListener {
    override fun onAdLoaded() {
        println("$name: loaded")
        // The line is printed first, so "loaded" appears before any output caused by show.
        onLoaded()
    }

    override fun onAdFailed(error: SolterelAdsError) = println("$name: failed: ${error.message}")
    override fun onAdClicked() = println("$name: clicked")
    override fun onAdImpression() = println("$name: impression")
    override fun onAdDismissed() = println("$name: dismissed")
    override fun onAdRewarded(type: String, amount: Int) = println("$name: rewarded $amount $type")
}
