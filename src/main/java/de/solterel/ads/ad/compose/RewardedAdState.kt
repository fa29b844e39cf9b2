/*
 * Exposes a rewarded controller's state flow and forwards show, with the caller's Activity, to
 * that controller.
 */
package de.solterel.ads.ad.compose

import android.app.Activity
import de.solterel.ads.ad.AdController
import de.solterel.ads.ad.AdState
import kotlinx.coroutines.flow.StateFlow

public class RewardedAdState internal constructor(
    private val controller: AdController,
) {
    public val state: StateFlow<AdState> get() = controller.state

    public fun show(activity: Activity) {
        controller.show(activity)
    }
}
