/*
 * Lists receipt verification states, each paired with the lowercase snake_case string used on the
 * wire.
 */
package com.alnemex.android.growth

internal enum class DirectInviteRecoveryV3ReceiptStatus(
    override val wireValue: String,
) : DirectInviteRecoveryV3WireEnum {
    NotStarted("not_started"),
    ClaimResponseAuthenticated("claim_response_authenticated"),
    Pending("pending"),
    Valid("valid"),
    Retryable("retryable"),
    Invalid("invalid"),
    ;

    companion object {
        /**
         * Passes all entries and a label naming this type to the package-level fromWire helper.
         */
        fun fromWire(value: String): DirectInviteRecoveryV3ReceiptStatus =
            com.alnemex.android.growth.fromWire(entries, value, "receipt status")
    }
}
