/*
 * Checks that the PPID exists only while consent is granted and is a 64-character lowercase hex
 * string kept in preferences. It also checks that the PPID outlives the SDK instance, changes on
 * reset or after a denial, and travels on ad requests.
 */
package de.solterel.ads

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdView
import de.solterel.ads.ad.SolterelAdSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The PPID. */
@RunWith(RobolectricTestRunner::class)
class PpidTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the preference file directly, so persistence is checked apart from the SDK's getter.
     */
    private val storedPpid get() =
        app.getSharedPreferences("solterel_ads", Context.MODE_PRIVATE).getString("solterel_ads_ppid", null)

    @Test
    fun ppidFollowsConsentAndSurvivesANewInstance() {
        var sdk = configureSdk()
        assertNull(sdk.getPpid())

        sdk.updateConsent(Tc.GRANTED)
        val ppid = sdk.getPpid()!!
        assertTrue(ppid, ppid.matches(Regex("[0-9a-f]{64}")))
        assertEquals(ppid, sdk.getPpid())
        assertEquals(ppid, storedPpid)

        // configureSdk drops the singleton, so this new instance can only find the earlier id in
        // storage.
        sdk = configureSdk()
        sdk.updateConsent(Tc.GRANTED)
        assertEquals(ppid, sdk.getPpid())

        sdk.resetPpid()
        val renewed = sdk.getPpid()!!
        assertNotEquals(ppid, renewed)

        sdk.updateConsent(Tc.NONE)
        // Removing the stored id after a denial is awaited rather than asserted at once. The next
        // grant then creates an id different from renewed.
        idleUntil { storedPpid == null }
        assertNull(sdk.getPpid())
        sdk.updateConsent(Tc.GRANTED)
        assertNotEquals(renewed, sdk.getPpid())
    }

    @Test
    fun adRequestsCarryThePpid() {
        val sdk = configureSdk()
        sdk.updateConsent(Tc.GRANTED)
        val banner = sdk.adManager.createBanner(app, "slot", SolterelAdSize.Banner)
        banner.load()
        // The banner's view is an AdManagerAdView, whose loadedRequest is set by loadAd before the
        // load result is posted.
        idleUntil { (banner.view as AdManagerAdView).loadedRequest != null }
        assertEquals(sdk.getPpid(), (banner.view as AdManagerAdView).loadedRequest!!.publisherProvidedId)
    }
}
