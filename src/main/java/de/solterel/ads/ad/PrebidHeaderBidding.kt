package de.solterel.ads.ad

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import org.prebid.mobile.ResultCode

/**
 * Prebid header-bidding pass run before a GAM ad request, with one hook per ad format.
 */
public interface PrebidHeaderBidding {

  /**
   * Optionally adds bid targeting params to [request] for a banner ad with the
   * given dimensions.
   */
  public suspend fun fetchBannerDemand(
      configId: String,
      width: Int,
      height: Int,
      request: AdManagerAdRequest,
  ): ResultCode?

  /**
   * Optionally adds bid targeting params to [request] for an interstitial ad.
   */
  public suspend fun fetchInterstitialDemand(
      configId: String,
      request: AdManagerAdRequest,
  ): ResultCode?

  /**
   * Optionally adds bid targeting params to [request] for a rewarded ad.
   */
  public suspend fun fetchRewardedDemand(
      configId: String,
      request: AdManagerAdRequest,
  ): ResultCode?
}
