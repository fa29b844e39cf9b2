package de.solterel.ads.config

import kotlinx.serialization.Serializable

/**
 * Data schema for ID5 settings.
 *
 * @property partnerId Required. Your ID5 partner ID.
 * @property appName Optional. Override the app name sent to ID5.
 */
@Serializable
data class AgmaId5Schema(
    val partnerId: Int,
    val appName: String? = null
)
