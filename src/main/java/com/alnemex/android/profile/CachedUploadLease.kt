/*
 * Returns the saved upload lease for this wallet scope and revision as a canonical payload, or
 * null when no lease is valid at currentNow.
 */
package com.alnemex.android.profile

private suspend fun ProfileAvatarV2Coordinator.cachedUploadLease(
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    state: AvatarStateV2,
    currentNow: Long,
    mediaBinding: ProfileAvatarV2MediaBinding,
): AvatarMediaReferenceResult.Available? {
    val cached = transportState.validUploadLease(
        walletScope = binding.walletScope,
        revisionId = state.revisionId,
        nowMillis = currentNow,
    ) ?: return null
    // A stored lease that fails validation against mediaBinding also gives null.
    val validated = validateProfileAvatarV2MediaReference(
        payload = cached,
        expected = mediaBinding,
        nowMillis = currentNow,
    ) ?: return null
    return AvatarMediaReferenceResult.Available(validated.canonicalPayload)
}
