/*
 * Screen to show, plus the nonce and destination the caller passes back next call.
 */
package com.alnemex.android.growth

data class GrowthGeneralInviteRequestResolution(
    val destination: GrowthGeneralInviteDestination,
    val lastHandledRequestNonce: Int?,
    val lastHandledDestination: GrowthGeneralInviteDestination?,
)
