package de.solterel.ads.agma

/**
 * Configuration for the AGMA SDK.
 *
 * @property code AGMA measurement code (required).
 * @property id5 Optional [Id5Config] to enable ID5 in the AGMA SDK. When `null`, no ID5 config
 * is passed to the AGMA SDK.
 */
data class AgmaConfig @JvmOverloads constructor(
    val code: String,
    val id5: Id5Config? = null,
) {
    /**
     * Static parameters for an ID5 configuration handed to AGMA.
     *
     * @property partnerId ID5 partner ID.
     * @property appName Optional human-readable app name forwarded to ID5. When `null`, the
     * host app's application label is used, or its package name if the label is unavailable.
     */
    data class Id5Config @JvmOverloads constructor(
        val partnerId: Int,
        val appName: String? = null,
    )
}
