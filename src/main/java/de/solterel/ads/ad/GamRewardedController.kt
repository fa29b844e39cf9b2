/*
 * Drives one rewarded ad slot through loading, showing and dismissal. dispatchToGam hands the
 * request to the injected loader together with loadCallback. On success, that callback stores the
 * ad, attaches the full-screen callback and moves to Loaded. show then presents the ad with the
 * reward listener. Dismissal or a show failure releases the ad and moves to Idle or Failed, and
 * each step emits a matching AdEvent.
 */
package de.solterel.ads.ad

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import de.solterel.ads.cmp.ConsentManager
import de.solterel.ads.ppid.PpidManager
import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.logger

/**
 * Forwards straight to RewardedAd.load; callers can pass any other RewardedLoader to the
 * constructor instead.
 */
internal val DefaultRewardedLoader: RewardedLoader =
    RewardedLoader { ctx, id, req, cb -> RewardedAd.load(ctx, id, req, cb) }

/**
 * Controller for rewarded GAM ad slots. Reward callbacks surface as [AdEvent.Rewarded]
 * events. [show] is only permitted in [AdState.Loaded].
 */
internal class GamRewardedController(
    context: Context,
    adUnitId: String,
    consentManager: ConsentManager,
    ppidManager: PpidManager,
    coroutineManager: CoroutineManager,
    private val loader: RewardedLoader = DefaultRewardedLoader,
    requestDecorator: GamRequestDecorator? = null,
) :
    BaseGamController(
        adUnitId, consentManager, ppidManager, coroutineManager, requestDecorator, "Rewarded",
    ) {
  /**
   * The application context is kept so the controller holds no Activity beyond a single show call.
   */
  private val appContext = context.applicationContext

  /**
   * Volatile so that a write from the load callback is visible to show() and release() on other
   * threads.
   */
  @Volatile private var loadedAd: RewardedAd? = null

  /**
   * Rewarded ads are full-screen, so there is no inline view to attach.
   */
  override val view: View? = null

  override fun dispatchToGam(request: AdManagerAdRequest) {
    loader.load(appContext, adUnitId, request, loadCallback)
  }

  /**
   * Refuses a new load while one is in flight or an ad is waiting to be shown; any other state,
   * such as Idle after dismissal or Failed, allows a reload.
   */
  override fun canStartLoad(currentState: AdState): Boolean =
      currentState !is AdState.Loading && currentState !is AdState.Loaded

  override fun show(activity: Activity) {
    // Throws IllegalStateException in every state except Loaded.
    check(currentState is AdState.Loaded) {
      "Rewarded show() called in state=$currentState; only AdState.Loaded permits show. [$adUnitId]"
    }
    // A null loadedAd makes this call do nothing.
    loadedAd?.show(activity, rewardListener)
  }

  override fun releaseGamResources() = release()

  private fun release() {
    // The callback is detached before the ad is dropped, so the released ad no longer refers to
    // this controller's callback.
    loadedAd?.fullScreenContentCallback = null
    loadedAd = null
  }

  private val loadCallback =
      object : RewardedAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedAd) {
          // A result arriving after destroy is dropped, so a destroyed controller neither keeps
          // the ad nor changes state.
          if (destroyed) return
          loadedAd = ad
          // The callback is attached before Loaded is published, so events from the first show are
          // already caught.
          ad.fullScreenContentCallback = fullScreenCallback
          // The state is set before the event, so a listener reacting to Loaded sees Loaded and
          // may call show.
          transitionTo(AdState.Loaded)
          emit(AdEvent.Loaded)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
          if (destroyed) return
          val sdkError = error.wrap(adUnitId)
          logger.w(sdkError.message ?: sdkError.toString())
          // Failed is a state from which canStartLoad permits another load.
          transitionTo(AdState.Failed(sdkError))
          emit(AdEvent.Failed(sdkError))
        }
      }

  private val fullScreenCallback =
      object : FullScreenContentCallback() {
        override fun onAdImpression() = emit(AdEvent.Impression)

        override fun onAdClicked() = emit(AdEvent.Clicked)

        override fun onAdDismissedFullScreenContent() {
          // The ad is released before Idle, so a reload started from a Dismissed listener finds no
          // stale ad.
          release()
          transitionTo(AdState.Idle)
          emit(AdEvent.Dismissed)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
          val sdkError = error.wrap(adUnitId)
          logger.w(sdkError.message ?: sdkError.toString())
          // A failed show also discards the ad, so a fresh load is needed; the state becomes
          // Failed rather than Idle.
          release()
          transitionTo(AdState.Failed(sdkError))
          emit(AdEvent.Failed(sdkError))
        }
      }

  /**
   * The reward type and amount are forwarded unchanged as a Rewarded event.
   */
  private val rewardListener = OnUserEarnedRewardListener { reward ->
    emit(AdEvent.Rewarded(type = reward.type, amount = reward.amount))
  }
}
