package de.solterel.ads.ad

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import de.solterel.ads.SolterelAdsError

/**
 * Wrappers that translate Google Mobile Ads error types into [SolterelAdsError]
 * before they are emitted as [de.solterel.ads.ad.AdEvent.Failed] /
 * [de.solterel.ads.ad.AdState.Failed].
 */

/**
 * Translates a `LoadAdError` (carrying mediation + `ResponseInfo`) into a
 * [SolterelAdsError.AdLoadError]. The ad-unit ID is passed in separately.
 */
internal fun LoadAdError.wrap(adUnitId: String): SolterelAdsError.AdLoadError =
  SolterelAdsError.AdLoadError(
    errorCode = code,
    domain = domain,
    adUnitId = adUnitId,
    gamMessage = message,
    responseId = responseInfo?.responseId,
    mediationAdapterClassName = responseInfo?.mediationAdapterClassName,
    adapterResponses = responseInfo?.adapterResponses.orEmpty().map { r ->
      SolterelAdsError.AdapterResponse(
        adapterClassName = r.adapterClassName,
        adSourceName      = r.adSourceName,
        latencyMillis     = r.latencyMillis,
        errorCode         = r.adError?.code,
        errorMessage      = r.adError?.message,
      )
    },
  )

/**
 * Translates an `AdError` (raised on show / playback) into a
 * [SolterelAdsError.AdShowError].
 */
internal fun AdError.wrap(adUnitId: String): SolterelAdsError.AdShowError =
  SolterelAdsError.AdShowError(
    errorCode = code,
    domain = domain,
    adUnitId = adUnitId,
    gamMessage = message,
  )
