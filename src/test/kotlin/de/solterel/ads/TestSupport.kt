package de.solterel.ads

import android.os.Looper
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.iabtcf.encoder.TCStringEncoder
import de.solterel.ads.ad.GamConfig
import java.time.Instant
import kotlinx.coroutines.launch
import org.prebid.mobile.PrebidMobile
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** TC strings built with the IAB encoder. */
object Tc {
    val GRANTED: String = encode(755, 965)
    val GOOGLE_ONLY: String = encode(755)
    val NONE: String = encode()

    fun encode(vararg vendors: Int): String {
        val now = Instant.parse("2026-12-01T00:00:00Z")
        val builder = TCStringEncoder.newBuilder()
            .version(2).created(now).lastUpdated(now)
            .cmpId(300).cmpVersion(1).consentScreen(1).consentLanguage("EN")
            .vendorListVersion(100).tcfPolicyVersion(4)
            .addPurposesConsent(1)
        vendors.forEach { builder.addVendorConsent(it) }
        return builder.encode()
    }
}

/** Runs the main looper, letting the SDK's background work go on, until [condition] holds. */
fun idleUntil(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMillis ms" }
        Thread.sleep(5)
    }
}

/** Lets background work settle, then runs what it posted to the main looper. */
fun settle(millis: Long = 200) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The SDK and the Mobile Ads stand-in are process-wide singletons; Robolectric keeps classes
 * between tests, so each test starts from none.
 */
fun resetSdk() {
    val field = SolterelAds::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as SolterelAds?)?.coroutineManager?.cleanup()
    field.set(null, null)
    MobileAds::class.java.getDeclaredField("initializationStatus").apply { isAccessible = true }.set(MobileAds, null)
    MobileAds.setRequestConfiguration(RequestConfiguration.Builder().build())
    PrebidMobile::class.java.getDeclaredField("serverUrl").apply { isAccessible = true }.set(PrebidMobile, null)
    PrebidMobile.setEventDelegate(null)
}

/** A fresh SDK built from [config], as an app configures it at start. */
fun configureSdk(config: SolterelAdsConfig = SolterelAdsConfig(GamConfig("1111"))): SolterelAds {
    resetSdk()
    SolterelAds.configure(RuntimeEnvironment.getApplication(), config)
    return SolterelAds.getInstance()
}

/** Everything [this] flow emits from now on, collected on the emitting thread. */
fun <T> kotlinx.coroutines.flow.Flow<T>.record(): List<T> {
    val seen = java.util.Collections.synchronizedList(mutableListOf<T>())
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined).launch { collect { seen += it } }
    return seen
}
