/*
 * Three outcomes of a product confirmation: verified, worth retrying, or a terminal security
 * failure.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteProductConfirmationResult {
    data object Verified : DirectInviteProductConfirmationResult
    data object Retryable : DirectInviteProductConfirmationResult
    data object SecurityTerminal : DirectInviteProductConfirmationResult
}
