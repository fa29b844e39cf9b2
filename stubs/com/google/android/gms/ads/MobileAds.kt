/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds entry point (an ad service that can't be had
 * here). It keeps what it is told and answers on the main looper, as the real SDK calls back on the
 * main thread; no ad server is contacted.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @Volatile
    private var initializationStatus: InitializationStatus? = null

    @Volatile
    private var requestConfiguration: RequestConfiguration = RequestConfiguration.Builder().build()

    /** Marks the SDK started; no mediation adapters exist here, so the adapter map is empty. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        val status = InitializationStatus(emptyMap())
        initializationStatus = status
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(status) }
    }

    /** Null until [initialize] was called. */
    @JvmStatic
    fun getInitializationStatus(): InitializationStatus? = initializationStatus

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    @JvmStatic
    fun getRequestConfiguration(): RequestConfiguration = requestConfiguration

    /**
     * There is no inspector screen here: it closes at once, without an error on a test device
     * (test device ids set), else with the error a non-test device gets.
     */
    @JvmStatic
    fun openAdInspector(context: Context, listener: OnAdInspectorClosedListener) {
        val error = if (requestConfiguration.testDeviceIds.isEmpty()) {
            AdInspectorError(0, "Ad Inspector can only be opened on a test device.", ERROR_DOMAIN)
        } else {
            null
        }
        Handler(Looper.getMainLooper()).post { listener.onAdInspectorClosed(error) }
    }

    const val ERROR_DOMAIN = "com.google.android.gms.ads"
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()

        fun setTestDeviceIds(testDeviceIds: List<String>): Builder = apply {
            this.testDeviceIds = testDeviceIds.toList()
        }

        fun build(): RequestConfiguration = RequestConfiguration(testDeviceIds)
    }
}

fun interface OnAdInspectorClosedListener {
    fun onAdInspectorClosed(error: AdInspectorError?)
}
