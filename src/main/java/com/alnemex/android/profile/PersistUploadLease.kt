/*
 * Saves the validated media reference as the upload lease for the binding's wallet scope and the
 * state's revision, the keys that lease lookups use.
 */
package com.alnemex.android.profile

private suspend fun ProfileAvatarV2Coordinator.persistUploadLease(
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    state: AvatarStateV2,
    validated: ValidatedProfileAvatarV2MediaReference,
) {
    transportState.saveUploadLease(
        walletScope = binding.walletScope,
        revisionId = state.revisionId,
        reference = validated,
    )
}
