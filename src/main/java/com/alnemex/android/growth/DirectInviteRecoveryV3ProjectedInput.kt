/*
 * Holds one input's previous outpoint address projection, initially Missing.
 */
package com.alnemex.android.growth

internal class DirectInviteRecoveryV3ProjectedInput {
    var previousOutpointAddress: DirectInviteRecoveryV3ProjectedField<String> =
        DirectInviteRecoveryV3ProjectedField.Missing
}
