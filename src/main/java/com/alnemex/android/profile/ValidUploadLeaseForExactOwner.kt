/*
 * Looks up the upload lease saved for the binding's wallet scope and the state's revision, and
 * returns its canonical payload only if it is valid at nowMillis.
 */
package com.alnemex.android.profile

private suspend fun ProfileAvatarV2Coordinator.validUploadLeaseForExactOwner(
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    state: AvatarStateV2,
    nowMillis: Long,
    mediaBinding: ProfileAvatarV2MediaBinding,
): AvatarMediaReferenceResult.Available? {
    val cached = transportState.validUploadLease(
        walletScope = binding.walletScope,
        revisionId = state.revisionId,
        nowMillis = nowMillis,
    ) ?: return null
    // A cached lease that does not validate against mediaBinding returns null, just like a missing
    // lease.
    val validated = validateProfileAvatarV2MediaReference(
        payload = cached,
        expected = mediaBinding,
        nowMillis = nowMillis,
    ) ?: return null
    return AvatarMediaReferenceResult.Available(validated.canonicalPayload)
}
