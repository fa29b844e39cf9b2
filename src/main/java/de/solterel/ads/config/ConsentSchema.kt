/*
 * Describes consent settings read by kotlinx.serialization, where only type is required.
 */
package de.solterel.ads.config

import kotlinx.serialization.Serializable

/**
 * Properties with null defaults may be left out of serialized input, and then they stay null.
 */
@Serializable
data class ConsentSchema(
    val type: String,
    val accountId: Int? = null,
    val propertyId: Int? = null,
    val propertyName: String? = null,
    val pmId: String? = null,
    val tagForUnderAgeOfConsent: Boolean? = null,
    val debugGeography: String? = null,
    val testDeviceHashedIds: List<String>? = null,
)
