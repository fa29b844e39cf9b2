/*
 * Stand-in for the Prebid Mobile SDK's settings and start-up (an ad service that can't be had
 * here): it keeps the settings it is given and answers the start on the main looper. No Prebid
 * Server is contacted.
 */
package org.prebid.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

object PrebidMobile {
    enum class LogLevel { NONE, DEBUG }

    @Volatile private var logLevel = LogLevel.NONE
    @Volatile private var accountId = ""
    @Volatile private var timeoutMillis = 2000
    @Volatile private var shareGeoLocation = false
    @Volatile private var serverUrl: String? = null
    @Volatile internal var eventDelegate: PrebidEventDelegate? = null

    @JvmStatic fun setLogLevel(level: LogLevel) { logLevel = level }
    @JvmStatic fun getLogLevel(): LogLevel = logLevel
    @JvmStatic fun setPrebidServerAccountId(id: String) { accountId = id }
    @JvmStatic fun getPrebidServerAccountId(): String = accountId
    @JvmStatic fun setTimeoutMillis(millis: Int) { timeoutMillis = millis }
    @JvmStatic fun getTimeoutMillis(): Int = timeoutMillis
    @JvmStatic fun setShareGeoLocation(share: Boolean) { shareGeoLocation = share }
    @JvmStatic fun isShareGeoLocation(): Boolean = shareGeoLocation
    @JvmStatic fun getServerUrl(): String? = serverUrl
    @JvmStatic fun setEventDelegate(delegate: PrebidEventDelegate?) { eventDelegate = delegate }

    /** Keeps the server URL and reports success on the main looper; nothing is sent. */
    @JvmStatic
    fun initializeSdk(context: Context, serverUrl: String, listener: SdkInitializationListener) {
        this.serverUrl = serverUrl
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus.SUCCEEDED) }
    }
}

enum class InitializationStatus { SUCCEEDED }

fun interface SdkInitializationListener {
    fun onInitializationComplete(status: InitializationStatus)
}

/** Sees every bid request the SDK builds, and its response (none here). */
fun interface PrebidEventDelegate {
    fun onAdRequest(request: JSONObject?, response: JSONObject?)
}

fun interface OnCompleteListener {
    fun onComplete(resultCode: ResultCode)
}

enum class ResultCode { NO_BIDS, INVALID_CONTEXT }
