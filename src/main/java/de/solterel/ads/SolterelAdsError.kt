/*
 * Defines the SDK's exception hierarchy as a sealed class, so callers can match every failure kind
 * exhaustively. Each subclass builds its final exception message inside its supertype constructor
 * call, from the values it also exposes as properties. AdLoadError assembles its message through a
 * companion helper that appends the error-code name, response id, mediation adapter and a compact
 * waterfall summary. AdShowError looks up code names in AdLoadError's table, so both errors name a
 * given code the same way.
 */
package de.solterel.ads

/**
 * Errors reported by the ads SDK.
 *
 * Ad-serving variants carry the Google Ad Manager error metadata
 * (code, domain and a human-readable [gamMessage]).
 */
sealed class SolterelAdsError(message: String, cause: Throwable? = null) :
    Exception(message, cause) {

    /**
     * Ad destroyed after user consent was revoked at runtime.
     */
    class ConsentRevokedError(val adUnitId: String) :
        SolterelAdsError("Ad slot \"$adUnitId\" was destroyed because user consent was revoked.")

    /**
     * One adapter inside a mediation waterfall.
     *
     * - [adapterClassName]: full class name of the mediation adapter
     *   (e.g. `com.google.ads.mediation.facebook.FacebookAdapter`).
     * - [adSourceName]: human label of the ad source, if known.
     * - [latencyMillis]: call duration; useful for debugging slow networks.
     * - [errorCode] / [errorMessage]: populated only when this adapter
     *   failed. [errorCode] uses the same numeric scheme as
     *   [AdLoadError.errorCode] (0 INTERNAL_ERROR, ..., 9 MEDIATION_NO_FILL).
     *   Null when the adapter served.
     */
    data class AdapterResponse(
        val adapterClassName: String,
        val adSourceName: String?,
        val latencyMillis: Long,
        val errorCode: Int?,
        val errorMessage: String?
    )

    /**
     * Ad load failed. Carries the full structured Google Ad Manager
     * error metadata (code + domain + GMA message) plus, when available,
     * the mediation waterfall, the response id and the adapter class.
     */
    class AdLoadError(
        /** Numeric error code; see [errorName] for its name. */
        val errorCode: Int,
        val domain: String,
        val adUnitId: String,
        /** Human-readable message straight from Google. */
        val gamMessage: String,
        /**
         * GMA's own response id, when the SDK supplied one.
         */
        val responseId: String? = null,
        /**
         * Class name of the mediation adapter reported for the request.
         */
        val mediationAdapterClassName: String? = null,
        /**
         * Mediation waterfall, step by step in waterfall order.
         * Empty when not available.
         */
        val adapterResponses: List<AdapterResponse> = emptyList()
    ) : SolterelAdsError(
        buildMessage(
            adUnitId, gamMessage, errorCode, domain,
            responseId, mediationAdapterClassName, adapterResponses
        )
    ) {
        companion object {
            /** Human-readable name for a numeric [errorCode]. */
            @JvmStatic
            fun errorName(errorCode: Int): String = when (errorCode) {
                // Only the listed codes have names; every other value, such as 4 through 7,
                // negative codes or anything above 11, maps to "UNKNOWN". For example, 9 gives
                // "MEDIATION_NO_FILL" and 5 gives "UNKNOWN".
                0 -> "INTERNAL_ERROR"
                1 -> "INVALID_REQUEST"
                2 -> "NETWORK_ERROR"
                3 -> "NO_FILL"
                8 -> "APP_ID_MISSING"
                9 -> "MEDIATION_NO_FILL"
                10 -> "REQUEST_ID_MISMATCH"
                11 -> "INVALID_AD_STRING"
                else -> "UNKNOWN"
            }

            /**
             * Example: unit "home", message "No fill.", code 3, domain "d", responseId null,
             * adapter "a.b.XAdapter", and a waterfall of (a.b.XAdapter, no source name, 120 ms,
             * code 3) then (a.b.Y, source "Net", 45 ms, null code). This yields "Ad load failed
             * [home]: No fill. (code=3 NO_FILL, domain=d, responseId=<unavailable>,
             * mediationAdapter=XAdapter, waterfall=[XAdapter:error3/120ms, Net:served/45ms])".
             */
            private fun buildMessage(
                adUnitId: String,
                gamMessage: String,
                errorCode: Int,
                domain: String,
                responseId: String?,
                mediationAdapterClassName: String?,
                adapterResponses: List<AdapterResponse>
            ): String = buildString {
                append("Ad load failed [").append(adUnitId).append("]: ")
                append(gamMessage)
                append(" (code=").append(errorCode).append(' ')
                    .append(errorName(errorCode))
                append(", domain=").append(domain)
                // A null response id prints as a placeholder, so this field always appears in the
                // message.
                append(", responseId=").append(responseId ?: "<unavailable>")
                // A null or blank adapter name omits the whole segment. Only the text after the
                // last dot is kept, and a name with no dot is kept whole.
                if (!mediationAdapterClassName.isNullOrBlank()) {
                    append(", mediationAdapter=")
                        .append(mediationAdapterClassName.substringAfterLast('.'))
                }
                // An empty waterfall omits the segment entirely instead of printing empty
                // brackets.
                if (adapterResponses.isNotEmpty()) {
                    append(", waterfall=[")
                    adapterResponses.forEachIndexed { index, entry ->
                        if (index > 0) append(", ")
                        // The ad source label is preferred, and the short adapter class name is
                        // used only when the label is null.
                        append(
                            entry.adSourceName
                                ?: entry.adapterClassName.substringAfterLast('.')
                        )
                        append(':')
                        // Any non-null code marks the step as failed, even code 0. Only a null
                        // code prints "served".
                        append(entry.errorCode?.let { "error$it" } ?: "served")
                        append('/').append(entry.latencyMillis).append("ms")
                    }
                    append(']')
                }
                // This closes the parenthesis opened before "code=", so the message stays balanced
                // whichever optional segments were added.
                append(')')
            }
        }

        /** Human-readable name for [errorCode]. */
        val errorName: String get() = errorName(errorCode)
    }

    /**
     * Ad show failed. Carries the full structured Google Ad Manager
     * error metadata.
     */
    class AdShowError(
        val errorCode: Int,
        val domain: String,
        val adUnitId: String,
        val gamMessage: String
    ) : SolterelAdsError(
        "Ad show failed [$adUnitId]: $gamMessage (code=$errorCode ${errorName(errorCode)}, domain=$domain)"
    ) {
        /** Human-readable name for [errorCode]. */
        val errorName: String get() = errorName(errorCode)

        /**
         * The name lookup is delegated to AdLoadError, so adding a code there also names it for
         * show errors. The show error's message embeds the name inline rather than using a
         * builder.
         */
        companion object {
            @JvmStatic
            fun errorName(errorCode: Int): String = AdLoadError.errorName(errorCode)
        }
    }

    /**
     * The config file could not be loaded. [reason] is a
     * human-readable explanation suitable for a log line.
     */
    class ConfigFileError(
        val path: String,
        val reason: String,
        cause: Throwable? = null
    ) : SolterelAdsError("Failed to load solterel Ads config from \"$path\": $reason", cause)

    /**
     * Ad Inspector failed to open. Carries the reported error code,
     * domain and message.
     */
    class AdInspectorError(
        val errorCode: Int,
        val domain: String,
        val gamMessage: String
    ) : SolterelAdsError("Ad Inspector failed: $gamMessage (code=$errorCode, domain=$domain)")
}
