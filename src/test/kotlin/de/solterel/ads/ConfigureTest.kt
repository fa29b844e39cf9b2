/*
 * Tests configure when it is given a SolterelAdsConfig built in code. The SDK can be configured
 * only once: getInstance fails before configure, and a second configure fails and leaves the first
 * instance in place. Prebid header bidding and the agma bridge exist only when their configs are
 * passed. Log lines under the "solterel-ads" tag appear only with logging on, and then include
 * lines from the parts built during configure.
 */
package de.solterel.ads

import android.util.Log
import de.solterel.ads.ad.GamConfig
import de.solterel.ads.ad.PrebidConfig
import de.solterel.ads.agma.AgmaConfig
import de.solterel.ads.cmp.ConsentConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Configure in code. */
@RunWith(RobolectricTestRunner::class)
class ConfigureTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetSdk()
        // The captured log is cleared so that one test's lines do not count in the next.
        ShadowLog.clear()
    }

    @Test
    fun configureBuildsTheSdkOnceWithItsOptionalParts() {
        assertThrows(IllegalStateException::class.java) { SolterelAds.getInstance() }

        SolterelAds.configure(
            app,
            SolterelAdsConfig(
                gam = GamConfig("1111"),
                consent = ConsentConfig(),
                prebid = PrebidConfig("http://127.0.0.1:9/auction", "acct"),
                agma = AgmaConfig("code"),
                loggingEnabled = true,
            ),
        )
        val sdk = SolterelAds.getInstance()
        assertNotNull(sdk.prebidHeaderBidding)
        assertNotNull(sdk.agmaBridge)
        val logs = ShadowLog.getLogsForTag("solterel-ads")
        assertTrue(logs.any { it.type == Log.INFO && "configured" in it.msg })
        // Lines from the components built during configure are on too.
        assertTrue(logs.any { "PPID not in storage" in it.msg })

        assertThrows(IllegalStateException::class.java) { SolterelAds.configure(app, SolterelAdsConfig(GamConfig("1111"))) }
        assertSame(sdk, SolterelAds.getInstance())
    }

    @Test
    fun optionalPartsAndLogsStayOffWithoutTheirConfig() {
        SolterelAds.configure(app, SolterelAdsConfig(GamConfig("1111")))
        val sdk = SolterelAds.getInstance()
        assertNull(sdk.prebidHeaderBidding)
        assertNull(sdk.agmaBridge)
        // With logging left at its default, configure writes nothing under the tag.
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("solterel-ads"))
    }
}
