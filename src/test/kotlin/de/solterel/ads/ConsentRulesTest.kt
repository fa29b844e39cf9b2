/*
 * Checks the pure consent rules with no Android runtime: which TC strings give Google ads or
 * Prebid consent, and which ConsentState each CmpResult becomes.
 */
package de.solterel.ads

import de.solterel.ads.cmp.CmpResult
import de.solterel.ads.cmp.ConsentState
import de.solterel.ads.cmp.VendorConsent
import de.solterel.ads.cmp.toConsentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The consent rules the SDK rests on: vendor checks and CMP results. */
class ConsentRulesTest {
    @Test
    fun vendorConsentReadsVendors755And965() {
        // The Tc strings differ only in their vendor consents. GRANTED has 755 and 965,
        // GOOGLE_ONLY has only 755, and NONE has neither. So Google ads follow vendor 755 and
        // Prebid follows vendor 965.
        assertTrue(VendorConsent.hasGoogleAdsConsent(Tc.GRANTED))
        assertTrue(VendorConsent.hasPrebidConsent(Tc.GRANTED))
        assertTrue(VendorConsent.hasGoogleAdsConsent(Tc.GOOGLE_ONLY))
        assertFalse(VendorConsent.hasPrebidConsent(Tc.GOOGLE_ONLY))
        assertFalse(VendorConsent.hasGoogleAdsConsent(Tc.NONE))
    }

    @Test
    fun blankOrUndecodableStringsGrantNothing() {
        assertFalse(VendorConsent.hasGoogleAdsConsent(null))
        assertFalse(VendorConsent.hasGoogleAdsConsent(" "))
        assertFalse(VendorConsent.hasGoogleAdsConsent("garbage"))
        assertFalse(VendorConsent.isDecodable("garbage"))
        assertTrue(VendorConsent.isDecodable(Tc.NONE))
    }

    @Test
    fun cmpResultsBecomeConsentStates() {
        assertEquals(ConsentState.Unknown, CmpResult.NotRun.toConsentState())
        // NotRequired gives Granted with no string. Completed(null) further down gives
        // Denied(null), so a missing string only counts as a denial once a CMP has completed.
        assertEquals(ConsentState.Granted(null), CmpResult.NotRequired.toConsentState())
        assertEquals(ConsentState.Granted(Tc.GRANTED), CmpResult.Completed(Tc.GRANTED).toConsentState())
        assertEquals(ConsentState.Denied(Tc.NONE), CmpResult.Completed(Tc.NONE).toConsentState())
        assertEquals(ConsentState.Denied(null), CmpResult.Completed(null).toConsentState())
    }
}
