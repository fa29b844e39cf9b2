/*
 * Shows a banner, an interstitial and a rewarded ad through the Compose wrappers, and prints each
 * event. The banner draws itself. The two full-screen ads are held in remembered state objects.
 * Their state flows are collected, and a LaunchedEffect keyed on each collected state shows the ad
 * once that state reaches Loaded.
 */
package de.solterel.ads.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import de.solterel.ads.ad.AdState
import de.solterel.ads.ad.SolterelAdSize
import de.solterel.ads.ad.compose.SolterelBannerAd
import de.solterel.ads.ad.compose.rememberInterstitialAdState
import de.solterel.ads.ad.compose.rememberRewardedAdState

/** The same ads through the Compose wrappers. */
class ComposeExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is passed down because show needs an activity to present the full-screen
        // ads over.
        setContent { ExampleScreen(this) }
    }
}

@Composable
private fun ExampleScreen(activity: ComponentActivity) {
    SolterelBannerAd(
        adUnitId = "compose-banner",
        adSize = SolterelAdSize.Banner,
        prebidConfigId = "example-banner",
        onEvent = { println("Compose banner: event $it") },
        onStateChanged = { println("Compose banner: state $it") },
    )

    val interstitial = rememberInterstitialAdState("compose-interstitial", "example-interstitial", onEvent = { println("Compose interstitial: event $it") })
    val interstitialState by interstitial.state.collectAsState()
    // Keying the effect on the state restarts it only when the state changes, so show runs once
    // per move into Loaded and not on every recomposition.
    LaunchedEffect(interstitialState) { if (interstitialState == AdState.Loaded) interstitial.show(activity) }

    val rewarded = rememberRewardedAdState("compose-rewarded", "example-rewarded", onEvent = { println("Compose rewarded: event $it") })
    val rewardedState by rewarded.state.collectAsState()
    LaunchedEffect(rewardedState) { if (rewardedState == AdState.Loaded) rewarded.show(activity) }
}
