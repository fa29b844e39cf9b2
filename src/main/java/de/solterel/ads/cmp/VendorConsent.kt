/*
 * Decodes IAB TCF strings with the iabtcf decoder to answer questions about consent for single
 * vendors. The Google Ads and Prebid helpers only fix the vendor ID passed to hasVendorConsent.
 * Each call decodes the string again, and nothing is cached.
 */
package de.solterel.ads.cmp

import com.iabtcf.decoder.TCString

/**
 * Vendor consent helper backed by IAB TCF decoding.
 */
object VendorConsent {

    /** IAB TCF vendor ID for Google Ads / AdMob. */
    const val GOOGLE_ADS_VENDOR_ID = 755

    /** IAB TCF vendor ID for Prebid auction/SDK partner. */
    const val PREBID_VENDOR_ID = 965

    /**
     * Returns true if the given TCF consent string grants consent to [vendorId].
     *
     * Returns `false` for null, blank, or undecodable TCF strings - fail closed.
     * Use [isDecodable] first if you need to distinguish "no consent" from "decode error".
     */
    fun hasVendorConsent(tcString: String?, vendorId: Int): Boolean {
        // Null and blank strings return false before any decoding is attempted.
        if (tcString.isNullOrBlank()) return false
        return try {
            val tc = TCString.decode(tcString)
            // For example, if the decoded vendor set holds 755 but not 965, Google Ads consent is
            // true and Prebid consent is false.
            tc.vendorConsent.contains(vendorId)
        } catch (e: Exception) {
            false
        }
    }

    /** Convenience: check Google Ads consent specifically. */
    fun hasGoogleAdsConsent(tcString: String?): Boolean =
        hasVendorConsent(tcString, GOOGLE_ADS_VENDOR_ID)

    /** Convenience: check Prebid consent specifically. */
    fun hasPrebidConsent(tcString: String?): Boolean =
        hasVendorConsent(tcString, PREBID_VENDOR_ID)

    /**
     * Returns `true` if the consent string was structurally valid and decodable,
     * `false` if parsing threw an exception (corrupt or malformed TCF string).
     *
     * This is separate from [hasVendorConsent] so callers can distinguish
     * "user denied consent" from "consent string is unreadable".
     */
    fun isDecodable(tcString: String): Boolean {
        return try {
            // The decoded value is discarded, and only whether decoding throws matters. Unlike
            // hasVendorConsent, this method passes a blank string to the decoder.
            TCString.decode(tcString)
            true
        } catch (e: Exception) {
            false
        }
    }
}
