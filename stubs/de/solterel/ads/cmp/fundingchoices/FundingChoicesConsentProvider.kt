/*
 * Stand-in for the optional Funding Choices CMP module (a consent service that can't be had
 * here), loaded by name from ConsentProviderFactory. It keeps the values it was built with; as
 * there is no consent dialog here, gathering and showing the UI answer NotRequired.
 */
package de.solterel.ads.cmp.fundingchoices

import android.app.Activity
import de.solterel.ads.cmp.CmpResult
import de.solterel.ads.cmp.ConsentProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FundingChoicesConsentProvider(
    val tagForUnderAgeOfConsent: Boolean,
    val debugGeography: Int,
    val testDeviceHashedIds: List<String>,
) : ConsentProvider {
    /** The debug geographies, read by name as public static int fields. */
    object DebugGeography {
        const val DISABLED = 0
        const val EEA = 1
        const val NOT_EEA = 2
    }

    private val state = MutableStateFlow<CmpResult>(CmpResult.NotRun)

    override val result: CmpResult get() = state.value

    override fun observeResult(): StateFlow<CmpResult> = state.asStateFlow()

    override suspend fun gatherConsent(activity: Activity): CmpResult = CmpResult.NotRequired.also { state.value = it }

    override suspend fun showConsentUI(activity: Activity): CmpResult = gatherConsent(activity)

    override fun resetConsent() {
        state.value = CmpResult.NotRun
    }
}
