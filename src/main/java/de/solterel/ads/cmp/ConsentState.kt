package de.solterel.ads.cmp

/**
 * Represents the consent state from a Consent Management Platform (CMP).
 */
sealed class ConsentState {

    /**
     * Consent state has not yet been determined.
     */
    data object Unknown : ConsentState()

    /**
     * User has granted consent.
     * @property tcString The IAB TCF consent string
     */
    data class Granted(
        val tcString: String?
    ) : ConsentState()

    /**
     * User has denied consent.
     * @property tcString Optional TCF consent string (may be empty)
     */
    data class Denied(
        val tcString: String?
    ) : ConsentState()
}

/**
 * Extension property to easily check if consent has been granted.
 */
val ConsentState.hasConsent: Boolean
    get() = this is ConsentState.Granted

/**
 * Extension property to get the TC string if available.
 */
val ConsentState.tcString: String?
    get() = when (this) {
        is ConsentState.Granted -> tcString
        is ConsentState.Denied -> tcString
        is ConsentState.Unknown -> null
    }
