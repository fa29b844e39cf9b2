/*
 * Gates Prebid header bidding behind consent and an asynchronous SDK start, then runs one Prebid
 * auction per ad request before the caller's Ad Manager request is sent. The init block waits on
 * the consent flow and hands off to initPrebid on the main thread, and the SDK's completion
 * callback there sets the shared initialized flag. Each fetch method checks that flag and the
 * current consent string, builds a short-lived ad unit, turns the callback-based fetchDemand into
 * a suspend call and destroys the unit on every exit. Any gate that fails yields INVALID_CONTEXT
 * rather than an exception.
 */
package de.solterel.ads.ad

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import de.solterel.ads.cmp.ConsentManager
import de.solterel.ads.cmp.VendorConsent
import de.solterel.ads.cmp.hasConsent
import de.solterel.ads.cmp.tcString
import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.SolterelLogger
import de.solterel.ads.utils.logger
import java.util.EnumSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import org.prebid.mobile.AdUnit
import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.InterstitialAdUnit
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.ResultCode
import org.prebid.mobile.RewardedVideoAdUnit
import org.prebid.mobile.Signals
import org.prebid.mobile.VideoParameters
import org.prebid.mobile.api.data.AdUnitFormat

/**
 * Default [PrebidHeaderBidding] implementation backed by the Prebid Mobile SDK.
 *
 * Initializes the SDK on [Dispatchers.Main] once vendor 755 + 965 consent is granted via
 * [consentManager]'s [ConsentManager.consentState]. Until init completes — or if consent is
 * denied — [fetchBannerDemand] / [fetchInterstitialDemand] / [fetchRewardedDemand] return
 * [ResultCode.INVALID_CONTEXT] so the caller falls through to plain GAM auction without error.
 */
internal class DefaultPrebidHeaderBidding(
  context: Context,
  private val config: PrebidConfig,
  private val consentManager: ConsentManager,
  coroutineManager: CoroutineManager,
) : PrebidHeaderBidding {

  /**
   * Kept as the application context because initPrebid runs later, possibly long after the screen
   * that supplied the context is gone.
   */
  private val appContext = context.applicationContext
  @Volatile
  private var initialized = false

  init {
    coroutineManager.launchIOSafe {
      logger.d("Prebid init deferred until vendor 755 + 965 consent is granted")
      // first skips every emission that fails either check and resumes on the first one that
      // passes. Collection then stops, so initPrebid runs at most once. If no such state ever
      // comes, this launch stays suspended.
      consentManager.consentState.first { state ->
        state.hasConsent && VendorConsent.hasPrebidConsent(state.tcString)
      }
      // Only the SDK setup is moved to the main thread. The consent wait itself runs in the IO
      // launch.
      withContext(Dispatchers.Main) { initPrebid() }
    }
  }

  private fun initPrebid() {
    // All settings are applied before initializeSdk so they are in place when the SDK starts.
    PrebidMobile.setLogLevel(if (SolterelLogger.isLoggingEnabled) PrebidMobile.LogLevel.DEBUG else PrebidMobile.LogLevel.NONE)
    PrebidMobile.setPrebidServerAccountId(config.accountId)
    PrebidMobile.setTimeoutMillis(config.timeoutMillis)
    PrebidMobile.setShareGeoLocation(config.shareGeoLocation)
    PrebidMobile.initializeSdk(appContext, config.serverUrl) { status ->
      logger.d("Prebid initialized: $status")
      // The flag is set whatever status is reported. Fetches keep falling through until this
      // callback fires.
      initialized = true
    }
  }

  override suspend fun fetchBannerDemand(
    configId: String,
    width: Int,
    height: Int,
    request: AdManagerAdRequest,
  ): ResultCode {
    if (!initialized) {
      logger.d("Prebid not initialized yet — falling through to GAM [$configId]")
      return ResultCode.INVALID_CONTEXT
    }
    // Consent is re-read for every request, so a later withdrawal stops auctions even after init
    // has finished.
    if (!VendorConsent.hasPrebidConsent(consentManager.getConsentState().tcString)) {
      logger.d("Prebid vendor 965 consent missing — falling through to GAM [$configId]")
      return ResultCode.INVALID_CONTEXT
    }

    // A new unit is built for each call and accepts both banner and video demand for the given
    // slot size, for example 320 by 50.
    val adUnit = BannerAdUnit(
      configId,
      width,
      height,
      EnumSet.of(AdUnitFormat.BANNER, AdUnitFormat.VIDEO),
    ).apply { setVideoParameters(defaultVideoParameters(isInterstitial = false)) }

    return try {
      // Turns the one-shot fetchDemand callback into a suspension. Every result code, success or
      // not, is returned as it is.
      val result = suspendCancellableCoroutine { cont ->
        adUnit.fetchDemand(request) { code -> cont.resume(code) }
        // If the calling coroutine is cancelled while the auction is pending, the unit is
        // destroyed at once instead of waiting for the callback.
        cont.invokeOnCancellation { adUnit.destroy() }
      }
      logger.d("Prebid auction outcome [$configId]: $result")
      result
    } finally {
      // Runs after success, after an exception and after cancellation, so no unit outlives its
      // call.
      adUnit.destroy()
    }
  }

  override suspend fun fetchInterstitialDemand(
    configId: String,
    request: AdManagerAdRequest,
  ): ResultCode {
    if (!initialized) {
      logger.d("Prebid not initialized yet — falling through to GAM [$configId]")
      return ResultCode.INVALID_CONTEXT
    }
    if (!VendorConsent.hasPrebidConsent(consentManager.getConsentState().tcString)) {
      logger.d("Prebid vendor 965 consent missing — falling through to GAM [$configId]")
      return ResultCode.INVALID_CONTEXT
    }

    // Same flow as the banner fetch, but with no size and with the interstitial placement signals.
    val adUnit = InterstitialAdUnit(
      configId,
      EnumSet.of(AdUnitFormat.BANNER, AdUnitFormat.VIDEO),
    ).apply { setVideoParameters(defaultVideoParameters(isInterstitial = true)) }

    return try {
      val result = suspendCancellableCoroutine { cont ->
        adUnit.fetchDemand(request) { code -> cont.resume(code) }
        cont.invokeOnCancellation { adUnit.destroy() }
      }
      logger.d("Prebid auction outcome [$configId]: $result")
      result
    } finally {
      adUnit.destroy()
    }
  }

  override suspend fun fetchRewardedDemand(
    configId: String,
    request: AdManagerAdRequest,
  ): ResultCode {
    if (!initialized) {
      logger.d("Prebid not initialized yet — falling through to GAM [$configId]")
      return ResultCode.INVALID_CONTEXT
    }
    if (!VendorConsent.hasPrebidConsent(consentManager.getConsentState().tcString)) {
      logger.d("Prebid vendor 965 consent missing — falling through to GAM [$configId]")
      return ResultCode.INVALID_CONTEXT
    }

    // Rewarded units take video only. Placement signals stay unset because isInterstitial is
    // false.
    val adUnit = RewardedVideoAdUnit(configId).apply {
      setVideoParameters(defaultVideoParameters(isInterstitial = false))
    }

    return try {
      val result = suspendCancellableCoroutine { cont ->
        adUnit.fetchDemand(request) { code -> cont.resume(code) }
        cont.invokeOnCancellation { adUnit.destroy() }
      }
      logger.d("Prebid auction outcome [$configId]: $result")
      result
    } finally {
      adUnit.destroy()
    }
  }


  /**
   * Uniform OpenRTB video signals across all three ad units.
   *
   * [isInterstitial] toggles `placement = Interstitial` + `plcmt = Interstitial`.
   */
  private fun defaultVideoParameters(isInterstitial: Boolean): VideoParameters =
    VideoParameters(listOf("video/mp4", "video/x-flv")).apply {
      setProtocols(listOf(Signals.Protocols.VAST_2_0))
      setPlaybackMethod(listOf(Signals.PlaybackMethod.AutoPlaySoundOff))
      // Banner and rewarded units leave placement and plcmt at their defaults.
      if (isInterstitial) {
        setPlacement(Signals.Placement.Interstitial)
        setPlcmt(Signals.Plcmt.Interstitial)
      }
    }

  /**
   * A general form of the three fetch methods. The caller supplies a builder, so the unit is
   * created only after both gates pass.
   */
  private suspend fun runFetch(
    configId: String,
    request: AdManagerAdRequest,
    buildAdUnit: () -> AdUnit,
  ): ResultCode {
    if (!initialized) {
      logger.d("Prebid not initialized yet — falling through to GAM [$configId]")
      return ResultCode.INVALID_CONTEXT
    }
    if (!VendorConsent.hasPrebidConsent(consentManager.getConsentState().tcString)) {
      logger.d("Prebid vendor 965 consent missing — falling through to GAM [$configId]")
      return ResultCode.INVALID_CONTEXT
    }

    val adUnit = buildAdUnit()
    return try {
      val result = suspendCancellableCoroutine { cont ->
        adUnit.fetchDemand(request) { code -> cont.resume(code) }
        cont.invokeOnCancellation { adUnit.destroy() }
      }
      logger.d("Prebid auction outcome [$configId]: $result")
      result
    } finally {
      // Runs on every exit, the same as in the typed fetch methods.
      adUnit.destroy()
    }
  }
}
