/*
 * Result of an envelope fetch: either unchanged with a validator, or new bytes with a validator.
 */
package com.alnemex.android.wallet

sealed interface GuardedMainnetEnvelopeFetchResult {
    data class NotModified(val validator: String) : GuardedMainnetEnvelopeFetchResult

    class Modified(envelope: ByteArray, val validator: String) : GuardedMainnetEnvelopeFetchResult {
        /**
         * Copies on the way in and out, so callers cannot change the stored bytes.
         */
        private val storedEnvelope = envelope.copyOf()
        val envelope: ByteArray
            get() = storedEnvelope.copyOf()
    }
}
