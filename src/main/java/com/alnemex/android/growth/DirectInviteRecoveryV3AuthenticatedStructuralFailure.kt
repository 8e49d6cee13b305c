/*
 * Structural reasons carried by a Rejected authenticated candidate as its failure.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3AuthenticatedStructuralFailure {
    CanonicalJsonInvalid,
    DuplicateRecordId,
    WrapperInvalid,
    UnknownAuthenticatedStructure
}
