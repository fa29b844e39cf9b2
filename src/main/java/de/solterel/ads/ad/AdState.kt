/*
 * Lists the values an AdController's state flow can hold; only Failed carries data, which is the
 * error that caused it.
 */
package de.solterel.ads.ad

import de.solterel.ads.SolterelAdsError

/**
 * Lifecycle state of an ad controller.
 */
sealed class AdState {
    data object Idle : AdState()

    data object WaitingForConsent : AdState()

    data object Loading : AdState()

    data object Loaded : AdState()

    data object Paused : AdState()

    data class Failed(
        val error: SolterelAdsError,
    ) : AdState()
}
