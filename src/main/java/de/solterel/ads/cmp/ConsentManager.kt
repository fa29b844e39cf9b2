/*
 * Wraps a consent provider and turns its CmpResult values into ConsentState for callers. The
 * constructor uses the configured provider or falls back to ExternalConsentProvider, seeds a
 * StateFlow from the provider's current result, and starts a background collector that keeps that
 * flow in step with the provider. It can also register a one-shot lifecycle callback that gathers
 * consent on the first resumed activity. The other public methods delegate to the provider, and
 * updateConsent works only with the external fallback.
 *
 * Maps provider results to consent states: not run gives Unknown, not required gives Granted
 * without a TC string, and completed depends on vendor 755 consent.
 */
package de.solterel.ads.cmp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.logger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Manages GDPR/TCF consent gathering for the SDK.
 *
 * Responsibilities:
 * - Hold the [ConsentProvider] (the one from [ConsentConfig], or an
 *   [`ExternalConsentProvider`] when none is configured).
 * - Maintain the observable [consentState].
 * - Provide [gatherConsent] to run the CMP flow.
 * - Provide [updateConsent] to set a raw TC string when using `ExternalConsentProvider`.
 * - Provide [resetConsent] to erase all stored consent data.
 */
@OptIn(ExperimentalSolterelAdsApi::class)
public class ConsentManager internal constructor(
    config: ConsentConfig,
    private val coroutineManager: CoroutineManager,
    context: Context? = null,
) {
    /**
     * Fixed for the lifetime of the manager; every public method and the collector use this same
     * instance, so the type checks in updateConsent and auto-sync depend on its concrete class.
     */
    internal val provider: ConsentProvider =
        config.provider ?: ExternalConsentProvider()

    /**
     * Seeded synchronously so consentState holds a real value before the collector launched in
     * init delivers its first emission.
     */
    private val state = MutableStateFlow(provider.result.toConsentState())

    /**
     * A [StateFlow] that emits the current [ConsentState], updated whenever the
     * provider's consent result changes.
     */
    public val consentState: StateFlow<ConsentState>
        get() = state.asStateFlow()

    /**
     * The application context is attached before observation and auto-sync start, so the provider
     * already has it when either runs.
     */
    init {
        if (context != null) {
            provider.attachApplicationContext(context.applicationContext)
        }
        startConsentObservation()
        startAutoSyncIfEligible(config, context)
    }

    private fun startConsentObservation() {
        coroutineManager.launchIOSafe {
            var previous: ConsentState? = null
            // Every emission overwrites state, and StateFlow ignores equal values, so subscribers
            // see only changes; previous limits logging to one line per distinct state.
            provider.observeResult().collect { raw: CmpResult ->
                val translated = raw.toConsentState()
                state.value = translated
                if (translated != previous) {
                    logger.d("Consent state: ${describe(translated)}")
                    previous = translated
                }
            }
        }
    }

    private fun startAutoSyncIfEligible(
        config: ConsentConfig,
        context: Context?,
    ) {
        // Auto-sync needs the flag on, a configured non-external provider and a context; if any is
        // missing nothing is registered and consent is gathered only when gatherConsent is called.
        if (!config.autoSync || provider is ExternalConsentProvider || context == null) {
            return
        }
        val app = context.applicationContext as? Application
        if (app != null) {
            startAutoSync(app)
        } else {
            // Logs the concrete class name of the application context that failed the cast, or
            // "null".
            val actual = context.applicationContext?.javaClass?.name ?: "null"
            logger.w(
                "Auto-sync disabled: context.applicationContext is not an Application " +
                    "instance ($actual)."
            )
        }
    }

    // Gathers consent once, on the first resumed activity.
    private fun startAutoSync(app: Application) {
        val callback = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Unregistering before launching makes this fire once: later resumes, even of
                // other activities, never trigger another gathering.
                app.unregisterActivityLifecycleCallbacks(this)
                coroutineManager.launchIOSafe {
                    // Failures are caught and logged rather than thrown, because nothing awaits
                    // this coroutine; the resumed activity is handed to the provider for its UI.
                    runCatching { gatherConsent(activity) }
                        .onFailure { logger.e("Auto-sync consent gathering failed", it) }
                }
            }

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(
                activity: Activity,
                bundle: Bundle,
            ) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        }
        app.registerActivityLifecycleCallbacks(callback)
    }

    /**
     * Runs the provider's CMP flow. Suspends until the consent gathering process completes.
     *
     * @param activity The [Activity] required by the CMP SDK to show its consent UI.
     * @return The [ConsentState] after the gathering process completes.
     */
    public suspend fun gatherConsent(activity: Activity): ConsentState {
        // Suspends for the whole provider flow and translates the returned result directly (a null
        // result means no update, so the provider's current one); consentState changes only when
        // the collector sees the provider's emission.
        return (provider.gatherConsent(activity) ?: provider.result).toConsentState()
    }

    /**
     * Shows the provider's consent UI and returns the resulting [ConsentState].
     */
    public suspend fun showConsentUI(activity: Activity): ConsentState {
        return provider.showConsentUI(activity).toConsentState()
    }

    /**
     * Erases the consent data stored by the provider.
     */
    public fun resetConsent() {
        provider.resetConsent()
    }

    /**
     * Returns the currently available ad consent as a [ConsentState], read synchronously
     * from the provider.
     *
     * For reactive observation, subscribe to [consentState] instead.
     */
    public fun getConsentState(): ConsentState {
        // Reads the provider directly, so the result may be ahead of consentState until the
        // collector processes the matching emission.
        return provider.result.toConsentState()
    }

    /**
     * Awaits a consent state suitable for ad loading.
     *
     * [ConsentState.Granted] is emitted when consent is not required or when the TC string
     * expresses Google Ads consent (vendor 755). This method suspends until the first
     * [ConsentState.Granted] is emitted.
     */
    public suspend fun awaitConsent(): ConsentState.Granted {
        // Returns at once if the current value is already Granted; otherwise suspends with no
        // timeout while the state stays Unknown or Denied. The cast cannot fail because the
        // predicate checked the type.
        return consentState.first { it is ConsentState.Granted } as ConsentState.Granted
    }

    /**
     * Log-only summary, e.g. "Denied [v755=false, v965=true]", or "Granted [no TC string]" when
     * consent was not required.
     */
    private fun describe(state: ConsentState): String {
        val name = state::class.simpleName ?: "Unknown"
        val tc = state.tcString
        if (tc == null) return "$name [no TC string]"
        val gAds = VendorConsent.hasGoogleAdsConsent(tc)
        val prebid = VendorConsent.hasPrebidConsent(tc)
        return "$name [v755=$gAds, v965=$prebid]"
    }

    /**
     * Sets a raw IAB TCF TC string as the active consent value.
     *
     * Use this method when integrating an external CMP SDK, calling it whenever the
     * consent state changes.
     *
     * Delegates to `ExternalConsentProvider.updateConsent`. Requires an `ExternalConsentProvider`
     * to be active (which is the default when no [ConsentConfig.provider] is configured).
     *
     * @param tcString The raw IAB TCF TC string from the external CMP.
     */
    public fun updateConsent(tcString: String) {
        // Checks run in this order: a non-external provider throws IllegalStateException, then
        // blank or undecodable strings throw IllegalArgumentException, so nothing reaches the
        // provider unless all pass.
        val external = (provider as? ExternalConsentProvider) ?: error(
            "updateConsent() is only available when using an external CMP. " +
            "A ConsentProvider was configured — use showConsentUI() instead."
        )
        require(tcString.isNotBlank()) {
            "TC string must not be blank — call resetConsent() to clear consent."
        }
        require(VendorConsent.isDecodable(tcString)) {
            "TC string is malformed and could not be parsed as IAB TCF v2.0."
        }
        external.updateConsent(tcString)
    }
}

/**
 * Translates a [CmpResult] into the corresponding [ConsentState].
 */
internal fun CmpResult.toConsentState(): ConsentState = when (this) {
    is CmpResult.NotRun -> ConsentState.Unknown
    is CmpResult.NotRequired -> ConsentState.Granted(tcString = null)
    is CmpResult.Completed -> if (tcString != null && VendorConsent.hasGoogleAdsConsent(tcString)) {
        // Reached only with a non-null tcString that passes the vendor 755 check.
        ConsentState.Granted(tcString)
    } else {
        // Covers both absent TC (tcString = null) and TC strings that don't express
        // Google Ads (vendor 755) consent.
        ConsentState.Denied(tcString)
    }
}
