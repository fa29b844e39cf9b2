package de.solterel.ads.config

import kotlinx.serialization.Serializable

/**
 * GoogleAdManager (Ad server) configuration
 * @param parentId GAM Enterprise Account ID
 * @param childId GAM Network Account ID
 * @param appId GAM Application ID
 */
@Serializable
data class GamSchema (
    val parentId: String,
    val childId: String? = null,
    val appId: String? = null
)
