/*
 * Three-way result of checking a claim receipt: verified, retry later, or rejected outright.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteFastReceiptVerificationResult {
    data object Verified : DirectInviteFastReceiptVerificationResult
    data object Retryable : DirectInviteFastReceiptVerificationResult
    data object Rejected : DirectInviteFastReceiptVerificationResult
}
