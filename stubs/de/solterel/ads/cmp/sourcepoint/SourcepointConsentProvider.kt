/*
 * Stand-in for the optional Sourcepoint CMP module (a consent service that can't be had here),
 * loaded by name from ConsentProviderFactory. It keeps the values it was built with; as there is
 * no consent dialog here, gathering and showing the UI answer NotRequired.
 */
package de.solterel.ads.cmp.sourcepoint

import android.app.Activity
import de.solterel.ads.cmp.CmpResult
import de.solterel.ads.cmp.ConsentProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SourcepointConsentProvider(
    val accountId: Int,
    val propertyId: Int,
    val propertyName: String,
    val pmId: String,
) : ConsentProvider {
    private val state = MutableStateFlow<CmpResult>(CmpResult.NotRun)

    override val result: CmpResult get() = state.value

    override fun observeResult(): StateFlow<CmpResult> = state.asStateFlow()

    override suspend fun gatherConsent(activity: Activity): CmpResult = CmpResult.NotRequired.also { state.value = it }

    override suspend fun showConsentUI(activity: Activity): CmpResult = gatherConsent(activity)

    override fun resetConsent() {
        state.value = CmpResult.NotRun
    }
}
