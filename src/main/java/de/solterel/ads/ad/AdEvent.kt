/*
 * Lists the one-off notifications a controller can emit; only Failed and Rewarded carry data, and
 * the other cases are singletons.
 */
package de.solterel.ads.ad

import de.solterel.ads.SolterelAdsError

/** Typed lifecycle events emitted by an [AdController]. */
sealed class AdEvent {
    data object Loaded : AdEvent()

    data class Failed(
        val error: SolterelAdsError,
    ) : AdEvent()

    data object Clicked : AdEvent()

    data object Impression : AdEvent()

    data object Dismissed : AdEvent()

    data class Rewarded(
        val type: String,
        val amount: Int,
    ) : AdEvent()
}
