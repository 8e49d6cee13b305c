/*
 * Releases a claimed semantic dispatch for an owner avatar response, keyed by wallet scope,
 * authenticated peer and request id, returning the transport state's Boolean result.
 */
package com.alnemex.android.profile

internal fun ProfileAvatarV2Coordinator.releaseOwnerResponseSemanticClaimIfPreIo(
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    stablePeer: String,
    request: ProfileAvatarRequestV2,
    semanticClaim: OwnerAvatarResponseSemanticDisposition.Claimed,
): Boolean = transportState.releaseOwnerResponseSemanticDispatch(
    walletScope = binding.walletScope,
    authenticatedPeerAddress = stablePeer,
    requestId = request.requestId,
    claim = semanticClaim,
)
