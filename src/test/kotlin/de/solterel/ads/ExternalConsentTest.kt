package de.solterel.ads

import de.solterel.ads.ad.GamConfig
import de.solterel.ads.cmp.ConsentConfig
import de.solterel.ads.cmp.ConsentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 3: consent from an external CMP. */
@RunWith(RobolectricTestRunner::class)
class ExternalConsentTest {
    private lateinit var sdk: SolterelAds

    @Before
    fun setUp() {
        resetSdk()
        SolterelAds.configure(RuntimeEnvironment.getApplication(), SolterelAdsConfig(GamConfig("1111")))
        sdk = SolterelAds.getInstance()
    }

    @Test
    fun tcStringDecidesTheConsentState() {
        assertEquals(ConsentState.Unknown, sdk.getConsentState())

        sdk.updateConsent(Tc.GRANTED)
        assertEquals(ConsentState.Granted(Tc.GRANTED), sdk.getConsentState())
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
        assertEquals(ConsentState.Unknown, sdk.getConsentState())
    }

    @Test
    fun updateConsentRefusesAConfiguredProvider() {
        resetSdk()
        val provider = de.solterel.ads.cmp.sourcepoint.SourcepointConsentProvider(1, 2, "app", "pm")
        SolterelAds.configure(
            RuntimeEnvironment.getApplication(),
            SolterelAdsConfig(GamConfig("1111"), consent = ConsentConfig(provider, autoSync = false)),
        )
        assertThrows(IllegalStateException::class.java) { SolterelAds.getInstance().updateConsent(Tc.GRANTED) }
    }
}
