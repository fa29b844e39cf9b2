/*
 * Stand-in for the Google Mobile Ads SDK's error types: plain data holders with public
 * constructors, so a failure can be fed through the SDK's loaders.
 */
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "${javaClass.simpleName}(code=$code, domain=$domain, message=$message)"
}

class LoadAdError(
    code: Int,
    message: String,
    domain: String,
    val responseInfo: ResponseInfo? = null,
) : AdError(code, message, domain)

class AdInspectorError(code: Int, message: String, domain: String) : AdError(code, message, domain)

class ResponseInfo(
    val responseId: String?,
    val mediationAdapterClassName: String?,
    val adapterResponses: List<AdapterResponseInfo> = emptyList(),
) {
    override fun toString(): String =
        "ResponseInfo(responseId=$responseId, adapter=$mediationAdapterClassName, responses=$adapterResponses)"
}

class AdapterResponseInfo(
    val adapterClassName: String,
    val adSourceName: String?,
    val latencyMillis: Long,
    val adError: AdError?,
) {
    override fun toString(): String = "$adapterClassName/$adSourceName/${latencyMillis}ms/$adError"
}
