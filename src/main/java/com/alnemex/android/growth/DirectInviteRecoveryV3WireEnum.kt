/*
 * Contract for values that have a fixed string form on the wire.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3WireEnum {
    val wireValue: String
}
