/*
 * Outcome of a fast invite wire check: either the validated wire, or the reason it was rejected.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteFastWireValidationResult {
    data class Verified(val value: DirectInviteFastValidatedWire) :
        DirectInviteFastWireValidationResult

    data class Rejected(val reason: DirectInviteFastWireRejection) :
        DirectInviteFastWireValidationResult
}
