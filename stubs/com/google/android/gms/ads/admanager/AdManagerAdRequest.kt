/*
 * Stand-in for Google Ad Manager's ad request: it carries the publisher-provided id.
 */
package com.google.android.gms.ads.admanager

class AdManagerAdRequest private constructor(val publisherProvidedId: String?) {
    class Builder {
        private var publisherProvidedId: String? = null

        fun setPublisherProvidedId(publisherProvidedId: String): Builder = apply {
            this.publisherProvidedId = publisherProvidedId
        }

        fun build(): AdManagerAdRequest = AdManagerAdRequest(publisherProvidedId)
    }
}
