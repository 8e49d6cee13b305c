/*
 * Models the outcome of sending a fast message as one of three variants that share the same five
 * transport fields: a remote result that was accepted or deduped, a send queued locally for retry,
 * and a rejection. Each variant's init block enforces which accepted and deduped flags it may
 * hold, so building the wrong variant throws IllegalArgumentException. Callers must therefore
 * check the transport flags before choosing between RemoteDurable.fromTransport and
 * Rejected.fromTransport.
 */
package com.alnemex.android.fast

sealed interface FastSendResult {
    val fastMessageId: String
    val accepted: Boolean
    val deduped: Boolean
    val targetCount: Int
    val deliveryMode: String

    data class RemoteDurable(
        override val fastMessageId: String,
        override val accepted: Boolean,
        override val deduped: Boolean,
        override val targetCount: Int,
        override val deliveryMode: String,
        val localFinalization: FastLocalFinalization,
    ) : FastSendResult {
        init {
            // A deduped repeat with accepted false still passes; both flags false throws.
            require(accepted || deduped)
        }

        companion object {
            fun fromTransport(
                result: FastPushSendResult,
                localFinalization: FastLocalFinalization,
            ): RemoteDurable = RemoteDurable(
                fastMessageId = result.fastMessageId,
                accepted = result.accepted,
                deduped = result.deduped,
                targetCount = result.targetCount,
                deliveryMode = result.deliveryMode,
                localFinalization = localFinalization,
            )
        }
    }

    /**
     * Only fastMessageId and failureClass must be given, and both must be non-blank; the defaults
     * describe a send that reached no target, with targetCount 0.
     */
    data class LocallyQueued(
        override val fastMessageId: String,
        override val accepted: Boolean = false,
        override val deduped: Boolean = false,
        override val targetCount: Int = 0,
        override val deliveryMode: String = "awaiting_stable_retry",
        val failureClass: String,
    ) : FastSendResult {
        init {
            require(fastMessageId.isNotBlank())
            require(!accepted && !deduped)
            require(failureClass.isNotBlank())
        }
    }

    data class Rejected(
        override val fastMessageId: String,
        override val accepted: Boolean,
        override val deduped: Boolean,
        override val targetCount: Int,
        override val deliveryMode: String,
    ) : FastSendResult {
        init {
            // This is the reverse of RemoteDurable's rule, so any transport result falls into
            // exactly one of the two variants.
            require(!accepted && !deduped)
        }

        companion object {
            fun fromTransport(result: FastPushSendResult): Rejected = Rejected(
                fastMessageId = result.fastMessageId,
                accepted = result.accepted,
                deduped = result.deduped,
                targetCount = result.targetCount,
                deliveryMode = result.deliveryMode,
            )
        }
    }

    /**
     * The reason is stored in deliveryMode, since Rejected has no separate field for it.
     */
    companion object {
        /** A rejection before any transport, for a [reason] that a retry cannot cure. */
        @Suppress("FunctionName")
        fun RemoteRejectedTerminal(fastMessageId: String, reason: String): FastSendResult =
            Rejected(fastMessageId, accepted = false, deduped = false, targetCount = 0, deliveryMode = reason)
    }
}
