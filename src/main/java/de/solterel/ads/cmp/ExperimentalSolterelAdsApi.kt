package de.solterel.ads.cmp

/**
 * Marks SDK API that may change without notice; callers opt in to use it.
 */
@RequiresOptIn(message = "This Solterel Ads API is experimental and may change without notice.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
public annotation class ExperimentalSolterelAdsApi
