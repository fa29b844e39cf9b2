/*
 * Checks that Prebid is set up and sends bids only once vendor 965 consents, and that each ad
 * format sends one bid request of its own shape. It also checks that AGMA receives the current
 * consent string, the ID5 settings and every bid request. PrebidMobile's event delegate copies
 * each bid request into bidRequests, and loaded() loads a slot and idles until it reaches Loaded.
 */
package de.solterel.ads

import de.agmammc.agmasdk.android.AgmaSdk
import de.solterel.ads.ad.AdController
import de.solterel.ads.ad.AdState
import de.solterel.ads.ad.GamConfig
import de.solterel.ads.ad.PrebidConfig
import de.solterel.ads.ad.SolterelAdSize
import de.solterel.ads.agma.AgmaConfig
import de.solterel.ads.cmp.ConsentConfig
import de.solterel.ads.cmp.ExternalConsentProvider
import java.util.Collections
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.PrebidMobile
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Prebid header bidding and AGMA measurement. */
@RunWith(RobolectricTestRunner::class)
class PrebidAgmaTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The account, the 1500 ms timeout and geolocation sharing are read back from PrebidMobile
     * after setup.
     */
    private val prebid = PrebidConfig("http://127.0.0.1:9/openrtb2/auction", "acct-1", 1500, shareGeoLocation = true)
    private val bidRequests = Collections.synchronizedList(mutableListOf<JSONObject>())

    private fun loaded(slot: AdController): AdController {
        slot.load()
        idleUntil { slot.state.value == AdState.Loaded }
        return slot
    }

    @Test
    fun eachSlotRunsOneAuctionOfItsFormatOnceVendor965Consents() {
        val sdk = configureSdk(SolterelAdsConfig(GamConfig("1111"), prebid = prebid, loggingEnabled = true))
        PrebidMobile.setEventDelegate { request, _ -> bidRequests += request }
        val ads = sdk.adManager

        // With only vendor 755, the banner still loads, but PrebidMobile stays unconfigured and no
        // bid request is sent.
        sdk.updateConsent(Tc.GOOGLE_ONLY)
        loaded(ads.createBanner(app, "b", SolterelAdSize.Banner, "banner-cfg"))
        assertNull(PrebidMobile.getServerUrl())
        assertEquals(0, bidRequests.size)

        sdk.updateConsent(Tc.GRANTED)
        // Granting vendor 965 configures PrebidMobile only after some delay. settle then lets the
        // remaining setup finish, so the next banner's request is the only one recorded.
        idleUntil { PrebidMobile.getServerUrl() == prebid.serverUrl }
        assertEquals("acct-1", PrebidMobile.getPrebidServerAccountId())
        assertEquals(1500, PrebidMobile.getTimeoutMillis())
        assertEquals(true, PrebidMobile.isShareGeoLocation())
        assertEquals(PrebidMobile.LogLevel.DEBUG, PrebidMobile.getLogLevel())
        settle()

        loaded(ads.createBanner(app, "b", SolterelAdSize.Banner, "banner-cfg"))
        val banner = bidRequests.single()
        assertEquals("banner-cfg", banner.getString("config_id"))
        // The size is the 320x50 of SolterelAdSize.Banner. A banner offers both the BANNER and
        // VIDEO formats.
        assertEquals("""[{"w":320,"h":50}]""", banner.getJSONArray("sizes").toString())
        assertEquals("""["BANNER","VIDEO"]""", banner.getJSONArray("formats").toString())

        loaded(ads.createInterstitial(app, "i", "inter-cfg"))
        // The interstitial's video object carries placement 5. The rewarded slot asks only for
        // video and sends no placement.
        assertEquals(5, bidRequests[1].getJSONObject("video").getInt("placement"))
        loaded(ads.createRewarded(app, "r", "reward-cfg"))
        assertEquals("""["VIDEO"]""", bidRequests[2].getJSONArray("formats").toString())
        assertFalse(bidRequests[2].getJSONObject("video").has("placement"))

        // FLUID has no positive width or height, and the fluid banner adds no bid request, so the
        // count stays at three.
        loaded(ads.createBanner(app, "f", SolterelAdSize.Fluid, "fluid-cfg"))
        assertEquals(3, bidRequests.size)
    }

    @Test
    fun aConfigIdWithoutPrebidConfigGetsAPlainRequest() {
        val sdk = configureSdk()
        sdk.updateConsent(Tc.GRANTED)
        loaded(sdk.adManager.createInterstitial(app, "i", "inter-cfg"))
        assertNull(PrebidMobile.getServerUrl())
    }

    @Test
    fun agmaMeasuresWithTheCurrentConsentAndSeesEveryBidRequest() {
        // The provider already holds GRANTED before configure, so AGMA is configured with that
        // string from the start.
        val consent = ConsentConfig(ExternalConsentProvider().apply { updateConsent(Tc.GRANTED) })
        val sdk = configureSdk(
            SolterelAdsConfig(GamConfig("1111"), consent, prebid, AgmaConfig("agma-code", AgmaConfig.Id5Config(99)), loggingEnabled = true),
        )
        val config = AgmaSdk.getInstance().config
        assertEquals(listOf("agma-code", Tc.GRANTED, true), listOf(config.code, config.consentString, config.enableLogging))
        val id5 = config.id5Config!!
        assertEquals(99, id5.partner)
        assertEquals(listOf("de.solterel.ads.test", "", "Solterel Ads Test"), listOf(id5.appConfig.bundle, id5.appConfig.version, id5.appConfig.name))

        // The test waits for Prebid setup before loading, so the banner's bid request is also
        // handed to AGMA.
        idleUntil { PrebidMobile.getServerUrl() != null }
        settle()
        loaded(sdk.adManager.createBanner(app, "b", SolterelAdSize.Banner, "banner-cfg"))
        assertEquals("banner-cfg", AgmaSdk.getInstance().receivedPrebidRequests.single().getString("config_id"))

        // Later consent changes reach AGMA too. After a reset, its consent string becomes empty
        // rather than staying at the denied string.
        sdk.updateConsent(Tc.NONE)
        idleUntil { AgmaSdk.getInstance().consentString == Tc.NONE }
        sdk.resetConsent()
        idleUntil { AgmaSdk.getInstance().consentString == "" }
    }
}
