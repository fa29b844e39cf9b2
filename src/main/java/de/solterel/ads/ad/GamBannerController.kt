/*
 * Drives one AdManagerAdView through the base controller's state machine: init sets the view's ad
 * unit, size and listener, dispatchToGam hands each built request to the view, and the listener
 * turns SDK callbacks into state transitions and emitted events. A loaded banner can be paused and
 * resumed, moving between Loaded and Paused. Load results that arrive after destroyed is set are
 * dropped.
 */
package de.solterel.ads.ad

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import de.solterel.ads.cmp.ConsentManager
import de.solterel.ads.ppid.PpidManager
import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.logger

/**
 * GAM banner controller.
 *
 * The view is created in the constructor and returned from [view]. The
 * [AdManagerAdView] is configured with the given [AdSize].
 */
internal class GamBannerController(
  context: Context,
  adUnitId: String,
  adSize: AdSize,
  consentManager: ConsentManager,
  ppidManager: PpidManager,
  coroutineManager: CoroutineManager,
  internal val adView: AdManagerAdView = AdManagerAdView(context),
  requestDecorator: GamRequestDecorator? = null,
) : BaseGamController(adUnitId, consentManager, ppidManager, coroutineManager, requestDecorator, "Banner") {

  init {
    // The Google Mobile Ads SDK needs the unit ID and size on the view before loadAd is called, so
    // both are set here, ahead of any dispatchToGam.
    adView.adUnitId = adUnitId
    adView.setAdSizes(adSize)
    adView.adListener = object : AdListener() {
      override fun onAdLoaded()                 = handleLoaded()
      override fun onAdFailedToLoad(error: LoadAdError) = handleFailed(error)
      // Clicks and impressions only emit events; they change no state and do not check destroyed.
      override fun onAdClicked()                = emit(AdEvent.Clicked)
      override fun onAdImpression()             = emit(AdEvent.Impression)
    }
  }

  override val view: AdManagerAdView get() = adView

  override fun dispatchToGam(request: AdManagerAdRequest) {
    adView.loadAd(request)
  }

  // A loaded banner may be reloaded; only an in-flight load blocks a new one.
  override fun canStartLoad(currentState: AdState): Boolean = currentState !is AdState.Loading

  override fun pause() {
    // Only a Loaded banner can pause; in Idle, Loading or Failed this is a no-op, so Paused always
    // means a loaded view.
    if (currentState is AdState.Loaded) {
      adView.pause()
      transitionTo(AdState.Paused)
    }
  }

  override fun resume() {
    // Resume is the reverse of pause and only acts from Paused, returning to Loaded.
    if (currentState is AdState.Paused) {
      adView.resume()
      transitionTo(AdState.Loaded)
    }
  }

  override fun releaseGamResources() = adView.destroy()

  private fun handleLoaded() {
    // A load that completes after destroy must not move the state or reach listeners.
    if (destroyed) return
    transitionTo(AdState.Loaded)
    emit(AdEvent.Loaded)
  }

  private fun handleFailed(error: LoadAdError) {
    if (destroyed) return

    // Wrap at the emit boundary; keep the raw error in logs only.
    val wrapped = error.wrap(adUnitId)
    logger.w(wrapped.message ?: wrapped.toString())
    logger.d("GAM raw: $error")

    // responseInfo can be null, for example when no request reached an ad source, so it is logged
    // only when present.
    error.responseInfo?.let { info ->
      logger.d("GAM responseInfo: $info")
    }
    // The state changes before the event is emitted, in the same order as handleLoaded.
    transitionTo(AdState.Failed(wrapped))
    emit(AdEvent.Failed(wrapped))
  }
}
