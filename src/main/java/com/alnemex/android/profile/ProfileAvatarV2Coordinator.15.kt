package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.wallet.WalletRepository

class ProfileAvatarV2Coordinator(
  private val profileStore: AlneMexProfileStore,
  private var walletRepository: WalletRepository?,
  private val appContext: Context,
  private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
  private fun currentOwnerMaterial(binding: ActiveAvatarBinding): CurrentProfileAvatarV2OwnerMaterial {
    val local = profileStore.loadLocal(binding.walletScope)
    val state = local.avatarStateV2?.verifiedForInbound(binding.presentationOwner)
    // The asset is kept only for an image state whose media binding with the stored asset
    // resolves; other kinds or a mismatched asset leave it null.
    val asset = state
      ?.takeIf { it.kind == ProfileAvatarKindV2.Image }
      ?.let { image ->
        profileStore.localAvatarAsset(binding.walletScope)
          ?.takeIf { ProfileAvatarV2MediaBinding.from(image, it) != null }
      }
    val snapshot = ProfileAvatarV2OwnerMaterialSnapshot.from(state, asset)
    return CurrentProfileAvatarV2OwnerMaterial(
      state = state,
      asset = asset,
      snapshot = snapshot,
      fingerprint = snapshot.fingerprint(),
    )
  }

  // Without a verified local state, signs one from the cached KNS profile and reads the material again.
  private suspend fun preparedCurrentOwnerMaterial(binding: ActiveAvatarBinding): CurrentProfileAvatarV2OwnerMaterial {
    val current = currentOwnerMaterial(binding)
    // A verified state is returned as is, so signing runs only when none exists.
    if (current.state != null) return current
    val sourceProfile = localProfileKnsAvatarV2Source(
      binding.walletScope,
      KnsProfileClient(appContext).cached(binding.walletScope),
    )
    // Signs locally without publishing anything remote.
    ensureSignedLocalProfileAvatarV2(
      profileStore = profileStore,
      walletRepository = walletRepository,
      walletScope = binding.walletScope,
      presentationOwner = binding.presentationOwner,
      profile = profileStore.loadLocal(binding.walletScope),
      updatedAtMillis = nowMillis(),
      canCreateSignedState = true,
      publishRemote = false,
      sourceProfile = sourceProfile,
    )
    // Rereads from the store, so the state can still be null if nothing was signed.
    return currentOwnerMaterial(binding)
  }

}
