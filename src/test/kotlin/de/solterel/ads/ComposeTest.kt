/*
 * Tests the Compose banner and the remembered interstitial and rewarded states inside a real
 * activity's content. The banner test records states and events. It finds the AdManagerAdView by
 * walking the window's view tree. It checks that a new view replaces the old one when consent
 * arrives and when the ad unit changes, and that leaving the activity destroys the last one. The
 * full-screen tests grant consent, wait for Loaded, call show, and check the event sequence and
 * the return to Idle.
 */
package de.solterel.ads

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.ads.admanager.AdManagerAdView
import de.solterel.ads.ad.AdEvent
import de.solterel.ads.ad.AdState
import de.solterel.ads.ad.SolterelAdSize
import de.solterel.ads.ad.compose.InterstitialAdState
import de.solterel.ads.ad.compose.RewardedAdState
import de.solterel.ads.ad.compose.SolterelBannerAd
import de.solterel.ads.ad.compose.rememberInterstitialAdState
import de.solterel.ads.ad.compose.rememberRewardedAdState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Compose banner, interstitial and rewarded ads. */
@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    /**
     * Set up when the test instance is created, so the activity exists before setUp configures the
     * SDK.
     */
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity: ComponentActivity get() = activityController.get()
    private val events = mutableListOf<AdEvent>()
    private lateinit var sdk: SolterelAds

    @Before
    fun setUp() {
        sdk = configureSdk()
    }

    /**
     * Depth-first walk of the view tree that collects ad views in child order. single() below then
     * asserts there is exactly one.
     */
    private fun adViews(view: View = activity.window.decorView): List<AdManagerAdView> = when (view) {
        is AdManagerAdView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { adViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun bannerIsRebuiltOnConsentAndNewKeysAndDestroyedOnLeaving() {
        val states = mutableListOf<AdState>()
        // Held in Compose snapshot state, so assigning it later recomposes the banner with the new
        // ad unit.
        var unit by mutableStateOf("home")
        activity.setContent {
            SolterelBannerAd(unit, SolterelAdSize.Banner, onEvent = { events += it }, onStateChanged = { states += it })
        }
        idleUntil { states.lastOrNull() == AdState.WaitingForConsent }
        // Even while waiting for consent, the banner holds an ad view, which is destroyed and
        // replaced once consent is granted.
        val waiting = adViews().single()

        sdk.updateConsent(Tc.GRANTED)
        idleUntil { waiting.isDestroyed && states.last() == AdState.Loaded && events.takeLast(2) == listOf(AdEvent.Loaded, AdEvent.Impression) }
        val loaded = adViews().single()
        assertEquals("/1111/home", loaded.adUnitId)

        // Cleared so the next wait sees only the events of the reloaded ad.
        events.clear()
        unit = "sports"
        idleUntil { loaded.isDestroyed && events == listOf(AdEvent.Loaded, AdEvent.Impression) }
        val sports = adViews().single()
        assertEquals("/1111/sports", sports.adUnitId)

        // Destroying the activity disposes the composition, and that must destroy the last ad
        // view.
        activityController.pause().stop().destroy()
        assertTrue(sports.isDestroyed)
    }

    @Test
    fun interstitialStateLoadsAndShows() {
        sdk.updateConsent(Tc.GRANTED)
        var ad: InterstitialAdState? = null
        activity.setContent { ad = rememberInterstitialAdState("inter", onEvent = { events += it }) }
        idleUntil { ad?.state?.value == AdState.Loaded }
        ad!!.show(activity)
        idleUntil { ad!!.state.value == AdState.Idle }
        assertEquals(listOf(AdEvent.Loaded, AdEvent.Impression, AdEvent.Dismissed), events)
    }

    @Test
    fun rewardedStateLoadsShowsAndRewards() {
        sdk.updateConsent(Tc.GRANTED)
        var ad: RewardedAdState? = null
        activity.setContent { ad = rememberRewardedAdState("reward", onEvent = { events += it }) }
        idleUntil { ad?.state?.value == AdState.Loaded }
        ad!!.show(activity)
        idleUntil { ad!!.state.value == AdState.Idle }
        // The reward event sits between Impression and Dismissed and carries the type and amount.
        assertEquals(listOf(AdEvent.Loaded, AdEvent.Impression, AdEvent.Rewarded("coins", 10), AdEvent.Dismissed), events)
    }
}
