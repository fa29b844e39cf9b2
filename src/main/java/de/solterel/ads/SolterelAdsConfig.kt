package de.solterel.ads

import de.solterel.ads.ad.GamConfig
import de.solterel.ads.ad.PrebidConfig
import de.solterel.ads.agma.AgmaConfig
import de.solterel.ads.cmp.ConsentConfig

/**
 * Configuration consumed at [SolterelAds.configure] time.
 *
 * GAM is mandatory; Prebid and AGMA are opt-in via [prebid] and [agma] being non-null. Any
 * feature whose integrator passes `null` is disabled and its manager returns null.
 */
data class SolterelAdsConfig @JvmOverloads constructor(
    val gam: GamConfig,
    val consent: ConsentConfig = ConsentConfig(),
    val prebid: PrebidConfig? = null,
    val agma: AgmaConfig? = null,
    val loggingEnabled: Boolean = false,
)
