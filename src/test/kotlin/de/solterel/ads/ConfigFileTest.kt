/*
 * Tests configuring the SDK from the app's JSON asset, and the parser behind it. The first test
 * calls configure with arguments on top of the asset. It checks the consent provider, Prebid and
 * agma parts that were built, then gathers consent and checks that Mobile Ads got the argument's
 * test device. The other tests load from a context without app assets, and parse inline JSON to
 * check each block's mapping and defaults. They also check that every bad file raises
 * ConfigFileError with a reason naming the field or problem.
 */
package de.solterel.ads

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import androidx.activity.ComponentActivity
import com.google.android.gms.ads.MobileAds
import de.solterel.ads.cmp.fundingchoices.FundingChoicesConsentProvider
import de.solterel.ads.cmp.sourcepoint.SourcepointConsentProvider
import de.solterel.ads.config.SolterelAdsConfigFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Configure from the app's asset, and the config file's error branches. */
@RunWith(RobolectricTestRunner::class)
class ConfigFileTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each test starts from a reset SDK, because a second configure would be rejected.
     */
    @Before
    fun setUp() = resetSdk()

    @Test
    fun configureReadsTheAssetAndTheArgumentsOverrideIt() {
        // Auto sync is off, so consent is gathered only by the explicit call below.
        SolterelAds.configure(app, loggingEnabled = true, testDeviceIds = listOf("DEVICE-1"), autoSyncConsent = false)
        val sdk = SolterelAds.getInstance()

        val provider = sdk.consentManager.provider as FundingChoicesConsentProvider
        // These values come from the asset, since the arguments set only logging, test devices and
        // auto sync.
        assertEquals(true, provider.tagForUnderAgeOfConsent)
        assertEquals(FundingChoicesConsentProvider.DebugGeography.EEA, provider.debugGeography)
        assertEquals(listOf("HASHED-1"), provider.testDeviceHashedIds)
        assertNotNull(sdk.prebidHeaderBidding)
        assertNotNull(sdk.agmaBridge)

        // The asset's gam block and the arguments' test device reach Mobile Ads once consent comes.
        runBlocking { sdk.gatherConsent(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()) }
        // Mobile Ads is initialised only once consent is granted, so this waits for its status
        // before reading the request configuration.
        idleUntil { MobileAds.getInitializationStatus() != null }
        assertEquals(listOf("DEVICE-1"), MobileAds.getRequestConfiguration().testDeviceIds)
    }

    @Test
    fun aMissingAssetIsAConfigFileError() {
        val noAssets = object : ContextWrapper(app) {
            // The system resources carry no app assets, so opening the config file fails.
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        }
        val error = assertThrows(SolterelAdsError.ConfigFileError::class.java) { SolterelAdsConfigFile.load(noAssets) }
        assertEquals("solterel-ads.json", error.path)
        assertTrue(error.reason, error.reason.startsWith("could not read asset"))
    }

    @Test
    fun parseMapsEveryBlockAndDefaults() {
        val config = SolterelAdsConfigFile.parse(
            """{ "gam": { "parent_id": "1", "child_id": " " },
                 "consent": { "type": "sourcepoint", "account_id": 7, "property_id": 8, "property_name": "app", "pm_id": "pm" },
                 "prebid": { "server_url": "http://127.0.0.1:9/a", "account_id": "acct" },
                 "agma": { "code": "c", "id5": { "partner_id": 5, "app_name": "" } } }""",
        )
        // A blank child_id is read as absent.
        assertNull(config.gam.childId)
        val sourcepoint = config.consent.provider as SourcepointConsentProvider
        assertEquals(listOf(7, 8), listOf(sourcepoint.accountId, sourcepoint.propertyId))
        assertEquals(listOf("app", "pm"), listOf(sourcepoint.propertyName, sourcepoint.pmId))
        // Fields left out of the prebid block take their defaults: a 1000 ms timeout and no
        // sharing of geo location.
        assertEquals(1000, config.prebid!!.timeoutMillis)
        assertEquals(false, config.prebid!!.shareGeoLocation)
        // An empty app_name also becomes null.
        assertNull(config.agma!!.id5!!.appName)

        // The "external" type builds no consent provider.
        val external = SolterelAdsConfigFile.parse("""{ "gam": { "parent_id": "1" }, "consent": { "type": "external" } }""")
        assertNull(external.consent.provider)
        val fundingChoices = SolterelAdsConfigFile.parse("""{ "gam": { "parent_id": "1" }, "consent": { "type": "funding_choices" } }""")
            .consent.provider as FundingChoicesConsentProvider
        // A funding_choices block with no other fields gets a disabled debug geography and no test
        // devices.
        assertEquals(FundingChoicesConsentProvider.DebugGeography.DISABLED, fundingChoices.debugGeography)
        assertEquals(emptyList<String>(), fundingChoices.testDeviceHashedIds)
    }

    @Test
    fun everyBadFileIsAConfigFileErrorNamingTheReason() {
        // Returns the reason of the ConfigFileError that parse must throw for the given JSON.
        fun reason(json: String) =
            assertThrows(SolterelAdsError.ConfigFileError::class.java) { SolterelAdsConfigFile.parse(json) }.reason

        assertEquals("missing required field(s): \"parent_id\"", reason("""{ "gam": { "child_id": "2" } }"""))
        // Truncated JSON is reported as invalid.
        assertTrue(reason("""{ "gam": """).startsWith("invalid JSON"))
        assertTrue(reason("""{ "gam": { "parent_id": "1" }, "consent": { "type": "other" } }""").startsWith("unknown \"consent.type\" \"other\""))
        assertEquals(
            "missing required field \"consent.pm_id\"",
            reason("""{ "gam": { "parent_id": "1" }, "consent": { "type": "sourcepoint", "account_id": 1, "property_id": 2, "property_name": "n" } }"""),
        )
        // A blank required string counts as missing.
        assertEquals(
            "missing required field \"consent.property_name\"",
            reason("""{ "gam": { "parent_id": "1" }, "consent": { "type": "sourcepoint", "account_id": 1, "property_id": 2, "property_name": " ", "pm_id": "p" } }"""),
        )
        // An unknown enumerated value is rejected, with a reason that lists the accepted values.
        assertTrue(
            reason("""{ "gam": { "parent_id": "1" }, "consent": { "type": "funding_choices", "debug_geography": "mars" } }""")
                .startsWith("\"consent.debug_geography\" must be one of"),
        )
    }
}
