/*
 * Possible management states of one sent direct invite.
 */
package com.alnemex.android.growth

enum class DirectInviteSenderManagementStatus {
    Active,
    Revoking,
    Revoked,
    Claimed,
    Expired,
    Recovery,
    Security,
}
