/*
 * Stand-in for the AGMA measurement SDK (a measurement service that can't be had here): it keeps
 * its configuration, the latest consent string and the Prebid requests it is handed; nothing is
 * sent anywhere.
 */
package de.agmammc.agmasdk.android

import java.util.Collections
import org.json.JSONObject

class AgmaSdk private constructor(val config: Config) {
    @Volatile
    var consentString: String? = config.consentString
        private set
    private val prebidRequests = Collections.synchronizedList(mutableListOf<JSONObject>())

    /** The Prebid requests received so far, oldest first. */
    val receivedPrebidRequests: List<JSONObject> get() = synchronized(prebidRequests) { prebidRequests.toList() }

    fun setConsentString(consentString: String) {
        this.consentString = consentString
    }

    fun didReceivePrebidRequest(request: JSONObject) {
        prebidRequests += request
    }

    class Config(
        val code: String,
        val consentString: String?,
        val enableLogging: Boolean,
        val id5Config: Id5Config?,
    )

    class Id5Config(val appConfig: AppConfig, val partner: Int, val partnerUserId: String?) {
        class AppConfig(val bundle: String, val version: String, val name: String)
    }

    companion object {
        @Volatile
        private var instance: AgmaSdk? = null

        @JvmStatic
        fun configure(config: Config) {
            instance = AgmaSdk(config)
        }

        @JvmStatic
        fun getInstance(): AgmaSdk = checkNotNull(instance) { "AgmaSdk.configure() has not been called" }
    }
}
