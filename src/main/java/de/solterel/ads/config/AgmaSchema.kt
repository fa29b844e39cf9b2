package de.solterel.ads.config

import kotlinx.serialization.Serializable

/**
 * AGMA verification block: a required [code] and optional [id5] settings.
 */
@Serializable
data class AgmaSchema(
    val code: String,
    val id5: AgmaId5Schema? = null,
)
