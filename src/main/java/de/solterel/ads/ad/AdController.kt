/*
 * Defines the contract for one ad slot: callers start it with load, then follow it either through
 * state (the current value) or events (one-off notifications), and move it through pause, resume
 * and destroy.
 */
package de.solterel.ads.ad

import android.app.Activity
import android.view.View
import de.solterel.ads.SolterelAdsError
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lifecycle handle for a single ad slot.
 */
interface AdController {
    /** The placement this controller is bound to. */
    val adUnitId: String

    /** Current state. */
    val state: StateFlow<AdState>

    /** Typed event feed. */
    val events: SharedFlow<AdEvent>

    /** The ad's view, or `null` when none is available. */
    val view: View?

    /** Requests an ad. */
    fun load()

    /** Pauses the ad. */
    fun pause()

    /** Resumes the ad after [pause]. */
    fun resume()

    /** Tears down all resources. */
    fun destroy()

    /**
     * Tears down the controller after [error]. The default implementation only
     * calls [destroy].
     */
    fun failAndDestroy(error: SolterelAdsError) {
        // The error argument is ignored here, so an implementation that needs to report it must
        // override this method.
        destroy()
    }

    /**
     * Presents the ad. Only meaningful on fullscreen controllers (interstitial /
     * rewarded); the default implementation rejects the call.
     */
    fun show(activity: Activity) {
        // error throws IllegalStateException, so calling show on a non-fullscreen controller fails
        // immediately.
        error("show() is not supported on this ad type — only interstitial and rewarded slots can be shown.")
    }
}
