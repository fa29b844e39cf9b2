/*
 * Tests consent gathered through a FundingChoicesConsentProvider rather than handed in as a
 * string. Here the provider yields Granted(null), so gatherConsent and showConsentUI both return
 * that, and resetConsent brings the state back to Unknown. With auto sync on, consent is gathered
 * only on the first resumed activity. The default configuration has no provider, so showConsentUI
 * throws.
 */
package de.solterel.ads

import androidx.activity.ComponentActivity
import de.solterel.ads.ad.GamConfig
import de.solterel.ads.cmp.ConsentConfig
import de.solterel.ads.cmp.ConsentState
import de.solterel.ads.cmp.fundingchoices.FundingChoicesConsentProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Consent from a ConsentProvider. */
@RunWith(RobolectricTestRunner::class)
class ConsentProviderTest {
    private fun configure(autoSync: Boolean): SolterelAds {
        // Not tagged for under age, with no debug geography and no hashed test device ids.
        val provider = FundingChoicesConsentProvider(false, FundingChoicesConsentProvider.DebugGeography.DISABLED, emptyList())
        return configureSdk(SolterelAdsConfig(GamConfig("1111"), ConsentConfig(provider, autoSync)))
    }

    @Test
    fun gatherAndShowRunTheProvider() {
        val sdk = configure(autoSync = false)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        settle()
        assertEquals(ConsentState.Unknown, sdk.getConsentState())

        assertEquals(ConsentState.Granted(null), runBlocking { sdk.gatherConsent(activity) })
        // The flow is polled rather than read once, so its update need not happen by the time the
        // call returns.
        idleUntil { sdk.getConsentStateFlow().value == ConsentState.Granted(null) }
        sdk.resetConsent()
        assertEquals(ConsentState.Unknown, sdk.getConsentState())
        assertEquals(ConsentState.Granted(null), runBlocking { sdk.showConsentUI(activity) })
    }

    @Test
    fun autoSyncGathersOnceOnTheFirstResumedActivity() {
        val sdk = configure(autoSync = true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        idleUntil { sdk.getConsentState() == ConsentState.Granted(null) }

        // After a reset, a second resumed activity does not gather consent again, so the state
        // stays Unknown.
        sdk.resetConsent()
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        settle()
        assertEquals(ConsentState.Unknown, sdk.getConsentState())
    }

    @Test
    fun theExternalProviderHasNoConsentUi() {
        configureSdk()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertThrows(UnsupportedOperationException::class.java) {
            runBlocking { SolterelAds.getInstance().showConsentUI(activity) }
        }
    }
}
