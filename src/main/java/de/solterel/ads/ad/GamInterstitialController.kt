/*
 * Loads a full-screen interstitial through an InterstitialLoader, keeps the resulting ad object
 * and shows it on request. The load callback stores the ad, attaches the full-screen callback and
 * moves to Loaded. Dismissal or a show failure clears the ad and moves to Idle or Failed. loadedAd
 * is shared by the callbacks, show and release. Callers must load first and call show only once
 * the state is Loaded.
 */
package de.solterel.ads.ad

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import de.solterel.ads.cmp.ConsentManager
import de.solterel.ads.ppid.PpidManager
import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.logger

/*
 * Supplies the default interstitial loader, which forwards directly to
 * AdManagerInterstitialAd.load.
 */
internal val DefaultInterstitialLoader: InterstitialLoader =
    InterstitialLoader { ctx, id, req, cb -> AdManagerInterstitialAd.load(ctx, id, req, cb) }

/**
 * GAM interstitial controller.
 *
 * Unlike [GamBannerController], the [AdManagerInterstitialAd] is loaded into
 * a wrapper object and shown on demand — there's no View. [view] always returns null.
 *
 * By default the [InterstitialLoader] param is [DefaultInterstitialLoader].
 */
internal class GamInterstitialController(
  context: Context,
  adUnitId: String,
  consentManager: ConsentManager,
  ppidManager: PpidManager,
  coroutineManager: CoroutineManager,
  private val loader: InterstitialLoader = DefaultInterstitialLoader,
  requestDecorator: GamRequestDecorator? = null,
) : BaseGamController(adUnitId, consentManager, ppidManager, coroutineManager, requestDecorator, "Interstitial") {

  /**
   * Loading uses the application context, so the controller does not keep the caller's Context,
   * which may be an Activity.
   */
  private val appContext: Context = context.applicationContext
  @Volatile private var loadedAd: AdManagerInterstitialAd? = null

  override val view: View? = null  // interstitials aren't an inline view

  override fun dispatchToGam(request: AdManagerAdRequest) {
    // The result comes back through loadCallback, not a return value.
    loader.load(appContext, adUnitId, request, loadCallback)
  }

  // !(Loading) gates reentry; !(Loaded) keeps a loaded ad from being replaced
  // before it's shown.
  override fun canStartLoad(currentState: AdState): Boolean =
    currentState !is AdState.Loading && currentState !is AdState.Loaded

  override fun show(activity: Activity) {
    // check throws IllegalStateException in any other state, so calling show while Loading, Idle
    // or Failed fails loudly.
    check(currentState is AdState.Loaded) {
      "Interstitial show() called in state=$currentState; only AdState.Loaded permits show. " +
        "[$adUnitId]"
    }
    // A missing ad is silently ignored.
    loadedAd?.show(activity)
  }

  /**
   * On destroy there is no SDK object to destroy; only the callback link and the ad reference are
   * dropped.
   */
  override fun releaseGamResources() = release()

  private val loadCallback = object : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
      // A late result after destroy is dropped, and the ad is never stored.
      if (destroyed) return
      loadedAd = ad
      // The callback is attached before Loaded is announced, so show-time events are routed even
      // if a listener shows at once.
      ad.fullScreenContentCallback = fullScreenCallback
      transitionTo(AdState.Loaded)
      emit(AdEvent.Loaded)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
      if (destroyed) return
      // Unlike the banner, only the wrapped message is logged, not the raw error or responseInfo.
      val wrapped = error.wrap(adUnitId)
      logger.w(wrapped.message ?: wrapped.toString())
      transitionTo(AdState.Failed(wrapped))
      emit(AdEvent.Failed(wrapped))
    }
  }

  private val fullScreenCallback = object : FullScreenContentCallback() {
    override fun onAdImpression()   { emit(AdEvent.Impression) }
    override fun onAdClicked()      { emit(AdEvent.Clicked) }
    override fun onAdDismissedFullScreenContent() {
      // The ad is cleared before moving to Idle, and Idle passes canStartLoad, so a fresh load can
      // follow.
      release()
      transitionTo(AdState.Idle)
      emit(AdEvent.Dismissed)
    }
    // These show-time callbacks do not check destroyed.
    override fun onAdFailedToShowFullScreenContent(error: AdError) {
      val wrapped = error.wrap(adUnitId)
      logger.w(wrapped.message ?: wrapped.toString())
      release()
      transitionTo(AdState.Failed(wrapped))
      emit(AdEvent.Failed(wrapped))
    }
  }

  private fun release() {
    // Detaching first means a released ad can no longer drive this controller's state.
    loadedAd?.fullScreenContentCallback = null
    loadedAd = null
  }
}
