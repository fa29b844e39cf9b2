/*
 * Stand-in for the Prebid Mobile SDK's ad units (an ad service that can't be had here). A fetch
 * builds the bid request the unit would send, hands it to the event delegate and, as no Prebid
 * Server answers here, reports NO_BIDS on the main looper, leaving the ad request untouched.
 */
package org.prebid.mobile

import android.os.Handler
import android.os.Looper
import java.util.EnumSet
import org.json.JSONArray
import org.json.JSONObject
import org.prebid.mobile.api.data.AdUnitFormat

abstract class AdUnit internal constructor(
    val configId: String,
    private val formats: Set<AdUnitFormat>,
) {
    private var videoParameters: VideoParameters? = null

    var isDestroyed = false
        private set

    protected open val sizes: List<Pair<Int, Int>> get() = emptyList()

    fun setVideoParameters(parameters: VideoParameters?) {
        videoParameters = parameters
    }

    fun fetchDemand(request: Any, listener: OnCompleteListener) {
        // The request built here is a flat object with this stub's own keys (account, config,
        // formats, sizes, timeout and optional video), unlike the real Prebid Mobile SDK, which
        // sends an OpenRTB request to Prebid Server.
        val bidRequest = JSONObject()
            .put("account_id", PrebidMobile.getPrebidServerAccountId())
            .put("config_id", configId)
            .put("formats", JSONArray(formats.map { it.name }))
            .put("sizes", JSONArray(sizes.map { (w, h) -> JSONObject().put("w", w).put("h", h) }))
            .put("tmax", PrebidMobile.getTimeoutMillis())
        videoParameters?.let { bidRequest.put("video", it.toJson()) }
        PrebidMobile.eventDelegate?.onAdRequest(bidRequest, null)
        Handler(Looper.getMainLooper()).post { listener.onComplete(ResultCode.NO_BIDS) }
    }

    fun destroy() {
        isDestroyed = true
    }
}

class BannerAdUnit(configId: String, width: Int, height: Int, formats: EnumSet<AdUnitFormat>) :
    AdUnit(configId, formats) {
    override val sizes = listOf(width to height)
}

class InterstitialAdUnit(configId: String, formats: EnumSet<AdUnitFormat>) : AdUnit(configId, formats)

class RewardedVideoAdUnit(configId: String) : AdUnit(configId, EnumSet.of(AdUnitFormat.VIDEO))

class VideoParameters(private val mimes: List<String>) {
    private var protocols: List<Signals.Protocols> = emptyList()
    private var playbackMethods: List<Signals.PlaybackMethod> = emptyList()
    private var placement: Signals.Placement? = null
    private var plcmt: Signals.Plcmt? = null

    fun setProtocols(protocols: List<Signals.Protocols>) { this.protocols = protocols }
    fun setPlaybackMethod(methods: List<Signals.PlaybackMethod>) { playbackMethods = methods }
    fun setPlacement(placement: Signals.Placement) { this.placement = placement }
    fun setPlcmt(plcmt: Signals.Plcmt) { this.plcmt = plcmt }

    internal fun toJson(): JSONObject = JSONObject()
        .put("mimes", JSONArray(mimes))
        .put("protocols", JSONArray(protocols.map { it.value }))
        .put("playbackmethod", JSONArray(playbackMethods.map { it.value }))
        .apply {
            placement?.let { put("placement", it.value) }
            plcmt?.let { put("plcmt", it.value) }
        }
}

/** OpenRTB video signals, with their OpenRTB values. */
object Signals {
    enum class Protocols(val value: Int) { VAST_2_0(2) }
    enum class PlaybackMethod(val value: Int) { AutoPlaySoundOff(2) }
    enum class Placement(val value: Int) { Interstitial(5) }
    enum class Plcmt(val value: Int) { Interstitial(3) }
}
