/*
 * Wraps the rewarded-ad load call in one method; GamRewardedController accepts any implementation
 * and defaults to DefaultRewardedLoader.
 */
package de.solterel.ads.ad

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/** Loads a GAM rewarded ad. */
public fun interface RewardedLoader {
  public fun load(
      context: Context,
      adUnitId: String,
      request: AdManagerAdRequest,
      callback: RewardedAdLoadCallback,
  )
}
