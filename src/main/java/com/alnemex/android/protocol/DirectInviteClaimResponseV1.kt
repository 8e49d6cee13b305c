/*
 * Pairs a claim receipt with a status, where each status carries its string form in wireValue.
 */
package com.alnemex.android.protocol

data class DirectInviteClaimResponseV1(
    val receipt: DirectInviteClaimReceiptV1,
    val status: Status,
) {
    enum class Status(val wireValue: String) {
        Claimed("claimed"),
        AlreadyClaimedByYou("already_claimed_by_you"),
    }
}
