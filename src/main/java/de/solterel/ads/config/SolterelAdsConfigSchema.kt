package de.solterel.ads.config

import kotlinx.serialization.Serializable

/**
 * Top-level shape of `solterel-ads.json`.
 *
 * Fields:
 * - [gam] - required; see [GamSchema].
 * - [consent] - optional. See [ConsentSchema].
 * - [prebid] - optional. See [PrebidSchema].
 * - [agma] - optional. See [AgmaSchema].
 *
 * The parser uses `ignoreUnknownKeys = true` so additional top-level keys
 * don't fail validation.
 */
@Serializable
internal data class SolterelAdsConfigSchema(
    val gam: GamSchema,
    val consent: ConsentSchema? = null,
    val prebid: PrebidSchema? = null,
    val agma: AgmaSchema? = null,
)
