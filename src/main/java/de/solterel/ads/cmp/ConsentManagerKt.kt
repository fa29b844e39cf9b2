/*
 * Maps provider results to consent states: not run gives Unknown, not required gives Granted
 * without a TC string, and completed depends on vendor 755 consent.
 */
package de.solterel.ads.cmp

/**
 * Translates a [CmpResult] into the corresponding [ConsentState].
 */
internal fun CmpResult.toConsentState(): ConsentState = when (this) {
    is CmpResult.NotRun -> ConsentState.Unknown
    is CmpResult.NotRequired -> ConsentState.Granted(tcString = null)
    is CmpResult.Completed -> if (tcString != null && VendorConsent.hasGoogleAdsConsent(tcString)) {
        // Reached only with a non-null tcString that passes the vendor 755 check.
        ConsentState.Granted(tcString)
    } else {
        // Covers both absent TC (tcString = null) and TC strings that don't express
        // Google Ads (vendor 755) consent.
        ConsentState.Denied(tcString)
    }
}
