/*
 * Drives the SDK through the app going to the background and back, and through opening the Ad
 * Inspector. The lifecycle test sets up the startup provider so the process lifecycle is observed.
 * It loads a banner with consent granted, then stops and restarts the only activity, checking that
 * the banner's state and its AdManagerAdView pause and resume together. The inspector test opens
 * it without test devices, expecting a Mobile Ads error, and again with a test device configured,
 * expecting success.
 */
package de.solterel.ads

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import de.solterel.ads.ad.AdState
import de.solterel.ads.ad.GamConfig
import de.solterel.ads.ad.SolterelAdSize
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app in the background, and the Ad Inspector. */
@RunWith(RobolectricTestRunner::class)
class AppLifecycleTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun slotsPauseInTheBackgroundAndResumeInTheForeground() {
        // Android creates the manifest's providers at app start; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val sdk = configureSdk()
        sdk.updateConsent(Tc.GRANTED)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val banner = sdk.adManager.createBanner(app, "slot", SolterelAdSize.Banner)
        banner.load()
        idleUntil { banner.state.value == AdState.Loaded }

        // Stopping the only started activity puts the app in the background. The process lifecycle
        // reports that only after a delay, hence the two seconds of idling.
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(AdState.Paused, banner.state.value)
        assertTrue((banner.view as AdManagerAdView).isPaused)

        // Start alone, without resume, is enough to bring the banner back to Loaded.
        activity.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AdState.Loaded, banner.state.value)
        assertFalse((banner.view as AdManagerAdView).isPaused)
    }

    private fun openInspector(): Result<Unit> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The Unconfined scope starts the call at once on this thread, and runCatching turns a
        // failure into the Result returned below.
        val closed = CoroutineScope(Dispatchers.Unconfined).async { runCatching { SolterelAds.getInstance().openAdInspector(activity) } }
        idleUntil { closed.isCompleted }
        return closed.getCompleted()
    }

    @Test
    fun adInspectorClosesOnATestDeviceAndFailsElsewhere() {
        configureSdk()
        val error = openInspector().exceptionOrNull() as SolterelAdsError.AdInspectorError
        assertEquals(0, error.errorCode)
        assertEquals("com.google.android.gms.ads", error.domain)
        assertEquals("Ad Inspector can only be opened on a test device.", error.gamMessage)

        configureSdk(SolterelAdsConfig(GamConfig("1111", testDeviceIds = listOf("DEVICE-1")))).updateConsent(Tc.GRANTED)
        // Test device ids reach the request configuration only after consent, so this waits for
        // them before opening the inspector again.
        idleUntil { MobileAds.getRequestConfiguration().testDeviceIds.isNotEmpty() }
        assertTrue(openInspector().isSuccess)
    }
}
