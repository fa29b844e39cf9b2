/*
 * Holds an optional consent provider and an auto-sync flag, both with defaults, so callers may
 * omit either.
 */
package de.solterel.ads.cmp

/**
 * Configuration for integrating a Consent Management Platform (CMP).
 *
 * @property provider The [ConsentProvider] responsible for showing the consent UI.
 * @property autoSync When `true` (default), consent data is synced automatically.
 */
public data class ConsentConfig
    /**
     * Lets Java callers use the defaults too, by passing no arguments, only the provider, or both.
     */
    @JvmOverloads
    constructor(
        val provider: ConsentProvider? = null,
        val autoSync: Boolean = true,
    )
