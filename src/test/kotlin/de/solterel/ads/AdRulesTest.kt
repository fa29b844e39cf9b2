/*
 * Checks the rules the ads rest on without loading any ad. These are how GamConfig turns an ad
 * unit name into a full path, how each SolterelAdSize maps to a Mobile Ads AdSize for a context,
 * and how SolterelAdsError builds its message and error name.
 */
package de.solterel.ads

import com.google.android.gms.ads.AdSize
import de.solterel.ads.ad.GamConfig
import de.solterel.ads.ad.SolterelAdSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The ad rules the SDK rests on: ad unit paths, sizes and error names. */
@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    @Test
    fun adUnitPathsCarryTheConfiguredNetworks() {
        // A short name gets the configured network ids, joined by a comma, as a prefix: "slot"
        // becomes "/1111,2222/slot". A full path is accepted only when it starts with exactly
        // those networks, in that order, followed by a non-blank rest.
        val withChild = GamConfig("1111", "2222")
        assertEquals("/1111,2222/slot", withChild.resolveAdUnitPath("slot"))
        assertEquals("/1111/a/b", GamConfig("1111").resolveAdUnitPath("a/b"))
        assertEquals("/1111,2222/x/y", withChild.resolveAdUnitPath("/1111,2222/x/y"))
        for (bad in listOf("/1111/x", "/2222,1111/x", "/1111,2222", "//x", "/1111,2222/ ", " ")) {
            assertThrows(bad, IllegalArgumentException::class.java) { withChild.resolveAdUnitPath(bad) }
        }
        // A parent id that holds a slash, or an empty child id, is rejected as soon as the config
        // is built.
        assertThrows(IllegalArgumentException::class.java) { GamConfig("1111/2222") }
        assertThrows(IllegalArgumentException::class.java) { GamConfig("1111", "") }
    }

    @Test
    fun sdkSizesMapToGamSizes() {
        val context = RuntimeEnvironment.getApplication()
        val metrics = context.resources.displayMetrics
        // Adaptive widths are in dp, so the expected width is the pixel width divided by density,
        // truncated.
        val screenWidthDp = (metrics.widthPixels / metrics.density).toInt()
        assertEquals(AdSize.LEADERBOARD, SolterelAdSize.Leaderboard.toGam(context))
        assertEquals(AdSize(300, 50), SolterelAdSize.Custom(300, 50).toGam(context))
        assertEquals(AdSize.FLUID, SolterelAdSize.Fluid.toGam(context))
        assertEquals(screenWidthDp, SolterelAdSize.Adaptive.toGam(context).width)
        assertEquals(AdSize.getInlineAdaptiveBannerAdSize(screenWidthDp, 100), SolterelAdSize.InlineAdaptive(100).toGam(context))
    }

    @Test
    fun errorMessagesNameTheirParts() {
        // Code 5 is shown as UNKNOWN, and the missing response id as <unavailable>.
        val plain = SolterelAdsError.AdLoadError(5, "d", "u", "Odd.")
        assertEquals("Ad load failed [u]: Odd. (code=5 UNKNOWN, domain=d, responseId=<unavailable>)", plain.message)
        assertEquals("MEDIATION_NO_FILL", SolterelAdsError.AdShowError(9, "d", "u", "m").errorName)
    }
}
