/*
 * Defines the contract that a consent management platform plugs into. Callers read the current
 * CmpResult or observe it through a StateFlow. Before ads load, they call gatherConsent with an
 * Activity, which may return null or an updated result. Attaching a context and resetting consent
 * default to doing nothing, while showing the consent UI on demand defaults to failing.
 */
package de.solterel.ads.cmp

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for Consent Management Platform (CMP) implementations.
 */
interface ConsentProvider {

    /**
     * The current consent state from the CMP.
     */
    val result: CmpResult

    /**
     * Returns a [StateFlow] of [CmpResult] that emits whenever consent state changes.
     */
    fun observeResult(): StateFlow<CmpResult>

    /**
     * Called by the SDK to let the consent provider inspect the current consent state and,
     * if necessary, perform an update before ads are loaded.
     *
     * Returning an updated [CmpResult] allows the SDK to immediately configure ad requests
     * with the correct TCF string.
     */
    suspend fun gatherConsent(activity: Activity): CmpResult?

    /**
     * Clears any stored consent information.
     * Default: no-op (not all CMPs support this).
     */
    fun resetConsent() {}

    /**
     * Allows the SDK to pass a long-lived [Context] (typically the application context)
     * to the consent provider.
     *
     * Default: no-op.
     */
    fun attachApplicationContext(applicationContext: Context) {}

    /**
     * If the CMP supports showing the consent dialog on demand, it can make that dialog
     * visible here.
     *
     * Default implementation simply throws [UnsupportedOperationException].
     */
    suspend fun showConsentUI(activity: Activity): CmpResult {
        // This default throws instead of returning, so callers must catch
        // UnsupportedOperationException unless they know the provider overrides this method.
        throw UnsupportedOperationException(
            "showConsentUI() is not supported by this ConsentProvider. " +
                "Use a CMP module that supports showing consent UI on demand."
        )
    }
}
