package com.alnemex.android.profile

import com.alnemex.android.wallet.WalletRepository

/**
 * The cached KNS profile when it belongs to address and names a canonical https avatar image;
 * else null.
 */
internal fun localProfileKnsAvatarV2Source(address: String, knsProfile: KnsProfileInfo?): KnsProfileInfo? =
    knsProfile?.takeIf {
        normalizedAddress(it.address) == normalizedAddress(address) &&
            !it.primaryDomain.isNullOrBlank() &&
            canonicalKnsAvatarHttpsUrl(it.profileAvatarUrl?.trim()) != null
    }

/**
 * Returns the local profile with a signed avatar state that names its current avatar: an emoji
 * first, else the stored image, else the KNS source, else none. A verified state (the stored one,
 * else previousStateCandidate) that already names that avatar is kept; otherwise the next revision
 * is signed with the stored wallet's key, which must belong to keyAlias. The profile is saved under
 * ownerAddress. Null when no state can be signed. The two flags are taken as the callers give them;
 * the state is re-signed exactly when its avatar changed.
 */
internal fun ensureSignedLocalProfileAvatarV2(
    store: AlneMexProfileStore,
    walletRepository: WalletRepository,
    ownerAddress: String,
    keyAlias: String,
    profile: AlneMexLocalProfileSettings,
    changedAtMs: Long,
    auth: Boolean,
    authenticated: Boolean,
    knsAvatarV2: KnsProfileInfo?,
    previousStateCandidate: AvatarStateV2? = null,
): PreparedLocalProfileAvatarV2? {
    val owner = normalizedAddress(keyAlias)
    if (owner.isEmpty()) return null
    val emoji = profile.avatarEmoji?.trim()?.takeIf { it.isNotEmpty() }
    // An image is stored first, without a state, so that the store hands back its asset.
    val staged = if (emoji == null && profile.avatarImagePath != null) {
        store.saveLocal(ownerAddress, profile.copy(avatarStateV2 = null))
    } else {
        profile
    }
    val hasImage = emoji == null && (profile.avatarImagePath != null || profile.avatarAssetId != null)
    val asset = if (hasImage) store.localAvatarAsset(ownerAddress) else null
    val knsUrl = canonicalKnsAvatarHttpsUrl(knsAvatarV2?.profileAvatarUrl?.trim())
    val material = when {
        emoji != null -> AvatarStateV2(owner, 0L, "", ProfileAvatarKindV2.Emoji, emoji = emoji, updatedAtMillis = changedAtMs)
        asset != null -> AvatarStateV2(
            owner, 0L, "", ProfileAvatarKindV2.Image,
            contentSha256Hex = asset.sha256Hex,
            mimeType = asset.mimeType,
            sizeBytes = asset.sizeBytes,
            width = asset.width,
            height = asset.height,
            updatedAtMillis = changedAtMs,
        )
        knsAvatarV2 != null && knsUrl != null -> AvatarStateV2(
            owner, 0L, "", ProfileAvatarKindV2.Kns,
            knsName = knsAvatarV2.primaryDomain?.trim(),
            knsUrl = knsUrl,
            knsObservedSha256Hex = profile.knsObservedSha256Hex?.takeIf { profile.knsAvatarUrl == knsUrl },
            updatedAtMillis = changedAtMs,
        )
        else -> AvatarStateV2(owner, 0L, "", ProfileAvatarKindV2.None, updatedAtMillis = changedAtMs)
    }
    val current = (profile.avatarStateV2 ?: previousStateCandidate)?.verifiedForInbound(owner)
    // The next revision, normalized as it would be signed; material that does not validate gives null.
    val next = runCatching {
        material.copy(revisionCounter = (current?.revisionCounter ?: -1L) + 1L, revisionId = randomOpaque128BitId()).validated()
    }.getOrNull() ?: return null
    val kept = current?.takeIf {
        it.copy(revisionCounter = next.revisionCounter, revisionId = next.revisionId, updatedAtMillis = next.updatedAtMillis, ownerSignatureHex = null) == next
    }
    val state = kept ?: run {
        val wallet = walletRepository.loadStoredWallet()?.takeIf { normalizedAddress(it.address) == owner } ?: return null
        runCatching { next.signed(wallet.privateKeyHex) }.getOrNull() ?: return null
    }
    val saved = store.saveLocal(ownerAddress, staged.copy(avatarStateV2 = state))
    return PreparedLocalProfileAvatarV2(saved, state, asset)
}
