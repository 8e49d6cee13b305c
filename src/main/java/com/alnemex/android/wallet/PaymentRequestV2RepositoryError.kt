/*
 * Reasons a repository rejects a payment request operation.
 */
package com.alnemex.android.wallet

enum class PaymentRequestV2RepositoryError {
    NetworkMismatch,
    RequestNotAdmitted,
    RequestConflict,
}
