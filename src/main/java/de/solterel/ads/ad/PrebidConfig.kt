/*
 * Holds the Prebid Server settings for header bidding, with defaults for the timeout and
 * geolocation sharing, and a factory for the public test setup.
 */
package de.solterel.ads.ad

/**
 * Configuration for Prebid header bidding.
 *
 * @param serverUrl The Prebid Server URL to use for header bidding.
 * @param accountId The Prebid account ID to use for header bidding.
 * @param timeoutMillis Timeout in milliseconds. Default: [DEFAULT_TIMEOUT_MILLIS] (1000ms).
 * @param shareGeoLocation Whether to share the user's geolocation with Prebid Server.
 *   Default: false.
 */
public data class PrebidConfig @JvmOverloads constructor(
    val serverUrl: String,
    val accountId: String,
    val timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    val shareGeoLocation: Boolean = false,
) {
  /** Static accessors. `@JvmStatic` exposes them as `PrebidConfig.prebidOrgTest()`
   *  to Java callers — without it the call site becomes
   *  `PrebidConfig.Companion.prebidOrgTest()`. */
  public companion object {
    /**
     * The public test auction endpoint, used only by prebidOrgTest.
     */
    public const val PREBID_ORG_TEST_SERVER_URL: String =
        "https://prebid-server-test-j.prebid.org/openrtb2/auction"
    /**
     * The account id that is paired with the test server URL.
     */
    public const val PREBID_ORG_TEST_ACCOUNT_ID: String =
        "PREBID_TEST_ACCOUNT_ID"

    /** Default timeout in milliseconds. */
    public const val DEFAULT_TIMEOUT_MILLIS: Int = 1000

    /**
     * The timeout falls back to 1000 ms and shareGeoLocation to false.
     */
    @JvmStatic
    public fun prebidOrgTest(): PrebidConfig = PrebidConfig(
        serverUrl = PREBID_ORG_TEST_SERVER_URL,
        accountId = PREBID_ORG_TEST_ACCOUNT_ID,
    )
  }
}
