package de.solterel.ads.cmp

/**
 * Result of a CMP consent flow.
 */
public sealed class CmpResult {
    /**
     * The CMP has not been run yet.
     */
    public data object NotRun : CmpResult()

    /**
     * The CMP flow completed and produced a consent string.
     *
     * @property tcString The IAB TCF consent string, or null if it was not available.
     */
    public data class Completed(
        val tcString: String?,
    ) : CmpResult()

    /**
     * Consent is not required.
     */
    public data object NotRequired : CmpResult()
}
