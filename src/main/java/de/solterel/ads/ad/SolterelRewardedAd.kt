/*
 * Wraps an AdController from the shared AdManager as a host-facing rewarded ad handle.
 * Construction creates the controller, hooks a lifecycle observer when the context is a
 * LifecycleOwner, and starts a main-thread coroutine that feeds every controller event through
 * dispatch to the current listener. load and show pass straight to the controller, and state
 * exposes its readiness flow. destroy is the one teardown path, reached manually or from the
 * owner's onDestroy, and the destroyed flag makes it run once and turns later load calls into
 * no-ops.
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
 * Handle for a rewarded ad.
 *
 * ```
 * rewardedAd.setListener(object : AdListener {
 *     override fun onAdLoaded() = rewardedAd.show(activity)
 *     override fun onAdRewarded(type: String, amount: Int) { /* grant coins */ }
 * })
 * rewardedAd.load()
 * ```
 *
 * When [context] implements [LifecycleOwner], the ad observes it and is destroyed together with it.
 */
class SolterelRewardedAd @JvmOverloads constructor(
    private val context: Context,
    adUnitId: String,
    prebidConfigId: String? = null,
) {
    /**
     * The same manager that builds the rewarded controller is asked to unregister it in destroy,
     * so both calls go to this one instance.
     */
    private val adManager: AdManager = SolterelAds.getInstance().adManager
    // Events are collected on the main thread for as long as the handle is alive.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Built during construction, so the underlying ad object exists before load; a null
     * prebidConfigId is passed on unchanged.
     */
    private val controller: AdController =
        adManager.createRewarded(context, adUnitId, prebidConfigId)
    /**
     * Read once per event, so swapping or clearing it affects only later events; with no listener,
     * rewards are silently dropped.
     */
    private var listener: AdListener? = null
    /**
     * Set before teardown begins, so a second destroy call returns at the first check.
     */
    @Volatile
    private var destroyed = false

    private val lifecycleObserver: DefaultLifecycleObserver? =
        (context as? LifecycleOwner)?.let { owner ->
            object : DefaultLifecycleObserver {
                // Runs when the owner reaches DESTROYED; after a manual destroy this call returns
                // at once.
                override fun onDestroy(owner: LifecycleOwner) {
                    destroy()
                }
            }.also(owner.lifecycle::addObserver)
        }

    init {
        // Explicit opt-out surface: a non-LifecycleOwner Context bypasses [destroy] on host
        // teardown ([lifecycleObserver] stays null); the handle must be destroyed manually.
        if (context !is LifecycleOwner) {
            logger.w("SolterelRewardedAd constructed with a non-LifecycleOwner Context — automatic " +
                "cleanup is disabled. Pass an Activity/Fragment, or call destroy() yourself when the handle is no longer needed.",)
        }
        // Property initializers run before init, so controller and scope already exist when
        // collection starts here.
        scope.launch { controller.events.collect(::dispatch) }
    }

    /** Observable readiness for placement decisions. */
    val state: StateFlow<AdState> get() = controller.state

    /** Register the host-facing callback (rewarding happens in [AdListener.onAdRewarded]). */
    @UiThread
    fun setListener(listener: AdListener?) {
        this.listener = listener
    }

    /** Start fetching the rewarded ad. No-op after [destroy]. */
    @UiThread
    fun load() {
        if (destroyed) return
        controller.load()
    }

    /** Present the loaded rewarded ad modally over [activity]. */
    @UiThread
    fun show(activity: Activity) {
        controller.show(activity)
    }

    /**
     * Tear down the underlying network ad and unregister it. Idempotent. Cancelling [scope] stops
     * event collection so no reward callback fires after teardown.
     */
    @UiThread
    fun destroy() {
        if (destroyed) return
        destroyed = true
        // Cancelling before the controller is torn down stops collection, so no events reach
        // dispatch from this point on.
        scope.cancel()
        adManager.unregister(controller)
        controller.destroy()
        (context as? LifecycleOwner)?.let { owner ->
            lifecycleObserver?.let { observer -> runCatching { owner.lifecycle.removeObserver(observer) } }
        }
    }

    /**
     * Maps each event to one callback; a Rewarded event carrying a type and amount of 10 calls
     * onAdRewarded with that type and 10.
     */
    private fun dispatch(event: AdEvent) {
        val l = listener
        when (event) {
            is AdEvent.Loaded -> l?.onAdLoaded()
            is AdEvent.Failed -> l?.onAdFailed(event.error)
            is AdEvent.Impression -> l?.onAdImpression()
            is AdEvent.Clicked -> l?.onAdClicked()
            is AdEvent.Rewarded -> l?.onAdRewarded(event.type, event.amount)
            is AdEvent.Dismissed -> l?.onAdDismissed()
        }
    }
}
