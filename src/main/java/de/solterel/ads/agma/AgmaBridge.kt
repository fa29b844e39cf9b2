/*
 * Sets up AGMA once, entirely inside the constructor. It first builds an optional ID5 setup from
 * the host app's package data, then configures the SDK with the consent string current at that
 * moment. It then hooks Prebid requests and later consent changes into the SDK.
 */
package de.solterel.ads.agma

import android.content.Context
import de.agmammc.agmasdk.android.AgmaSdk
import de.solterel.ads.cmp.ConsentManager
import de.solterel.ads.cmp.tcString
import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.logger
import org.prebid.mobile.PrebidEventDelegate
import org.prebid.mobile.PrebidMobile

/**
 * Configures the AGMA SDK and wires it into the Prebid mobile flow:
 *
 * - Calls [AgmaSdk.configure] with the AGMA measurement code, the current IAB TCF string and
 *   (optionally) a built [AgmaSdk.Id5Config] derived from the host app.
 * - Registers a [PrebidEventDelegate] that forwards every outgoing Prebid ad request to
 *   [AgmaSdk.didReceivePrebidRequest].
 * - Observes [ConsentManager] and pushes TCF string updates to [AgmaSdk.setConsentString].
 */
internal class AgmaBridge(
    context: Context,
    config: AgmaConfig,
    consentManager: ConsentManager,
    coroutineManager: CoroutineManager,
    loggingEnabled: Boolean = false,
) {

    /**
     * Requests that Prebid reports as null are dropped, and the delegate's second argument is
     * ignored.
     */
    private val eventDelegate = PrebidEventDelegate { request, _ ->
        if (request != null) {
            AgmaSdk.getInstance().didReceivePrebidRequest(request)
        }
    }

    init {
        // With no id5 in the config, id5Config stays null and the SDK is configured without ID5.
        val id5Config = config.id5?.let { id5 -> buildId5Config(context.applicationContext, id5) }
        val agmaConfig = AgmaSdk.Config(
            code = config.code,
            consentString = consentManager.consentState.value.tcString,
            enableLogging = loggingEnabled,
            id5Config = id5Config,
        )
        AgmaSdk.configure(agmaConfig)
        logger.d(
            if (id5Config != null) "AGMA configured (code=${config.code}, ID5 partner=${id5Config.partner})"
            else "AGMA configured (code=${config.code})"
        )
        // The delegate is registered only after configure, so any forwarded request reaches an
        // already configured SDK.
        PrebidMobile.setEventDelegate(eventDelegate)
        coroutineManager.launchIOSafe {
            // Keeps the SDK's consent string in step after construction; a missing TCF string is
            // sent as an empty string.
            consentManager.consentState.collect { state ->
                AgmaSdk.getInstance().setConsentString(state.tcString ?: "")
            }
        }
    }

    private fun buildId5Config(
        context: Context,
        id5: AgmaConfig.Id5Config,
    ): AgmaSdk.Id5Config {
        val pm = context.packageManager
        // If the package lookup throws, packageInfo is null and the version sent to ID5 becomes an
        // empty string.
        val packageInfo = runCatching { pm.getPackageInfo(context.packageName, 0) }.getOrNull()
        // The name comes from the config first, then the app label, then the package name. For
        // example, with no appName and a label lookup that throws, the package name is used.
        val appName = id5.appName
            ?: runCatching { pm.getApplicationLabel(context.applicationInfo).toString() }
                .getOrNull()
            ?: context.packageName
        return AgmaSdk.Id5Config(
            appConfig = AgmaSdk.Id5Config.AppConfig(
                bundle = context.packageName,
                version = packageInfo?.versionName ?: "",
                name = appName,
            ),
            partner = id5.partnerId,
            null,
        )
    }
}
