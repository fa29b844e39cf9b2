/*
 * Hosts an inline banner ad inside a FrameLayout. Configuration comes from XML attributes read
 * once in init, or from the setters. load() lazily builds an AdController through
 * SolterelAds.getInstance().adManager, adds its view as a centered child and forwards its event
 * flow to the AdListener. Attaching to a window requires both adUnitId and adSize, auto-loads when
 * autoLoad is true and starts watching consent; detaching cancels that watch and tears the
 * controller down. Setter changes rebuild only while a controller exists, so configuration set
 * before attach is simply picked up by the first load.
 */
package de.solterel.ads.ad

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.UiThread
import de.solterel.ads.R
import de.solterel.ads.SolterelAds
import de.solterel.ads.cmp.hasConsent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Inline banner view.
 *
 * Configure in XML:
 *
 * ```xml
 * <SolterelBannerAdView
 *   android:layout_width="wrap_content"
 *   android:layout_height="wrap_content"
 *   app:adUnitId="/12345/banner-leaderboard"
 *   app:bannerSize="leaderboard"
 *   app:prebidConfigId="example-leaderboard" />
 * ```
 *
 * Or programmatically:
 *
 * ```kotlin
 * val v = SolterelBannerAdView(ctx).apply {
 *   setAdUnitId("/12345/banner-leaderboard")
 *   setAdSize(SolterelAdSize.Leaderboard)
 * }
 * ```
 *
 * When attached to the window the view auto-loads unless `app:autoLoad="false"`.
 * Detaching drops the underlying controller.
 */
public class SolterelBannerAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Null until set from XML or a setter; both onAttachedToWindow and ensureController throw
     * IllegalStateException if this or adSize is still null.
     */
    private var adUnitId: String? = null
    private var adSize: SolterelAdSize? = null
    /**
     * Defaults to true when the attribute is absent. It gates the attach-time load, setter-driven
     * reloads and the consent-driven reload, but never an explicit load() call.
     */
    private var autoLoad: Boolean = true
    private var prebidConfigId: String? = null

    /**
     * Read at dispatch time, so a replaced listener receives the next event; while null, events
     * are dropped, not buffered.
     */
    private var listener: AdListener? = null
    /**
     * Non-null from ensureController until tearDownController; rebuildIfLive treats it as the
     * "live" flag and load() reuses it rather than building another.
     */
    private var controller: AdController? = null
    private var eventJob: Job? = null
    private var consentJob: Job? = null
    /**
     * SupervisorJob keeps a failure in the event collector from cancelling the consent collector;
     * Main.immediate starts launch bodies at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.SolterelBannerAdView)
            try {
                adUnitId = ta.getString(R.styleable.SolterelBannerAdView_adUnitId)
                adSize = parseAdSize(ta)
                autoLoad = ta.getBoolean(R.styleable.SolterelBannerAdView_autoLoad, true)
                prebidConfigId = ta.getString(R.styleable.SolterelBannerAdView_prebidConfigId)
            } finally {
                // Recycled in finally so the TypedArray is released even when parseAdSize throws
                // for an invalid custom size.
                ta.recycle()
            }
        }
    }

    /**
     * Required before [load]: the ad unit path
     * (e.g. `/1234/banner-leaderboard`). Setting a different value while the
     * view is live (a controller exists) tears down the current
     * controller and — if [autoLoad] is enabled and the view is still
     * attached — immediately fetches a new ad for the new unit. Setting it
     * to the currently-assigned value is a no-op, so repeated binds don't
     * trigger unnecessary reloads.
     */
    @UiThread
    public fun setAdUnitId(adUnitId: String) {
        // Equal values return before rebuildIfLive, so rebinding the same id never reloads.
        if (this.adUnitId == adUnitId) return
        this.adUnitId = adUnitId
        rebuildIfLive()
    }

    /**
     * Required before [load]: which [SolterelAdSize] to request. Updating this on
     * a live view reloads with the new size (see [setAdUnitId] for the reload
     * and equality-short-circuit behavior).
     */
    @UiThread
    public fun setAdSize(adSize: SolterelAdSize) {
        if (this.adSize == adSize) return
        this.adSize = adSize
        rebuildIfLive()
    }

    /**
     * Optional Prebid configuration id. Setting this on a live
     * view triggers a reload (passing `null` detaches Prebid from the
     * next request).
     */
    @UiThread
    public fun setPrebidConfigId(prebidConfigId: String?) {
        // Null compared with null counts as equal, so clearing an already-empty id is a no-op too.
        if (this.prebidConfigId == prebidConfigId) return
        this.prebidConfigId = prebidConfigId
        rebuildIfLive()
    }

    /**
     * Register for per-view ad lifecycle events (loaded, failed, etc.).
     * Events are dispatched on the main thread.
     */
    @UiThread
    public fun setListener(listener: AdListener?) {
        this.listener = listener
    }

    /**
     * If a controller is live, tears it down and (if [autoLoad] is enabled and
     * the view is currently attached to a window) immediately requests a
     * fresh ad matching the latest configuration. Does nothing while no
     * controller exists.
     */
    private fun rebuildIfLive() {
        if (controller == null) return
        tearDownController()
        // When detached, only the teardown happens; the new configuration waits for the next
        // attach or an explicit load().
        if (isAttachedToWindow && autoLoad) load()
    }

    /**
     * Fetch (or refresh) the ad now. Called automatically on attach when
     * `autoLoad` is true; call this manually only if you opted out.
     */
    @UiThread
    public fun load() {
        // A second call reuses the existing controller and calls load() on it again, which
        // refreshes rather than creating a second ad.
        ensureController().load()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        check(adUnitId != null) {
            "SolterelBannerAdView attached without an adUnitId. Set app:adUnitId in XML or call setAdUnitId()."
        }
        check(adSize != null) {
            "SolterelBannerAdView attached without an adSize. Set app:bannerSize in XML or call setAdSize()."
        }
        if (autoLoad) load()
        // Drops any collector left from an earlier attach so only one consent watcher runs per
        // attachment.
        consentJob?.cancel()
        // Reload once consent flips from not granted to granted.
        consentJob = scope.launch {
            // The baseline comes from the current state, so if the flow first emits that same
            // state, no transition is seen. Example: baseline false, emission true tears down and
            // reloads; a later false only updates previousGranted.
            var previousGranted = SolterelAds.getInstance().getConsentState().hasConsent
            SolterelAds.getInstance().getConsentStateFlow().collect { state ->
                val granted = state.hasConsent
                if (!previousGranted && granted) {
                    // Runs even when autoLoad is false, leaving the view empty until load() is
                    // called.
                    tearDownController()
                    if (autoLoad) load()
                }
                previousGranted = granted
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        consentJob?.cancel()
        consentJob = null
        tearDownController()
    }

    private fun ensureController(): AdController {
        // Returning the cached controller keeps ads, views and event jobs from being duplicated.
        controller?.let { return it }
        val configuredUnit = adUnitId
            ?: throw IllegalStateException("SolterelBannerAdView.load() called without an adUnitId set.")
        val configuredSize = adSize
            ?: throw IllegalStateException("SolterelBannerAdView.load() called without an adSize set.")
        val built = SolterelAds.getInstance().adManager.createBanner(
            context,
            configuredUnit,
            configuredSize,
            prebidConfigId,
        )
        // The controller may expose no view. A view that already has a parent is not added, since
        // addView throws for a child attached elsewhere.
        built.view?.also { v ->
            if (v.parent == null) {
                addView(
                    v,
                    LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    ),
                )
            }
        }
        // Collected in the main-thread scope, so listener callbacks run on the main thread; the
        // job is cancelled by tearDownController.
        eventJob = scope.launch {
            built.events.collect { event -> dispatchEvent(event) }
        }
        controller = built
        return built
    }

    /**
     * Cancels event collection first so nothing from the destroyed controller reaches the
     * listener, then unregisters and destroys it. Safe to call repeatedly: with no controller it
     * only clears children.
     */
    internal fun tearDownController() {
        eventJob?.cancel()
        eventJob = null
        val old = controller
        if (old != null) {
            SolterelAds.getInstance().adManager.unregister(old)
            old.destroy()
        }
        controller = null
        // Removes every child of this layout, not just the ad view that ensureController added.
        super.removeAllViews()
    }

    internal fun dispatchEvent(event: AdEvent) {
        val cb = listener ?: return
        when (event) {
            is AdEvent.Loaded     -> cb.onAdLoaded()
            is AdEvent.Impression -> cb.onAdImpression()
            is AdEvent.Clicked    -> cb.onAdClicked()
            is AdEvent.Failed     -> cb.onAdFailed(event.error)
            is AdEvent.Dismissed  -> Unit  // no-op for inline banners
            is AdEvent.Rewarded   -> Unit
        }
    }

    private fun parseAdSize(ta: TypedArray): SolterelAdSize? {
        // Without the attribute, sizeIndex is null and the when below yields null, leaving adSize
        // to be set by setAdSize before attach.
        val sizeIndex = if (ta.hasValue(R.styleable.SolterelBannerAdView_bannerSize)) {
            ta.getInt(R.styleable.SolterelBannerAdView_bannerSize, ADSIZE_NONE)
        } else null

        return when (sizeIndex) {
            ADSIZE_BANNER -> SolterelAdSize.Banner
            ADSIZE_LARGE_BANNER -> SolterelAdSize.LargeBanner
            ADSIZE_MEDIUM_RECTANGLE -> SolterelAdSize.MediumRectangle
            ADSIZE_LEADERBOARD -> SolterelAdSize.Leaderboard
            ADSIZE_ADAPTIVE -> SolterelAdSize.Adaptive
            // A new InlineAdaptive instance is built with its default arguments on each parse.
            ADSIZE_INLINE_ADAPTIVE -> SolterelAdSize.InlineAdaptive()
            ADSIZE_FLUID -> SolterelAdSize.Fluid
            ADSIZE_CUSTOM -> {
                // Missing dimensions read as -1. Example: custom with width 320 and height 50
                // gives Custom(320, 50); omitting the width throws with "got -1×50".
                val widthDp  = ta.getInt(R.styleable.SolterelBannerAdView_bannerWidth, -1)
                val heightDp = ta.getInt(R.styleable.SolterelBannerAdView_bannerHeight, -1)
                if (widthDp > 0 && heightDp > 0) {
                    SolterelAdSize.Custom(widthDp, heightDp)
                } else {
                    throw IllegalStateException(
                        "SolterelBannerAdView bannerSize=\"custom\" requires positive " +
                            "app:bannerWidth and app:bannerHeight in dp (got ${widthDp}×${heightDp})."
                    )
                }
            }
            else -> null
        }
    }

    // Values of the bannerSize attribute enum, so the parse path is explicit
    // instead of a bare int switch.
    private companion object {
        /**
         * Only the getInt fallback; hasValue is checked first, so it should not normally be
         * returned.
         */
        private const val ADSIZE_NONE             = -1
        private const val ADSIZE_BANNER           = 0
        private const val ADSIZE_LARGE_BANNER     = 1
        private const val ADSIZE_MEDIUM_RECTANGLE = 2
        private const val ADSIZE_LEADERBOARD      = 3
        private const val ADSIZE_ADAPTIVE         = 4
        private const val ADSIZE_INLINE_ADAPTIVE  = 5
        private const val ADSIZE_FLUID            = 6
        private const val ADSIZE_CUSTOM           = 7
    }
}
