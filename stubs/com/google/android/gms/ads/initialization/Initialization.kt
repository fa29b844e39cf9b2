/*
 * Stand-in for the Google Mobile Ads SDK's initialization status and listener.
 */
package com.google.android.gms.ads.initialization

class InitializationStatus(val adapterStatusMap: Map<String, String>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
