/*
 * Runs interstitial and rewarded controllers under Robolectric, where the Google ad classes answer
 * loads and shows on the main looper. A shared listener appends every callback to calls, so each
 * test can assert the exact order. adManager builds an AdManager over the SDK's own consent, PPID
 * and coroutine managers with an injected InterstitialLoader. Tests use that loader to fail a
 * load, capture the loaded ad, or hold the load callback unanswered.
 */
package de.solterel.ads

import androidx.activity.ComponentActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import de.solterel.ads.ad.AdEvent
import de.solterel.ads.ad.AdListener
import de.solterel.ads.ad.AdManager
import de.solterel.ads.ad.AdState
import de.solterel.ads.ad.GamConfig
import de.solterel.ads.ad.InterstitialLoader
import de.solterel.ads.ad.SolterelInterstitialAd
import de.solterel.ads.ad.SolterelRewardedAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Interstitial and rewarded ads, and the full-screen controllers' rules. */
@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest {
    /**
     * The activity is only created when a test calls setup(). The same controller is later
     * destroyed to end the life of the ad's owner.
     */
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java)
    private val calls = mutableListOf<String>()
    private val listener = object : AdListener {
        override fun onAdLoaded() { calls += "loaded" }
        override fun onAdImpression() { calls += "impression" }
        override fun onAdDismissed() { calls += "dismissed" }
        override fun onAdRewarded(type: String, amount: Int) { calls += "rewarded $type $amount" }
        override fun onAdFailed(error: SolterelAdsError) { calls += "failed" }
    }
    private lateinit var sdk: SolterelAds

    @Before
    fun setUp() {
        sdk = configureSdk()
        // Every test starts with consent for both vendors 755 and 965 already in place.
        sdk.updateConsent(Tc.GRANTED)
    }

    @Test
    fun interstitialLoadsShowsDismissesAndDiesWithItsOwner() {
        val activity = activityController.setup().get()
        val ad = SolterelInterstitialAd(activity, "inter").apply { setListener(listener) }
        // A show before any load throws IllegalStateException and adds no callback, since calls
        // later holds only the three entries from the first show.
        assertThrows(IllegalStateException::class.java) { ad.show(activity) }

        ad.load()
        idleUntil { ad.state.value == AdState.Loaded }
        ad.show(activity)
        // The show reports the impression at once and posts the dismissal on the main looper. The
        // state goes back to Idle only after that dismissal, which lets the ad load again.
        idleUntil { ad.state.value == AdState.Idle }
        assertEquals(listOf("loaded", "impression", "dismissed"), calls)

        ad.load()
        idleUntil { ad.state.value == AdState.Loaded }
        // The activity owns the ad. After the activity is destroyed, the next load adds nothing,
        // and settle gives any late result time to arrive, so calls ends with the single "loaded"
        // from before destruction.
        activityController.pause().stop().destroy()
        ad.load()
        settle()
        assertEquals(listOf("loaded", "impression", "dismissed", "loaded"), calls)
    }

    @Test
    fun rewardedAdRewardsTheUser() {
        val activity = activityController.setup().get()
        val ad = SolterelRewardedAd(activity, "reward").apply { setListener(listener) }
        ad.load()
        idleUntil { ad.state.value == AdState.Loaded }
        ad.show(activity)
        idleUntil { ad.state.value == AdState.Idle }
        // The reward arrives between impression and dismissal, carrying RewardedAd's fixed
        // REWARD_TYPE and REWARD_AMOUNT.
        assertEquals(listOf("loaded", "impression", "rewarded coins 10", "dismissed"), calls)
    }

    /**
     * Only the interstitial loader is replaced. The context, the network code 1111 and the SDK's
     * managers are the ones the real SDK uses.
     */
    private fun adManager(loader: InterstitialLoader) = AdManager(
        RuntimeEnvironment.getApplication(), GamConfig("1111"), sdk.consentManager, sdk.ppidManager,
        sdk.coroutineManager, interstitialLoader = loader,
    )

    @Test
    fun loadAndShowFailuresReachTheListenerAsSdkErrors() {
        // The first adapter failed with code 3 after 120 ms. The second one, from ad source Net,
        // served in 45 ms.
        val waterfall = listOf(
            AdapterResponseInfo("a.b.XAdapter", null, 120, AdError(3, "no fill", "d")),
            AdapterResponseInfo("a.b.Y", "Net", 45, null),
        )
        val failing = adManager { _, _, _, callback ->
            callback.onAdFailedToLoad(LoadAdError(3, "No fill.", "d", ResponseInfo("resp-1", "a.b.XAdapter", waterfall)))
        }.createInterstitial(RuntimeEnvironment.getApplication(), "x")
        val events = failing.events.record()
        failing.load()
        // The loader calls back inside load(), and record collects on the Unconfined dispatcher.
        // So the single Failed event is already there without idling the looper.
        val loadError = (events.single() as AdEvent.Failed).error as SolterelAdsError.AdLoadError
        // Traced: the unit path is /1111/x, and code 3 is named NO_FILL. The adapter a.b.XAdapter
        // is cut to its last segment, XAdapter. Each waterfall entry shows the ad source name when
        // one is present (Net), else the shortened class, then error<code> or served, then the
        // latency.
        assertEquals(
            "Ad load failed [/1111/x]: No fill. (code=3 NO_FILL, domain=d, responseId=resp-1, " +
                "mediationAdapter=XAdapter, waterfall=[XAdapter:error3/120ms, Net:served/45ms])",
            loadError.message,
        )

        var shown: AdManagerInterstitialAd? = null
        // This loader calls the real load so that an ad object exists, and keeps it in shown so
        // the test can reach the callback the controller installs.
        val showing = adManager { context, id, request, callback ->
            AdManagerInterstitialAd.load(context, id, request, object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                    shown = ad
                    callback.onAdLoaded(ad)
                }
            })
        }.createInterstitial(RuntimeEnvironment.getApplication(), "y")
        showing.load()
        idleUntil { showing.state.value == AdState.Loaded }
        // Failing the controller's fullScreenContentCallback by hand stands for a failed show
        // without calling show. Code 1 is named INVALID_REQUEST, and there is no response info to
        // report.
        shown!!.fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(1, "Already shown.", "d"))
        val showError = (showing.state.value as AdState.Failed).error
        assertEquals("Ad show failed [/1111/y]: Already shown. (code=1 INVALID_REQUEST, domain=d)", showError.message)
    }

    @Test
    fun controllersGateReloadsAndDropLateResults() {
        // The loader only keeps each callback, so a load stays pending until the test answers it.
        val callbacks = mutableListOf<AdManagerInterstitialAdLoadCallback>()
        val controller = adManager { _, _, _, callback -> callbacks += callback }
            .createInterstitial(RuntimeEnvironment.getApplication(), "z")
        val events = controller.events.record()

        controller.load()
        controller.load()
        // A second load while one is pending starts no new request and leaves the state Loading.
        assertEquals(1, callbacks.size)
        assertEquals(AdState.Loading, controller.state.value)

        controller.destroy()
        // The held callback is answered only after destroy. The state stays Loading and no event
        // reaches the recorder, so results that arrive after destroy are dropped.
        AdManagerInterstitialAd.load(RuntimeEnvironment.getApplication(), "z", AdManagerAdRequest.Builder().build(), callbacks[0])
        settle()
        assertEquals(AdState.Loading, controller.state.value)
        assertEquals(emptyList<AdEvent>(), events)
    }
}
