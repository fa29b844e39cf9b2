/*
 * Reads and writes one string under KEY_PPID. Writes and removals go through apply, so they take
 * effect in memory at once and reach disk in the background.
 */
package de.solterel.ads.ppid

import android.content.SharedPreferences

/**
 * Thin persistence wrapper for the PPID hash.
 *
 * Reads/writes a single SharedPreferences key.
 */
public class PpidStorage(private val prefs: SharedPreferences) {

    public val ppid: String?
        get() = prefs.getString(KEY_PPID, null)

    public fun setPpid(ppid: String) {
        prefs.edit().putString(KEY_PPID, ppid).apply()
    }

    public fun clear(): Unit = prefs.edit().remove(KEY_PPID).apply()

    public companion object {
        public const val KEY_PPID: String = "solterel_ads_ppid"
    }
}
