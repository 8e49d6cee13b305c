/*
 * Six remote observation states a sender record can be mapped to.
 */
package com.alnemex.android.growth

internal enum class DirectInviteSenderRemoteObservation {
    Active,
    Revoked,
    Claimed,
    Expired,
    Recovery,
    Security,
}
