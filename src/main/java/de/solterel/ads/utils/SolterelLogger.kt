/*
 * Wraps android.util.Log so each message carries one tag and is dropped unless the shared
 * isLoggingEnabled flag is on. The flag lives in the companion, so one switch controls every
 * instance.
 *
 * Holds one module-wide logger with the default tag for internal callers.
 */
package de.solterel.ads.utils

import android.util.Log

/**
 * With no argument the tag is DEFAULT_TAG, and JvmOverloads gives Java callers that constructor
 * too.
 */
class SolterelLogger @JvmOverloads constructor(private val tag: String = DEFAULT_TAG) {

    companion object {
        const val DEFAULT_TAG = "solterel-ads"

        // Output is suppressed until the SDK turns logging on
        @Volatile
        var isLoggingEnabled = false
            /**
             * Only code in this module can set it, and Volatile lets every thread see the change.
             */
            internal set
    }

    fun e(message: String, exception: Throwable? = null) {
        if (isLoggingEnabled) {
            Log.e(tag, message, exception)
        }
    }

    fun w(message: String, exception: Throwable? = null) {
        if (isLoggingEnabled) {
            Log.w(tag, message, exception)
        }
    }

    fun d(message: String, exception: Throwable? = null) {
        if (isLoggingEnabled) {
            Log.d(tag, message, exception)
        }
    }

    fun i(message: String, exception: Throwable? = null) {
        if (isLoggingEnabled) {
            Log.i(tag, message, exception)
        }
    }

    fun v(message: String) {
        if (isLoggingEnabled) {
            Log.v(tag, message)
        }
    }
}

internal val logger = SolterelLogger()
