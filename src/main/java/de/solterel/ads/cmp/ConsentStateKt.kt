@file:JvmName("ConsentStateKt")

package de.solterel.ads.cmp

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
