/*
 * Shows a banner ad in Compose by asking the SDK's ad manager for a banner controller and putting
 * its Android view inside a FrameLayout. The controller is rebuilt whenever the ad unit, size,
 * Prebid ID, screen width (adaptive sizes only) or consent epoch changes. Each controller is
 * loaded when it enters composition, and it is unregistered and destroyed when it is replaced or
 * leaves composition. Its event and state flows are passed on to the caller's latest callbacks.
 */
package de.solterel.ads.ad.compose

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import de.solterel.ads.SolterelAds
import de.solterel.ads.ad.AdEvent
import de.solterel.ads.ad.AdState
import de.solterel.ads.ad.SolterelAdSize
import de.solterel.ads.cmp.hasConsent

/**
 * Composable that displays a banner ad and recreates it once consent
 * becomes granted.
 *
 * SDK consumers can import this directly from `de.solterel.ads.ad.compose.SolterelBannerAd`.
 *
 * @param adUnitId The ad unit ID.
 * @param adSize The ad size.
 * @param modifier Modifier applied to the ad container.
 * @param prebidConfigId Optional Prebid configuration ID passed to the banner.
 * @param onEvent Callback for ad lifecycle events.
 * @param onStateChanged Callback for ad state changes.
 */
@Suppress("LongParameterList")
@Composable
public fun SolterelBannerAd(
    adUnitId: String,
    adSize: SolterelAdSize,
    modifier: Modifier = Modifier,
    prebidConfigId: String? = null,
    onEvent: (AdEvent) -> Unit = {},
    onStateChanged: (AdState) -> Unit = {},
) {
    val context = LocalContext.current
    val sdk = remember { SolterelAds.getInstance() }
    val adManager = sdk.adManager

    // Observe the consent state and bump [consentEpoch] on the
    // false → true transition so that `createBanner` runs again.
    val consentState by sdk.getConsentStateFlow().collectAsState()
    var consentEpoch by remember { mutableIntStateOf(0) }
    val hasConsent = consentState.hasConsent
    // Starts from the current consent value, so a banner built while consent is already granted is
    // not rebuilt. Only a false-to-true change later raises the epoch, for example from 0 to 1.
    var wasGranted by remember { mutableStateOf(hasConsent) }
    LaunchedEffect(hasConsent) {
        if (!wasGranted && hasConsent) {
            consentEpoch += 1
        }
        wasGranted = hasConsent
    }

    // Adaptive sizes depend on the screen width, so it is read here and
    // used as a key for the controller below; fixed sizes use 0.
    val screenWidthDp = if (adSize is SolterelAdSize.Adaptive ||
        adSize is SolterelAdSize.InlineAdaptive
    ) {
        // A rotation or window resize changes this width and therefore the key, so adaptive
        // banners are rebuilt at the new width.
        LocalConfiguration.current.screenWidthDp
    } else {
        0
    }
    // The banner is rebuilt whenever one of the keys changes; [consentEpoch]
    // makes it rebuild once consent flips from not granted to granted.
    val controller =
        remember(adUnitId, adSize, prebidConfigId, consentEpoch, screenWidthDp) {
            adManager.createBanner(
                viewContext = context,
                adUnitId = adUnitId,
                adSize = adSize,
                prebidConfigId = prebidConfigId,
            )
        }

    // Wrap the caller-supplied callbacks so the collectors don't re-subscribe
    // when the host passes a new lambda instance per recompose.
    val currentOnEvent by rememberUpdatedState(onEvent)
    val currentOnStateChanged by rememberUpdatedState(onStateChanged)

    // Keyed on the controller, so when a key change creates a new controller, the old one's
    // onDispose runs before the new one's load.
    DisposableEffect(controller) {
        controller.load()
        onDispose {
            adManager.unregister(controller)
            controller.destroy()
        }
    }

    // Events and state are collected in separate coroutines because collect suspends for as long
    // as the flow runs, so one collector would block the other. Both are cancelled when the
    // controller changes.
    LaunchedEffect(controller) {
        controller.events.collect { currentOnEvent(it) }
    }

    LaunchedEffect(controller) {
        controller.state.collect { currentOnStateChanged(it) }
    }

    // Full-width container that centers the ad view.
    Box(
        modifier = Modifier.fillMaxWidth().then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Factory makes one empty container. Update clears out any previous banner view and then
        // attaches the current one. If the controller has no view yet, the container stays empty.
        AndroidView(
            factory = { FrameLayout(context) },
            update = { container ->
                container.removeAllViews()
                controller.view?.let { view ->
                    (view.parent as? ViewGroup)?.removeView(view)
                    // The view is first removed from any old parent, because Android refuses to
                    // add a view that already has a parent.
                    container.addView(view)
                }
            },
        )
    }
}
