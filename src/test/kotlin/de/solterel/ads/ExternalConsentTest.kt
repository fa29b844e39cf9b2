/*
 * Sets consent by hand on a fresh SDK that has no CMP provider, and checks that getConsentState
 * and the state flow agree. It also checks that blank or malformed strings are rejected without
 * changing anything, and that configuring a provider takes manual updates away.
 */
package de.solterel.ads

import de.solterel.ads.ad.GamConfig
import de.solterel.ads.cmp.ConsentConfig
import de.solterel.ads.cmp.ConsentState
import de.solterel.ads.cmp.sourcepoint.SourcepointConsentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Consent from an external CMP. */
@RunWith(RobolectricTestRunner::class)
class ExternalConsentTest {
    private lateinit var sdk: SolterelAds

    @Before
    fun setUp() {
        sdk = configureSdk()
    }

    @Test
    fun tcStringDecidesTheConsentState() {
        assertEquals(ConsentState.Unknown, sdk.getConsentState())

        sdk.updateConsent(Tc.GRANTED)
        assertEquals(ConsentState.Granted(Tc.GRANTED), sdk.getConsentState())
        // The getter is asserted at once. The flow is awaited by idling the main looper, so
        // nothing here relies on the flow changing synchronously.
        idleUntil { sdk.getConsentStateFlow().value == ConsentState.Granted(Tc.GRANTED) }

        sdk.updateConsent(Tc.NONE)
        assertEquals(ConsentState.Denied(Tc.NONE), sdk.getConsentState())

        sdk.resetConsent()
        assertEquals(ConsentState.Unknown, sdk.getConsentState())
        idleUntil { sdk.getConsentStateFlow().value == ConsentState.Unknown }
    }

    @Test
    fun blankOrMalformedTcStringsAreRejected() {
        assertThrows(IllegalArgumentException::class.java) { sdk.updateConsent("  ") }
        assertThrows(IllegalArgumentException::class.java) { sdk.updateConsent("not-a-tc-string") }
        // Both rejected calls throw before any state changes, so the consent is still Unknown.
        assertEquals(ConsentState.Unknown, sdk.getConsentState())
    }

    @Test
    fun updateConsentRefusesAConfiguredProvider() {
        val provider = SourcepointConsentProvider(1, 2, "app", "pm")
        // This local sdk shadows the one from setUp, and configureSdk resets the singleton first.
        // With a provider configured, consent belongs to it and updateConsent throws
        // IllegalStateException.
        val sdk = configureSdk(SolterelAdsConfig(GamConfig("1111"), ConsentConfig(provider, autoSync = false)))
        assertThrows(IllegalStateException::class.java) { sdk.updateConsent(Tc.GRANTED) }
    }
}
