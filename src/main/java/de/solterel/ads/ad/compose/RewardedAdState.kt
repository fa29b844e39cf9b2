/*
 * Exposes a rewarded controller's state flow and forwards show, with the caller's Activity, to
 * that controller.
 *
 * Builds a rewarded ad controller inside a composition and keeps it in step with its inputs.
 * Consent is collected from the SDK, and a counter that rises only on a not-granted to granted
 * change forces a rebuild. Each new controller is loaded, its events go to the latest callback,
 * and it is unregistered and destroyed when replaced or disposed.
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

public class RewardedAdState internal constructor(
    private val controller: AdController,
) {
    public val state: StateFlow<AdState> get() = controller.state

    public fun show(activity: Activity) {
        controller.show(activity)
    }
}

/**
 * Creates a [RewardedAdState] and ties its lifecycle to the composition.
 *
 * The controller is recreated when the ad unit, the Prebid config or the consent epoch
 * (bumped when consent becomes granted) changes. It is loaded each time it is created,
 * and unregistered and destroyed on disposal.
 */
@Composable
public fun rememberRewardedAdState(
    adUnitId: String,
    prebidConfigId: String? = null,
    onEvent: (AdEvent) -> Unit = {},
): RewardedAdState {
    val context = LocalContext.current
    val sdk = remember { SolterelAds.getInstance() }
    val adManager = sdk.adManager
    val consentState by sdk.getConsentStateFlow().collectAsState()
    var consentEpoch by remember { mutableIntStateOf(0) }
    val granted = consentState.hasConsent
    // Seeded with the first observed value, so starting out already granted does not bump the
    // epoch.
    var previousGranted by remember { mutableStateOf(granted) }

    LaunchedEffect(granted) {
        // Only false to true increments; revoking consent keeps the current controller.
        if (!previousGranted && granted) consentEpoch++
        previousGranted = granted
    }

    val controller = remember(adUnitId, prebidConfigId, consentEpoch) {
        adManager.createRewarded(context, adUnitId, prebidConfigId)
    }
    // A new lambda takes effect without restarting the event collection below.
    val currentOnEvent by rememberUpdatedState(onEvent)

    DisposableEffect(controller) {
        controller.load()
        onDispose {
            adManager.unregister(controller)
            controller.destroy()
        }
    }
    LaunchedEffect(controller) {
        controller.events.collect { event -> currentOnEvent(event) }
    }

    return remember(controller) { RewardedAdState(controller) }
}
