package de.solterel.ads.config

import kotlinx.serialization.Serializable

/**
 * PrebidMobile configuration
 * @param serverUrl Prebid Server URL
 * @param accountId Prebid Account ID
 * @param timeoutMillis (optional) Prebid ad request timeout
 * @param shareGeoLocation (optional) Share geo location
 */
@Serializable
data class PrebidSchema(
    val serverUrl: String,
    val accountId: String,
    val timeoutMillis: Int? = null,
    val shareGeoLocation: Boolean? = null
)
