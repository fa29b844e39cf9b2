/*
 * Wraps an AdController from the shared AdManager as a host-facing interstitial handle.
 * Construction creates the controller, hooks a lifecycle observer when the context is a
 * LifecycleOwner, and starts a main-thread coroutine that feeds every controller event through
 * dispatch to whichever listener is set at that moment. load and show pass straight to the
 * controller, and state exposes its readiness flow. destroy is the single teardown path, reached
 * manually or from the owner's onDestroy, and the destroyed flag makes it run once and turns later
 * load calls into no-ops.
 */
package de.solterel.ads.ad

import android.app.Activity
import android.content.Context
import androidx.annotation.UiThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import de.solterel.ads.SolterelAds
import de.solterel.ads.utils.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * Handle for an interstitial ad.
 *
 * ```
 * val interstitial = SolterelInterstitialAd(context, adUnitId).also { ad ->
 *     ad.setListener(object : AdListener {
 *         override fun onAdLoaded() = ad.show(activity)
 *     })
 *     ad.load()
 * }
 * ```
 *
 * When [context] implements [LifecycleOwner], the ad observes it and is destroyed together with it.
 */
class SolterelInterstitialAd @JvmOverloads constructor(
    private val context: Context,
    adUnitId: String,
    prebidConfigId: String? = null,
) {
    /**
     * The same manager that builds the controller is later asked to unregister it in destroy, so
     * both calls must go to this one instance.
     */
    private val adManager: AdManager = SolterelAds.getInstance().adManager
    // Events are collected on the main thread for as long as the handle is alive.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Built during construction, so the underlying ad object exists as soon as the handle does,
     * before load is ever called.
     */
    private val controller: AdController =
        adManager.createInterstitial(context, adUnitId, prebidConfigId)
    /**
     * Read once per event, so a replacement or a null applies only to events dispatched after it;
     * while null, events are dropped.
     */
    private var listener: AdListener? = null
    /**
     * Set before any teardown step, so a second destroy call, such as one from the lifecycle
     * observer after a manual destroy, returns at the first check.
     */
    @Volatile
    private var destroyed = false

    private val lifecycleObserver: DefaultLifecycleObserver? =
        (context as? LifecycleOwner)?.let { owner ->
            object : DefaultLifecycleObserver {
                // Runs when the owner reaches DESTROYED; if destroy already ran, this call does
                // nothing.
                override fun onDestroy(owner: LifecycleOwner) {
                    destroy()
                }
            }.also(owner.lifecycle::addObserver)
        }

    init {
        // Explicit opt-out surface: a non-LifecycleOwner Context bypasses [destroy] on host
        // teardown ([lifecycleObserver] stays null); the handle must be destroyed manually.
        if (context !is LifecycleOwner) {
            logger.w("SolterelInterstitialAd constructed with a non-LifecycleOwner Context — automatic " +
                "cleanup is disabled. Pass an Activity/Fragment, or call destroy() yourself when the handle is no longer needed.",)
        }
        // Property initializers run before init, so controller and scope exist here; the
        // collection lasts until destroy cancels scope.
        scope.launch { controller.events.collect(::dispatch) }
    }

    /** Observable readiness for placement decisions. */
    val state: StateFlow<AdState> get() = controller.state

    /** Register the host-facing callback. */
    @UiThread
    fun setListener(listener: AdListener?) {
        this.listener = listener
    }

    /** Start fetching the interstitial. No-op after [destroy]. */
    @UiThread
    fun load() {
        if (destroyed) return
        controller.load()
    }

    /** Present the loaded interstitial modally over [activity]. */
    @UiThread
    fun show(activity: Activity) {
        controller.show(activity)
    }

    /**
     * Tear down the underlying network ad and unregister it from lifecycle management. Idempotent.
     * Cancelling [scope] stops event collection so no callbacks fire after teardown.
     */
    @UiThread
    fun destroy() {
        if (destroyed) return
        destroyed = true
        scope.cancel()
        adManager.unregister(controller)
        controller.destroy()
        (context as? LifecycleOwner)?.let { owner ->
            lifecycleObserver?.let { observer -> runCatching { owner.lifecycle.removeObserver(observer) } }
        }
    }

    /**
     * Maps each event to one listener callback; for example, a Failed event passes its error to
     * onAdFailed, while Rewarded is ignored.
     */
    private fun dispatch(event: AdEvent) {
        val l = listener
        when (event) {
            is AdEvent.Loaded -> l?.onAdLoaded()
            is AdEvent.Failed -> l?.onAdFailed(event.error)
            is AdEvent.Impression -> l?.onAdImpression()
            is AdEvent.Clicked -> l?.onAdClicked()
            is AdEvent.Dismissed -> l?.onAdDismissed()
            is AdEvent.Rewarded -> Unit // not an interstitial event
        }
    }
}
