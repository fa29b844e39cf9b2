/*
 * Keeps a per-install identifier in step with user consent: a random UUID hashed with SHA-256 is
 * stored once consent is granted and removed when consent is withdrawn. The constructor starts a
 * background collector on the consent state flow. getPpid and resetPpid read the current consent
 * snapshot inside the same lock the collector holds, so generating and clearing never interleave
 * and no PPID is stored after a revocation has been read.
 */
package de.solterel.ads.ppid

import android.content.Context
import de.solterel.ads.cmp.ConsentManager
import de.solterel.ads.cmp.hasConsent
import de.solterel.ads.threading.CoroutineManager
import de.solterel.ads.utils.logger
import java.security.MessageDigest
import java.util.UUID

public class PpidManager(
    context: Context,
    private val consentManager: ConsentManager,
    coroutineManager: CoroutineManager,
    // Defaults to a SharedPreferences-backed storage
    private val storage: PpidStorage = PpidStorage(
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    )
) {
    /**
     * Guards every read-then-write on storage, so a collector transition and a getPpid call cannot
     * both see no PPID and each generate a different value.
     */
    private val lock = Any()

    init {
        if (storage.ppid != null) {
            logger.d("PPID restored from storage")
        } else {
            logger.d("PPID not in storage — will generate when consent is granted")
        }
        observeConsentChanges(coroutineManager)
    }

    private fun observeConsentChanges(coroutineManager: CoroutineManager) {
        coroutineManager.launchIOSafe {
            // Starts false, so a first emission that already has consent counts as a grant and
            // creates a PPID if none is stored, while a first emission without consent clears
            // nothing.
            var previousGranted = false
            consentManager.consentState.collect { state ->
                val granted = state.hasConsent
                synchronized(lock) {
                    if (!previousGranted && granted) {
                        // Consent granted: generate PPID only if not already stored
                        if (storage.ppid == null) {
                            generateAndStore()
                        }
                    } else if (previousGranted && !granted) {
                        // Consent revoked: delete PPID immediately
                        storage.clear()
                        logger.d("PPID cleared — consent revoked")
                    }
                }
                // Updated outside the lock because it is local to this collector; repeated
                // emissions with the same consent value trigger no work.
                previousGranted = granted
            }
        }
    }

    /**
     * Returns the persisted PPID hash, or null if consent has not been granted.
     * If consent is granted but no PPID exists yet, generates and persists one atomically.
     */
    public fun getPpid(): String? {
        return synchronized(lock) {
            // Without consent this returns null but leaves any stored value in place; only the
            // collector or resetPpid removes it.
            if (!consentManager.getConsentState().hasConsent) return null
            storage.ppid ?: generateAndStore()
        }
    }

    /**
     * Reset: deletes the stored PPID and immediately generates a new one if consent is granted.
     * If consent is not granted, only the deletion occurs.
     */
    public fun resetPpid() {
        synchronized(lock) {
            storage.clear()
            if (consentManager.getConsentState().hasConsent) generateAndStore()
        }
        logger.d("PPID reset")
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    /**
     * Generates a new random UUID, hashes it once with SHA-256,
     * stores the hash, and returns it. Must be called while holding [lock].
     */
    private fun generateAndStore(): String {
        val rawUuid = UUID.randomUUID().toString()
        val hashed = sha256(rawUuid)
        storage.setPpid(hashed)
        logger.d("PPID generated and stored")
        return hashed
    }

    public companion object {
        private const val PREFS_NAME = "solterel_ads"

        internal fun sha256(input: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so the result is always 64 characters
            // long.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
