/*
 * Builds and tracks ad slots (banner, interstitial, rewarded) and drives their lifecycle as a
 * group. Each slot gets the shared consent, PPID and coroutine managers, plus an optional Prebid
 * request decorator built by one of the decorator helpers. Two coroutines started at construction
 * defer SDK startup until consent arrives and tear slots down when consent is withdrawn. The
 * registry is filled on creation, emptied by unregister, destroyAll or revocation, and is read
 * only through snapshot copies.
 */
package de.solterel.ads.ad

import android.content.Context
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdView
import de.solterel.ads.SolterelAdsError
import de.solterel.ads.cmp.ConsentManager
import de.solterel.ads.cmp.hasConsent
import de.solterel.ads.ppid.PpidManager
import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.logger
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registry/lifecycle coordinator for ad slots — the factory of [AdController].
 *
 * Every created slot is built with this manager's [ConsentManager]. SDK startup
 * (`MobileAds.initialize`, bound to the [Context] passed here) is deferred until consent is
 * granted — see the `init` block. A main-thread observer destroys active slots when consent is
 * withdrawn.
 *
 * It tracks live slots so [pauseAll]/[resumeAll]/[destroyAll] broadcast lifecycle to all of them
 * from a single place. Holds a thread-safe registry; [destroyAll] clears it.
 */
class AdManager(
    private val context: Context,
    private val config: GamConfig,
    private val consentManager: ConsentManager,
    // Shared by every slot built by this manager.
    private val ppidManager: PpidManager,
    // Runs the consent deferral and the consent observer.
    private val coroutineManager: CoroutineManager,
    // Prebid header bidding — null = no PrebidConfig configured. When a slot creator is called with
    // a `prebidConfigId`: non-null ⇒ that slot builds its GAM request through it; null with a
    // non-null configId ⇒ fallback to a plain GAM request with a warning.
    private val prebidHeaderBidding: PrebidHeaderBidding? = null,
    // The default builds a real AdManagerAdView; interstitial/rewarded get a loader object.
    private val bannerAdViewFactory: (Context) -> AdManagerAdView = { AdManagerAdView(it) },
    private val interstitialLoader: InterstitialLoader = DefaultInterstitialLoader,
    private val rewardedLoader: RewardedLoader = DefaultRewardedLoader,
) {
    // A synchronized list locks each single add, remove and clear, but iterating it needs the
    // list's own lock, which is why every loop goes through snapshot. The same controller can be
    // added twice, and each remove drops only one entry.
    private val controllers: MutableList<AdController> =
        Collections.synchronizedList(mutableListOf())

    init {
        // MobileAds startup only happens after consent is granted (see ConsentManager); the
        // initialization itself runs on the main thread.
        coroutineManager.launchIOSafe {
            logger.d("MobileAds init deferred until consent is granted")
            // The coroutine suspends here, so neither initialization nor the test device setup
            // runs until this call returns.
            consentManager.awaitConsent()
            withContext(Dispatchers.Main) {
                MobileAds.initialize(context) { status ->
                    logger.d("MobileAds initialized: ${status.adapterStatusMap}")
                }
                // Test devices are applied only for a non-empty list, in the same main-thread
                // block and just after initialize is started.
                if (config.testDeviceIds.isNotEmpty()) {
                    MobileAds.setRequestConfiguration(
                        RequestConfiguration.Builder()
                            .setTestDeviceIds(config.testDeviceIds)
                            .build(),
                    )
                }
            }
        }
        // Revocation observer: active slots are destroyed when consent goes from granted to not
        // granted.
        coroutineManager.launchIOSafe {
            // Starting at false means the first emission can never trigger destruction, even if it
            // is not granted. For the sequence not-granted, granted, not-granted, only the third
            // emission destroys slots. Repeated granted or repeated not-granted values do nothing.
            var wasGranted = false
            consentManager.consentState.collect { state ->
                val granted = state.hasConsent
                if (wasGranted && !granted) {
                    logger.w("Consent revoked — destroying active ad slots")
                    // Teardown is switched to the main thread, and the collector waits for it to
                    // finish before handling the next state.
                    withContext(Dispatchers.Main) { failAllForRevokedConsent() }
                }
                wasGranted = granted
            }
        }
    }

    /**
     * Fails and destroys every active slot with a consent-revoked error and clears the registry.
     */
    private fun failAllForRevokedConsent() {
        // The loop runs over a copy, so no registry lock is held while each slot fails and
        // destroys itself.
        for (controller in snapshot()) {
            controller.failAndDestroy(SolterelAdsError.ConsentRevokedError(controller.adUnitId))
        }
        // The registry is cleared only after every slot in the copy has been handled.
        controllers.clear()
    }

    /** Creates a banner slot for [adUnitId] at [adSize]; [viewContext] is used to build the ad view. */
    @JvmOverloads
    fun createBanner(
        viewContext: Context,
        adUnitId: String,
        adSize: SolterelAdSize,
        // Prebid configId for THIS slot's GAM request; null = plain non-Prebid request.
        prebidConfigId: String? = null,
    ): AdController {
        // The size is converted once, so the ad view and the Prebid decorator both use the same
        // width and height.
        val fixedSize = adSize.toGam(viewContext)
        val controller = GamBannerController(
            context = viewContext,
            adUnitId = config.resolveAdUnitPath(adUnitId),
            adSize = fixedSize,
            consentManager = consentManager,
            ppidManager = ppidManager,
            coroutineManager = coroutineManager,
            adView = bannerAdViewFactory(viewContext),
            requestDecorator = bannerPrebidDecorator(prebidConfigId, fixedSize),
        )
        // A slot is registered only after construction returns. If construction throws, nothing is
        // tracked.
        register(controller)
        return controller
    }

    /** Creates a full-screen interstitial slot for [adUnitId]. [context] is required by the loader API. */
    @JvmOverloads
    fun createInterstitial(
        context: Context,
        adUnitId: String,
        prebidConfigId: String? = null,
    ): AdController {
        val controller = GamInterstitialController(
            context = context,
            adUnitId = config.resolveAdUnitPath(adUnitId),
            consentManager = consentManager,
            ppidManager = ppidManager,
            coroutineManager = coroutineManager,
            loader = interstitialLoader,
            requestDecorator = prebidDecorator(prebidConfigId, "Interstitial") { prebid, id ->
                GamRequestDecorator { prebid.fetchInterstitialDemand(id, it) }
            },
        )
        register(controller)
        return controller
    }

    /** Creates a rewarded slot for [adUnitId]. [context] is required by the loader API. */
    @JvmOverloads
    fun createRewarded(
        context: Context,
        adUnitId: String,
        prebidConfigId: String? = null,
    ): AdController {
        val controller = GamRewardedController(
            context = context,
            adUnitId = config.resolveAdUnitPath(adUnitId),
            consentManager = consentManager,
            ppidManager = ppidManager,
            coroutineManager = coroutineManager,
            loader = rewardedLoader,
            requestDecorator = prebidDecorator(prebidConfigId, "Rewarded") { prebid, id ->
                GamRequestDecorator { prebid.fetchRewardedDemand(id, it) }
            },
        )
        register(controller)
        return controller
    }

    /**
     * Banner variant of [prebidDecorator]: additionally, a non-fixed size (width or height not
     * positive) warns and skips Prebid, returning null.
     */
    private fun bannerPrebidDecorator(
        prebidConfigId: String?,
        adSize: AdSize,
    ): GamRequestDecorator? {
        // The checks run in a fixed order: a missing configId returns null silently, then missing
        // Prebid warns, then a non-fixed size warns. Only a slot that passes all three gets a
        // decorator.
        if (prebidConfigId == null) return null
        // Copying the property into a local lets the null check smart-cast it for use inside the
        // lambda.
        val prebid = prebidHeaderBidding
        if (prebid == null) {
            logger.w(
                "Banner slot requested Prebid (configId=$prebidConfigId) but no PrebidConfig was " +
                    "set on SolterelAdsConfig — falling back to a direct GAM request.",
            )
            return null
        }
        val width = adSize.width
        val height = adSize.height
        // Any non-positive dimension skips Prebid, so a size reporting height 0 gets a plain GAM
        // request.
        if (width <= 0 || height <= 0) {
            logger.w(
                "Banner size $adSize is non-fixed — Prebid demand skipped " +
                    "(configId=$prebidConfigId).",
            )
            return null
        }
        // For example, a 320x50 size yields a decorator calling fetchBannerDemand(configId, 320,
        // 50, it) on every request it decorates.
        return GamRequestDecorator { prebid.fetchBannerDemand(prebidConfigId, width, height, it) }
    }

    /**
     * Builds a slot's request decorator from the Prebid opt-in: null configId ⇒ null (plain
     * request, no log); PrebidConfig missing ⇒ null + a warning; otherwise [build] turns the
     * header bidding instance into the slot's decorator.
     */
    private inline fun prebidDecorator(
        prebidConfigId: String?,
        typeLabel: String,
        build: (PrebidHeaderBidding, String) -> GamRequestDecorator,
    ): GamRequestDecorator? {
        // An absent configId means the slot never asked for Prebid, so nothing is logged.
        if (prebidConfigId == null) return null
        val prebid = prebidHeaderBidding
        if (prebid == null) {
            logger.w(
                "$typeLabel slot requested Prebid (configId=$prebidConfigId) but no PrebidConfig " +
                    "was set on SolterelAdsConfig — falling back to a direct GAM request.",
            )
            return null
        }
        // Because the function is inline, build runs in place and receives only non-null values.
        return build(prebid, prebidConfigId)
    }

    /** Unregisters [controller] from the live set (call before releasing your reference). */
    fun unregister(controller: AdController) {
        // This only removes one registry entry and does not pause or destroy the slot. An unknown
        // controller is ignored.
        controllers.remove(controller)
    }

    private fun register(controller: AdController) {
        // No duplicate check is made, so registering one controller twice makes it receive every
        // broadcast twice.
        controllers.add(controller)
    }

    /** Pauses every live slot. */
    fun pauseAll() = snapshot().forEach { it.pause() }

    /** Resumes every live slot. */
    fun resumeAll() = snapshot().forEach { it.resume() }

    /** Destroys every live slot and clears the registry. */
    fun destroyAll() {
        // Each slot is destroyed before the registry is cleared, so callers need not unregister
        // them afterwards.
        snapshot().forEach { it.destroy() }
        controllers.clear()
    }

    /** Thread-safe point-in-time copy of the registry; the lock is not held while calling into slots. */
    private fun snapshot(): List<AdController> =
        synchronized(controllers) { controllers.toList() }
}
