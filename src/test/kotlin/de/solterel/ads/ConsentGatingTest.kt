/*
 * Tests that a banner waits for consent, loads once consent is granted, and fails when consent is
 * withdrawn. Before consent the state stays WaitingForConsent and Mobile Ads is not initialised.
 * Granting consent initialises it with the configured test device and loads the ad. Revoking
 * consent moves the banner to Failed with a ConsentRevokedError naming the full ad unit path,
 * emits that failure as the last event, and destroys the ad view.
 */
package de.solterel.ads

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import de.solterel.ads.ad.AdEvent
import de.solterel.ads.ad.AdState
import de.solterel.ads.ad.GamConfig
import de.solterel.ads.ad.SolterelAdSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Consent gating of ads. */
@RunWith(RobolectricTestRunner::class)
class ConsentGatingTest {
    @Test
    fun adsWaitForConsentAndFailWhenItIsRevoked() {
        val app = RuntimeEnvironment.getApplication()
        val sdk = configureSdk(SolterelAdsConfig(GamConfig("1111", testDeviceIds = listOf("DEVICE-1"))))
        val banner = sdk.adManager.createBanner(app, "slot", SolterelAdSize.Banner)
        // Recording starts before load so no event is missed.
        val events = banner.events.record()

        banner.load()
        settle()
        assertEquals(AdState.WaitingForConsent, banner.state.value)
        assertNull(MobileAds.getInitializationStatus())

        sdk.updateConsent(Tc.GRANTED)
        idleUntil { banner.state.value == AdState.Loaded }
        assertTrue(MobileAds.getInitializationStatus() != null)
        assertEquals(listOf("DEVICE-1"), MobileAds.getRequestConfiguration().testDeviceIds)

        sdk.updateConsent(Tc.NONE)
        idleUntil { banner.state.value is AdState.Failed }
        val error = (banner.state.value as AdState.Failed).error
        assertTrue(error is SolterelAdsError.ConsentRevokedError)
        assertEquals("/1111/slot", (error as SolterelAdsError.ConsentRevokedError).adUnitId)
        assertEquals(AdEvent.Failed(error), events.last())
        assertTrue((banner.view as AdManagerAdView).isDestroyed)
    }
}
