/*
 * Holds one module-wide logger with the default tag for internal callers.
 */
@file:JvmName("SolterelLoggerKt")

package de.solterel.ads.utils

internal val logger = SolterelLogger()
