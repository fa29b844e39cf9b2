/*
 * Exercises SolterelBannerAdView both inflated from XML and built in code. Before each test the
 * SDK is configured with networks "1111" and "2222". A shared listener appends "loaded" and
 * "impression" to calls, so progress is checked through that list. The tests cover waiting for
 * consent, the ad unit path and size taken from XML, and teardown of the inner AdManagerAdView
 * when the view leaves its parent. They also cover inflation errors, and which setter calls
 * rebuild the inner ad view.
 */
package de.solterel.ads

import android.view.InflateException
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import de.solterel.ads.ad.AdListener
import de.solterel.ads.ad.GamConfig
import de.solterel.ads.ad.SolterelAdSize
import de.solterel.ads.ad.SolterelBannerAdView
import de.solterel.ads.test.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The banner view, from an XML layout and in code. */
@RunWith(RobolectricTestRunner::class)
class BannerViewTest {
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java)
    private val calls = mutableListOf<String>()
    private val listener = object : AdListener {
        override fun onAdLoaded() { calls += "loaded" }
        override fun onAdImpression() { calls += "impression" }
    }

    @Before
    fun setUp() {
        configureSdk(SolterelAdsConfig(GamConfig("1111", "2222")))
    }

    /**
     * The banner hosts its AdManagerAdView as its first child; this reads it back for the
     * assertions.
     */
    private val SolterelBannerAdView.adView get() = getChildAt(0) as AdManagerAdView

    @Test
    fun xmlBannerWaitsForConsentLoadsAndIsTornDownOnDetach() {
        val activity = activityController.setup().get()
        activity.setContentView(R.layout.banner_layout)
        val banner = activity.findViewById<SolterelBannerAdView>(R.id.banner)!!
        banner.setListener(listener)
        settle()
        // Without consent nothing loads, so the listener has seen no call.
        assertEquals(emptyList<String>(), calls)

        SolterelAds.getInstance().updateConsent(Tc.GRANTED)
        idleUntil { calls == listOf("loaded", "impression") }
        val adView = banner.adView
        assertEquals("/1111,2222/home", adView.adUnitId)
        // The XML ad unit "home" is resolved against the configured networks, and the layout's
        // size attributes give 320×60.
        assertEquals(AdSize(320, 60), adView.adSize)

        (banner.parent as ViewGroup).removeView(banner)
        assertTrue(adView.isDestroyed)
        assertEquals(0, banner.childCount)
    }

    @Test
    fun badXmlOrMissingSettingsFail() {
        val activity = activityController.setup().get()
        val error = assertThrows(InflateException::class.java) {
            LayoutInflater.from(activity).inflate(R.layout.banner_custom_without_size, null)
        }
        // The inflater wraps the cause, so the whole cause chain is searched for the message about
        // the -1 width.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { "got -1×50" in (it.message ?: "") })

        val withoutUnit = SolterelBannerAdView(activity).apply { setAdSize(SolterelAdSize.Banner) }
        // A banner with a size but no ad unit id fails once it is attached.
        assertThrows(IllegalStateException::class.java) { activity.setContentView(withoutUnit) }
    }

    @Test
    fun codeBannerReloadsOnlyOnNewValues() {
        SolterelAds.getInstance().updateConsent(Tc.GRANTED)
        val activity = activityController.setup().get()
        val banner = SolterelBannerAdView(activity).apply {
            setAdUnitId("home")
            setAdSize(SolterelAdSize.Banner)
            setListener(listener)
        }
        activity.setContentView(banner)
        idleUntil { calls.size == 2 }
        val first = banner.adView

        // Setting equal values again keeps the same inner view. Only a changed value destroys it
        // and loads a new one, adding two more calls.
        banner.setAdUnitId("home")
        banner.setAdSize(SolterelAdSize.Banner)
        assertSame(first, banner.adView)

        banner.setAdSize(SolterelAdSize.MediumRectangle)
        assertTrue(first.isDestroyed)
        idleUntil { calls.size == 4 }
        assertEquals(AdSize.MEDIUM_RECTANGLE, banner.adView.adSize)
        assertFalse(banner.adView.isDestroyed)

        // A full path with the configured networks is taken as it is; a path naming other networks
        // is rejected.
        banner.setAdUnitId("/1111,2222/sports")
        idleUntil { calls.size == 6 }
        assertEquals("/1111,2222/sports", banner.adView.adUnitId)
        assertThrows(IllegalArgumentException::class.java) { banner.setAdUnitId("/9999/sports") }
    }
}
