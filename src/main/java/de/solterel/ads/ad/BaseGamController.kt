/*
 * Runs the shared load and teardown lifecycle for GAM ad controllers, publishing each controller's
 * state and events as read-only flows. A load either starts at once or is queued until consent
 * arrives. A consent observer started at construction picks the queued load up once consent is
 * granted. Each load builds a fresh request with the PPID when one is present, optionally
 * decorates it on a background coroutine, then hands it to the subclass on the main thread.
 * Destroy is one-shot and cancels all tracked coroutines.
 */
package de.solterel.ads.ad

import android.app.Activity
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import de.solterel.ads.SolterelAdsError
import de.solterel.ads.cmp.ConsentManager
import de.solterel.ads.cmp.hasConsent
import de.solterel.ads.ppid.PpidManager
import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared lifecycle scaffolding for the GAM-backed ad controllers:
 *
 *  - State + event flows, surfaced to consumers as read-only flows
 *  - The CMP-aware deferred-load queue ([pendingLoad] + [consentManager])
 *  - Destroy-once semantics shared by every controller
 *  - The [doLoad] driver that mints a fresh `AdManagerAdRequest`, optionally
 *    runs it through a [GamRequestDecorator], and hands off to the
 *    subclass-specific SDK call via [dispatchToGam]
 *  - `load()` / `destroy()` / `failAndDestroy` implementations
 *
 * Subclasses provide:
 *  - [typeLabel] for log lines
 *  - [dispatchToGam] — the actual GAM load call for the request
 *  - [canStartLoad] override when load() has additional gates beyond
 *    "not currently Loading"
 *  - [releaseGamResources] for their own cleanup
 */
internal abstract class BaseGamController(
    override val adUnitId: String,
    protected val consentManager: ConsentManager,
    protected val ppidManager: PpidManager,
    protected val coroutineManager: CoroutineManager,
    internal val requestDecorator: GamRequestDecorator? = null,
    private val typeLabel: String,
) : AdController {

    companion object {
        /**
         * With no replay, events emitted while nobody collects are lost; with collectors, up to
         * eight may wait before tryEmit in emit returns false and drops the event.
         */
        private const val EVENT_BUFFER = 8
    }

    private val mutableState = MutableStateFlow<AdState>(AdState.Idle)
    /**
     * Only transitionTo writes this, and StateFlow conflates, so a collector may miss a
     * short-lived state.
     */
    final override val state: StateFlow<AdState> = mutableState.asStateFlow()

    private val mutableEvents = MutableSharedFlow<AdEvent>(extraBufferCapacity = EVENT_BUFFER)
    final override val events: SharedFlow<AdEvent> = mutableEvents.asSharedFlow()

    protected val currentState: AdState get() = mutableState.value

    protected fun transitionTo(next: AdState) {
        mutableState.value = next
    }

    protected fun emit(event: AdEvent) {
        mutableEvents.tryEmit(event)
    }

    /**
     * Set by load when consent is missing and cleared by doLoad; the consent observer triggers a
     * load only while this is true and the state is WaitingForConsent.
     */
    @Volatile
    private var pendingLoad = false

    /**
     * Once true, load, doLoad, destroy and failAndDestroy return early, and a decorated request
     * finishing later is not dispatched.
     */
    @Volatile
    protected var destroyed = false
        private set

    /**
     * Tracks the consent observer and every decoration coroutine so destroy can cancel them all.
     */
    private val jobs = mutableListOf<Job>()

    /** Per-subclass hook invoked from [doLoad] to actually issue the GMA call. */
    protected abstract fun dispatchToGam(request: AdManagerAdRequest)

    /**
     * Pre-load gate. Default permits load whenever we're not already
     * [AdState.Loading].
     */
    protected open fun canStartLoad(currentState: AdState): Boolean =
        currentState !is AdState.Loading

    /** Subclass-specific cleanup for the owned GMA object (called once in [destroy]). */
    protected open fun releaseGamResources() {}

    init {
        // The observer runs from construction but only acts after load has queued a request.
        attachConsentObserver()
    }

    private fun attachConsentObserver() {
        jobs += coroutineManager.launchIOSafe {
            consentManager.consentState.collect { consent ->
                if (consent.hasConsent && pendingLoad && currentState is AdState.WaitingForConsent) {
                    // Switching to Main keeps doLoad, and so dispatchToGam, on the main thread.
                    withContext(Dispatchers.Main) { doLoad() }
                }
            }
        }
    }

    override fun load() {
        if (destroyed) return
        val current = currentState
        // With the default gate, a second load while Loading returns here, while a Loaded or
        // Failed state passes through.
        if (!canStartLoad(current)) return

        if (consentManager.consentState.value.hasConsent) {
            // doLoad proceeds only from Idle or WaitingForConsent, so a state such as Failed must
            // be reset first.
            if (current !is AdState.Idle) transitionTo(AdState.Idle)
            doLoad()
        } else {
            pendingLoad = true
            transitionTo(AdState.WaitingForConsent)
            logger.d("$typeLabel load queued — waiting for consent [$adUnitId]")
        }
    }

    private fun doLoad() {
        if (destroyed) return
        val current = currentState
        // If load and the consent observer both reach this point, the first moves to Loading and
        // the second returns here, so only one request is dispatched.
        if (current !is AdState.Idle && current !is AdState.WaitingForConsent) return

        pendingLoad = false
        // Leaving Loading is left to the subclass after dispatchToGam.
        transitionTo(AdState.Loading)

        val builder = AdManagerAdRequest.Builder()
        ppidManager.getPpid()?.let { builder.setPublisherProvidedId(it) }
        val request = builder.build()

        requestDecorator?.let { decorator ->
            // Decoration failure must not block the ad; fall through to the
            // same dispatch path either way.
            jobs += coroutineManager.launchIOSafe {
                try {
                    decorator.decorate(request)
                } catch (t: Throwable) {
                    logger.w("Request decorator failed [$adUnitId]", t)
                }
                // Dispatch happens whether decoration succeeded or threw, and destroyed is checked
                // again because destroy may have run during decoration.
                withContext(Dispatchers.Main) {
                    if (destroyed) return@withContext
                    dispatchToGam(request)
                    logger.d("$typeLabel load dispatched [$adUnitId]")
                }
            }
        } ?: run {
            // Without a decorator, dispatch is synchronous on the caller's thread.
            dispatchToGam(request)
            logger.d("$typeLabel load dispatched [$adUnitId]")
        }
    }

    // Default no-op lifecycle hooks.
    override fun show(activity: Activity) = super.show(activity)
    override fun pause() {}
    override fun resume() {}

    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // Cancelling the observer means a queued load can no longer fire after destroy.
        jobs.forEach { it.cancel() }
        jobs.clear()
        releaseGamResources()
    }

    override fun failAndDestroy(error: SolterelAdsError) {
        if (destroyed) return
        // destroy does not touch state, so it stays Failed, and the event is emitted before the
        // controller shuts down.
        transitionTo(AdState.Failed(error))
        emit(AdEvent.Failed(error))
        destroy()
    }
}
