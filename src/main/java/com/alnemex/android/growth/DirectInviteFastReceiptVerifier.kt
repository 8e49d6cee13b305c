/*
 * Single-method suspending contract that checks a claim receipt against an invite slug.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteClaimReceiptV1

internal fun interface DirectInviteFastReceiptVerifier {
    suspend fun verify(
        slug: String,
        receipt: DirectInviteClaimReceiptV1,
    ): DirectInviteFastReceiptVerificationResult
}
