/*
 * Models three outcomes of fetching a config envelope: no change, new bytes with their etag, or
 * failure carrying a reason.
 */
package com.alnemex.android.growth

sealed interface GrowthRuntimeConfigFetchResult {
    data object NotModified : GrowthRuntimeConfigFetchResult
    data class Modified(
        val envelopeBytes: ByteArray,
        val etag: String,
    ) : GrowthRuntimeConfigFetchResult {
        /**
         * Content-based hashing and equality replace the data class defaults, which would compare
         * the ByteArray by reference.
         */
        override fun hashCode(): Int = 31 * envelopeBytes.contentHashCode() + etag.hashCode()

        override fun equals(other: Any?): Boolean =
            this === other ||
                (other is Modified && envelopeBytes.contentEquals(other.envelopeBytes) && etag == other.etag)
    }

    data class Failed(
        val reason: Reason,
    ) : GrowthRuntimeConfigFetchResult

    enum class Reason {
        InvalidEndpoint,
        Transport,
        UnexpectedStatus,
        InvalidContentType,
        MissingOrInvalidEtag,
        EmptyOrOversizedBody,
    }
}
