/*
 * Holds consent that is pushed in from outside the SDK, in one MutableStateFlow that starts as
 * NotRun. The result property, gatherConsent and observeResult all read that same flow, and only
 * updateConsent and resetConsent write to it.
 */
package de.solterel.ads.cmp

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ExternalConsentProvider : ConsentProvider {

    private val state =
        MutableStateFlow<CmpResult>(CmpResult.NotRun)

    override suspend fun gatherConsent(activity: Activity): CmpResult {
        // Nothing to gather here - external source pushes consent
        return state.value
    }

    override val result: CmpResult
        get() = state.value

    override fun observeResult(): StateFlow<CmpResult> {
        return state.asStateFlow()
    }

    /**
     * External API: full replacement of consent state
     */
    fun updateConsent(tcString: String) {
        // Overwrites any previous state entirely, so collectors of observeResult see the new
        // Completed value.
        state.value = CmpResult.Completed(tcString)
    }

    override fun resetConsent() {
        state.value = CmpResult.NotRun
    }
}
