/*
 * Builds the profile to save from edited settings and stores it along one of two paths. An emoji
 * avatar gets an image path, and both branches clear avatarUrl; the display name and a timestamp
 * are applied after that. Unless the avatar changed and broadcasting is enabled, the profile is
 * saved locally. Otherwise a wallet is required, and the signed avatar helper produces the
 * returned profile.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.State
import com.alnemex.android.profile.AvatarStateV2
import com.alnemex.android.profile.AlneMexLocalProfileSettings
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.profile.KnsProfileInfo
import com.alnemex.android.profile.ensureSignedLocalProfileAvatarV2
import com.alnemex.android.profile.localProfileKnsAvatarV2Source
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

internal fun saveProfileSettings(
    profile: AlneMexLocalProfileSettings,
    normalizedName: String,
    avatarChanged: Boolean,
    profileAvatarBroadcastEnabled: Boolean,
    wallet: WalletSummary?,
    profileStore: AlneMexProfileStore,
    walletRepository: WalletRepository,
    previousStateCandidate: AvatarStateV2?,
    address: String,
    knsProfile: State<KnsProfileInfo?>
): AlneMexLocalProfileSettings {
    // An emoji that is blank or only whitespace counts as none, so the profile takes the branch
    // that leaves avatarImagePath as it is.
    val emoji = profile.avatarEmoji?.trim()?.takeIf { it.isNotEmpty() }
    val preparedProfile = when {
        emoji != null -> {
            // Reuse the existing avatar image path when present, otherwise render the emoji
            // into a fresh image file and use that path.
            val existingPath = profile.avatarImagePath?.trim()?.takeIf { it.isNotEmpty() }
            val resolvedPath = existingPath ?: profileStore.saveAvatarImageFromEmoji(address, emoji)
            profile.copy(avatarImagePath = resolvedPath, avatarUrl = null)
        }
        else -> profile.copy(avatarUrl = null)
    }
    // Clamped to at least 1 so updatedAtMillis is never zero or negative. The same value is also the
    // signed changedAtMs.
    val updatedAt = System.currentTimeMillis().coerceAtLeast(1L)
    val updated = preparedProfile.copy(
        displayName = normalizedName,
        updatedAtMillis = updatedAt
    )
    // If either flag is false, signing is skipped: the profile is saved locally and whatever
    // saveLocal returns is the result.
    if (!avatarChanged || !profileAvatarBroadcastEnabled) {
        return profileStore.saveLocal(address, updated)
    }
    // Broadcasting a changed avatar needs the wallet, and its address serves as both owner and key
    // alias.
    val summary = wallet ?: throw IllegalArgumentException("Wallet fehlt.")
    val v2 = ensureSignedLocalProfileAvatarV2(
        store = profileStore,
        walletRepository = walletRepository,
        ownerAddress = summary.address,
        keyAlias = summary.address,
        profile = updated,
        changedAtMs = updatedAt,
        auth = false,
        authenticated = false,
        knsAvatarV2 = localProfileKnsAvatarV2Source(
            address = summary.address,
            knsProfile = knsProfile.value
        ),
        previousStateCandidate = previousStateCandidate
    )
    // A null result from the helper becomes an IllegalStateException instead of a returned
    // profile.
    return v2?.profile
        ?: throw IllegalStateException("Profilbild-Zustand konnte nicht sicher vorbereitet werden.")
}
