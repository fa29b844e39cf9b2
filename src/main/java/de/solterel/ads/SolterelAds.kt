/*
 * Builds and owns the SDK's object graph: one shared CoroutineManager and one ConsentManager are
 * handed to the PPID, Prebid, ad and AGMA components, and the optional components exist only when
 * their config section is non-null. Properties initialize in declaration order, so each component
 * receives dependencies already built above it. Either configure overload creates the
 * companion-held singleton once under a lock; the file-based overload first merges its runtime
 * arguments into the loaded config. Public methods mostly forward to the consent and PPID
 * managers, and openAdInspector turns a GAM callback into a suspend call.
 */
package de.solterel.ads

import android.app.Activity
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdInspectorError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnAdInspectorClosedListener
import de.solterel.ads.ad.AdManager
import de.solterel.ads.ad.DefaultPrebidHeaderBidding
import de.solterel.ads.ad.PrebidHeaderBidding
import de.solterel.ads.agma.AgmaBridge
import de.solterel.ads.cmp.ConsentManager
import de.solterel.ads.cmp.ConsentState
import de.solterel.ads.config.SolterelAdsConfigFile
import de.solterel.ads.ppid.PpidManager
import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.SolterelLogger
import de.solterel.ads.utils.logger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Main facade for the Solterel Ads SDK.
 *
 * This is the primary entry point: call [configure] once at application startup, then access
 * [getInstance] anywhere to retrieve the singleton, or use the convenience methods below.
 *
 * Lifecycle participation is automatic: an observer attached to
 * [androidx.lifecycle.ProcessLifecycleOwner] pauses all managed ads when the app moves to the
 * background and resumes them when it returns to the foreground.
 */
class SolterelAds(
    context: Context,
    config: SolterelAdsConfig,
) {
    // Logging is switched first, so the components built below can already log.
    init {
        SolterelLogger.isLoggingEnabled = config.loggingEnabled
    }

    /**
     * A single CoroutineManager is created here and passed to every manager below, so all of them
     * run on the same coroutine infrastructure.
     */
    internal val coroutineManager = CoroutineManager()
    internal val consentManager = ConsentManager(config.consent, coroutineManager, context)
    /**
     * PpidManager must be declared after consentManager because Kotlin runs property initializers
     * top to bottom, and a later declaration would hand it an uninitialized reference.
     */
    internal val ppidManager = PpidManager(context, consentManager, coroutineManager)

    /**
     * When config.prebid is null this stays null, and adManager is built without header bidding.
     */
    internal val prebidHeaderBidding: PrebidHeaderBidding? = config.prebid?.let {
        DefaultPrebidHeaderBidding(
            context = context.applicationContext,
            config = it,
            consentManager = consentManager,
            coroutineManager = coroutineManager,
        )
    }

    /**
     * Declared after prebidHeaderBidding and ppidManager so both are initialized when passed in.
     */
    internal val adManager = AdManager(
        context = context.applicationContext,
        config = config.gam,
        consentManager = consentManager,
        ppidManager = ppidManager,
        coroutineManager = coroutineManager,
        prebidHeaderBidding = prebidHeaderBidding,
    )

    /**
     * AGMA gets the logging flag directly from the config instead of reading it from SolterelLogger.
     */
    internal val agmaBridge: AgmaBridge? = config.agma?.let {
        AgmaBridge(
            context = context.applicationContext,
            config = it,
            consentManager = consentManager,
            coroutineManager = coroutineManager,
            loggingEnabled = config.loggingEnabled,
        )
    }

    /**
     * onStart and onStop fire for the whole process, not per activity, so ads pause only when no
     * activity of the app is visible.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            adManager.resumeAll()
        }

        override fun onStop(owner: LifecycleOwner) {
            adManager.pauseAll()
        }
    }

    // Lifecycle hookup must never abort SDK initialization — without a ProcessLifecycle the SDK
    // still has to work.
    @Suppress("TooGenericExceptionCaught")
    private val processLifecycle: Lifecycle? = try {
        // Any Throwable from obtaining the process lifecycle leaves this null, and init then skips
        // attaching the observer.
        ProcessLifecycleOwner.get().lifecycle
    } catch (t: Throwable) {
        null
    }

    /**
     * This block runs after every property initializer above, so lifecycleObserver and adManager
     * exist before the observer is attached.
     */
    init {
        processLifecycle?.let {
            try {
                // If the process is already started, the lifecycle library replays onStart to a
                // new observer, so resumeAll can run immediately during construction.
                it.addObserver(lifecycleObserver)
            } catch (t: Throwable) {
                logger.w("Could not attach ProcessLifecycle observer", t)
            }
        }

        logger.i("SolterelAds configured (logging=${config.loggingEnabled})")
    }

    // region Consent convenience facades

    /** Observable consent state. */
    fun getConsentStateFlow(): StateFlow<ConsentState> = consentManager.consentState

    /** Snapshot of the current consent state. */
    fun getConsentState(): ConsentState = consentManager.getConsentState()

    /** Gather consent. See [ConsentManager.gatherConsent]. */
    suspend fun gatherConsent(activity: Activity): ConsentState =
        consentManager.gatherConsent(activity)

    /** Show the consent UI. See [ConsentManager.showConsentUI]. */
    suspend fun showConsentUI(activity: Activity): ConsentState =
        consentManager.showConsentUI(activity)

    /** Reset consent state. See [ConsentManager.resetConsent]. */
    fun resetConsent() = consentManager.resetConsent()

    /** Push a TC string received out-of-band. See [ConsentManager.updateConsent]. */
    fun updateConsent(tcString: String) = consentManager.updateConsent(tcString)

    // endregion

    // region PPID convenience facades

    /** Current cached PPID. See [PpidManager.getPpid]. */
    fun getPpid(): String? = ppidManager.getPpid()

    /** Reset the cached PPID. See [PpidManager.resetPpid]. */
    fun resetPpid() = ppidManager.resetPpid()

    // endregion

    // region Ad Inspector

    /**
     * Open the GAM Ad Inspector.
     *
     * Called from an [Activity] context. Completes when the inspector is dismissed; fails (with a
     * [SolterelAdsError.AdInspectorError]) if the inspector ends with a GAM error.
     */
    suspend fun openAdInspector(activity: Activity): Unit = suspendCancellableCoroutine<Unit> { cont ->
        MobileAds.openAdInspector(activity, object : OnAdInspectorClosedListener {
            // GAM reports dismissal through this one callback, so a null error resumes normally
            // and a non-null error becomes an exception for the suspended caller.
            override fun onAdInspectorClosed(error: AdInspectorError?) {
                if (error != null) {
                    // Only code, domain and message are carried over into the SDK's own error
                    // type.
                    val wrapped = SolterelAdsError.AdInspectorError(error.code, error.domain, error.message)
                    logger.w(wrapped.message ?: wrapped.toString())
                    cont.resumeWithException(wrapped)
                } else {
                    cont.resume(Unit)
                }
            }
        })
    }

    // endregion

    companion object {
        /**
         * Volatile lets getInstance read without locking and still see the instance assigned
         * inside the synchronized configure.
         */
        @Volatile
        private var instance: SolterelAds? = null

        /**
         * Configure the SDK.
         *
         * Must be called exactly once, before any other SDK call. Any feature whose integrator
         * passes `null` for its config remains disabled and its manager is `null`.
         *
         * @throws IllegalStateException if already configured.
         */
        @JvmStatic
        fun configure(
            context: Context,
            config: SolterelAdsConfig,
        ) = synchronized(this) {
            // Checked under the lock so that of two concurrent configure calls exactly one
            // succeeds and the other throws IllegalStateException.
            check(instance == null) {
                "SolterelAds.configure() has already been called. The SDK can only be configured once."
            }
            // If the constructor throws, instance stays null, so configure can be called again.
            instance = SolterelAds(context, config)
        }

        /** Return the configured SDK instance. @throws IllegalStateException if not yet configured. */
        @JvmStatic
        fun getInstance(): SolterelAds = checkNotNull(instance) {
            "SolterelAds not configured. Call configure() first."
        }

        /**
         * Configure the SDK from the bundled configuration file.
         *
         * The runtime arguments here override the file's values where both would apply. Call
         * exactly once, before any other SDK call.
         *
         * @param context the [Context] used to read the bundled configuration.
         * @param loggingEnabled whether SDK logging is enabled.
         * @param testDeviceIds GAM test-device IDs (overrides the file's value).
         * @param autoSyncConsent whether consent auto-syncs (overrides the file's value).
         *
         * @throws IllegalStateException if already configured.
         */
        @JvmStatic
        @JvmOverloads
        fun configure(
            context: Context,
            loggingEnabled: Boolean = false,
            testDeviceIds: List<String> = emptyList(),
            autoSyncConsent: Boolean = true,
        ) {
            // The file is read before the synchronized overload is reached, so a repeated call
            // still loads it before failing the once-only check.
            val fromFile = SolterelAdsConfigFile.load(context)
            // The arguments replace the file's values unconditionally, defaults included: with
            // testDeviceIds omitted, a file listing two test devices ends up with an empty list.
            val merged = fromFile.copy(
                gam = fromFile.gam.copy(testDeviceIds = testDeviceIds),
                consent = fromFile.consent.copy(autoSync = autoSyncConsent),
                loggingEnabled = loggingEnabled,
            )
            // Delegates to the config-object overload, so the same lock and once-only check apply.
            configure(context, merged)
        }
    }
}
