/*
 * Wraps an AdController so callers see only its state flow and a show call, and both forward
 * straight to that controller.
 *
 * Creates an interstitial controller inside composition and ties its lifetime to the composable.
 * The SDK's consent state drives an epoch counter. The epoch, the ad unit id and the Prebid id
 * together key the controller. When any key changes, a new controller is created and loaded, and
 * the old one is unregistered from the manager and destroyed. Events from whichever controller is
 * current go to the latest onEvent.
 */
package de.solterel.ads.ad.compose

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import de.solterel.ads.SolterelAds
import de.solterel.ads.ad.AdController
import de.solterel.ads.ad.AdEvent
import de.solterel.ads.ad.AdState
import de.solterel.ads.cmp.hasConsent
import kotlinx.coroutines.flow.StateFlow

public class InterstitialAdState internal constructor(
    private val controller: AdController,
) {
    public val state: StateFlow<AdState> get() = controller.state

    public fun show(activity: Activity) {
        controller.show(activity)
    }
}

/**
 * Hosts an interstitial and returns the public state + show-trigger handle.
 *
 * The Compose `onEvent` callback is read through `rememberUpdatedState`, so
 * callers can pass fresh handlers every recomposition without triggering
 * disposal of the collector. Actual load and event collection are keyed on
 * `controller`, so the underlying subscription survives recompositions.
 */
@Composable
public fun rememberInterstitialAdState(
    adUnitId: String,
    prebidConfigId: String? = null,
    onEvent: (AdEvent) -> Unit = {},
): InterstitialAdState {
    val context = LocalContext.current
    val sdk = remember { SolterelAds.getInstance() }
    val adManager = sdk.adManager
    val consentState by sdk.getConsentStateFlow().collectAsState()
    val consentEpoch = remember { mutableIntStateOf(0) }
    val hasConsent = consentState.hasConsent
    // Seeded with the consent value at first composition, so consent that is already granted then
    // does not bump the epoch.
    val previousHasConsent = remember { mutableStateOf(hasConsent) }
    // Bump the epoch when consent switches to granted so a fresh controller is created.
    LaunchedEffect(hasConsent) {
        // Only a change from false to true counts. For example, going from false to true raises
        // the epoch from 0 to 1, while going from true to false leaves it alone and keeps the
        // current controller.
        if (!previousHasConsent.value && hasConsent) {
            consentEpoch.intValue++
        }
        previousHasConsent.value = hasConsent
    }

    val controller = remember(adUnitId, prebidConfigId, consentEpoch.intValue) {
        adManager.createInterstitial(context, adUnitId, prebidConfigId)
    }
    val currentOnEvent by rememberUpdatedState(onEvent)

    DisposableEffect(controller) {
        controller.load()
        // Runs when the controller key changes or the composable leaves composition, so each
        // controller is released exactly once.
        onDispose {
            adManager.unregister(controller)
            controller.destroy()
        }
    }

    LaunchedEffect(controller) {
        controller.events.collect { currentOnEvent(it) }
    }

    // Keyed on controller, so callers get a new handle only when a new controller is created.
    return remember(controller) { InterstitialAdState(controller) }
}
