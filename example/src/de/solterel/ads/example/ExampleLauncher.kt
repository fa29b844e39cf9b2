package de.solterel.ads.example

import android.os.Looper
import androidx.startup.InitializationProvider
import com.iabtcf.encoder.TCStringEncoder
import de.solterel.ads.SolterelAds
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example app under Robolectric, the Android host here, doing what the device and the
 * user would: `mvn -Pexample test [-DtcString=...]`. Not a test: it prints what the app's
 * listeners, events and the SDK's log show.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        ShadowLog.stream = sdkLogLines()
        // Android creates the manifest's providers at app start, which starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java)

        println("== ExampleActivity")
        val first = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val tcString = System.getProperty("tcString").orEmpty().ifBlank { defaultTcString() }
        // The app's CMP callback hands its TC string over.
        SolterelAds.getInstance().updateConsent(tcString)
        runMainLooper(Duration.ofSeconds(2))

        println("== ComposeExampleActivity")
        first.pause()
        val compose = Robolectric.buildActivity(ComposeExampleActivity::class.java).setup()
        first.stop()
        runMainLooper(Duration.ofSeconds(2))

        println("== App in the background")
        compose.pause().stop()
        runMainLooper(Duration.ofSeconds(2))
        println("== App in the foreground")
        compose.start().resume()
        runMainLooper(Duration.ofSeconds(1))
    }

    /** Runs the main looper while the SDK's background work goes on. */
    private fun runMainLooper(time: Duration) {
        repeat((time.toMillis() / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** A TC string granting vendors 755 (Google) and 965 (Prebid), as a CMP would hand it over. */
    private fun defaultTcString(): String {
        val now = Instant.now()
        return TCStringEncoder.newBuilder()
            .version(2).created(now).lastUpdated(now)
            .cmpId(300).cmpVersion(1).consentScreen(1).consentLanguage("EN")
            .vendorListVersion(100).tcfPolicyVersion(4)
            .addPurposesConsent(1).addVendorConsent(755).addVendorConsent(965)
            .encode()
    }

    /** Standard output, passing on the SDK's log lines only. */
    private fun sdkLogLines(): PrintStream = PrintStream(object : OutputStream() {
        private val line = ByteArrayOutputStream()

        override fun write(b: Int) {
            if (b != '\n'.code) {
                line.write(b)
                return
            }
            val text = line.toString(Charsets.UTF_8)
            if (text.contains("/solterel-ads: ")) println(text)
            line.reset()
        }
    }, true)
}
