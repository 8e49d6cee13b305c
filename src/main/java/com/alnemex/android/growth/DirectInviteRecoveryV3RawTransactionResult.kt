/*
 * Result of a transaction fetch: Verified carries the checked transaction, while Retryable and
 * SecurityTerminal each carry one reason from their own enum.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3RawTransactionResult {
    class Retryable(
        val reason: RetryableReason,
    ) : DirectInviteRecoveryV3RawTransactionResult

    class Verified(
        val transaction: DirectInviteRecoveryV3RawTransaction,
    ) : DirectInviteRecoveryV3RawTransactionResult

    class SecurityTerminal(
        val reason: SecurityReason,
    ) : DirectInviteRecoveryV3RawTransactionResult

    enum class RetryableReason {
        Transport,
        HttpStatus,
        Redirect,
        FinalUrlMismatch,
        ContentType,
        ContentEncoding,
        ResponseTooLarge,
        NotAccepted,
        RequiredFieldUnavailable,
    }

    /**
     * The client returns these for a malformed requested id and for bodies that fail decoding or
     * content checks, while transport, status, header and size problems use RetryableReason.
     */
    enum class SecurityReason {
        InvalidRequestedTransactionId,
        InvalidJson,
        DuplicateJsonKey,
        TransactionIdMismatch,
        InvalidPayloadHex,
    }
}
