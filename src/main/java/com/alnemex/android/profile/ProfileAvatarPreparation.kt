/*
 * Prepares the state for an avatar broadcast. It loads the wallet's outbound profile binding and
 * checks it against the given wallet. It builds an avatar source from the cached KNS entry, then
 * runs ensureSignedLocalProfileAvatarV2 inside a named mutate block. It returns the binding, the
 * prepared result and the timestamp together.
 */
package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.chat.ProcessOwnedSendAuthority
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import java.util.Locale

internal suspend fun ProcessOwnedSendAuthority.prepareProfileAvatarBroadcast(
    repository: WalletRepository,
    wallet: WalletSummary,
    appContext: Context,
    profileStore: AlneMexProfileStore,
    profile: AlneMexLocalProfileSettings,
): ProfileAvatarBroadcastPreparation {
    val binding = repository.walletV2ProfileOutboundBinding()
        ?: throw IllegalStateException("Wallet fehlt.")
    // The binding's address is compared as stored, so it only matches if it is already trimmed and
    // lowercase; for example, " Ab " matches "ab".
    val legacyOwnerAddress = binding.localProfileOwnerAddress
    // The outbound binding must belong to the wallet this broadcast was started for.
    if (wallet.address.trim().lowercase(Locale.US) != legacyOwnerAddress) {
        throw IllegalStateException("Wallet state conflict.")
    }
    // One timestamp is taken before the mutation and returned, so the prepared state and the
    // caller agree on it.
    val targetUpdatedAt = System.currentTimeMillis()
    val knsClient = KnsProfileClient(appContext)
    val cachedKns = knsClient.cached(legacyOwnerAddress)
    val knsSource = localProfileKnsAvatarV2Source(legacyOwnerAddress, cachedKns)
    // If the mutate block yields null, no partial preparation is returned.
    val prepared = mutate("profile_avatar_broadcast_prepare_state") {
        ensureSignedLocalProfileAvatarV2(
            profileStore,
            repository,
            legacyOwnerAddress,
            legacyOwnerAddress,
            profile,
            targetUpdatedAt,
            false,
            true,
            knsSource,
        )
    } ?: throw IllegalStateException("Profilbild-Zustand konnte nicht sicher vorbereitet werden.")
    return ProfileAvatarBroadcastPreparation(
        binding,
        prepared,
        targetUpdatedAt,
    )
}
