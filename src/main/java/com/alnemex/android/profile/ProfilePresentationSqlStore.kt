package com.alnemex.android.profile

import com.alnemex.android.db.KnsProfileCacheEntity
import com.alnemex.android.db.KnsProfileDomainEntity
import com.alnemex.android.db.ProfilePresentationEntity
import java.util.Locale

/**
 * Local and remote rows for the same wallet and owner are told apart only by this
 * presentationScope value.
 */
const val localProfilePresentationScope = "local"
const val remoteProfilePresentationScope = "remote"

/**
 * Local rows never store a file reference. A null presentedOwnerAddress falls back to
 * ownerAddress.
 */
fun AlneMexLocalProfileSettings.toSqlEntity(walletScope: String, ownerAddress: String): ProfilePresentationEntity =
    profilePresentationEntity(
        walletScope = walletScope,
        ownerAddress = ownerAddress,
        presentationScope = localProfilePresentationScope,
        displayName = displayName,
        emoji = avatarEmoji,
        fileReferenceJson = null,
        localImagePath = avatarImagePath,
        updatedAtMillis = updatedAtMillis,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress ?: ownerAddress,
        avatarState = avatarStateV2,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

/**
 * Remote rows always store a null displayName. Unlike local rows, presentedOwnerAddress is stored
 * as-is and may be null.
 */
fun AlneMexRemoteProfileAvatar.toSqlEntity(walletScope: String): ProfilePresentationEntity =
    profilePresentationEntity(
        walletScope = walletScope,
        ownerAddress = ownerAddress,
        presentationScope = remoteProfilePresentationScope,
        displayName = null,
        emoji = emoji,
        fileReferenceJson = fileReferenceJson,
        localImagePath = localImagePath,
        updatedAtMillis = updatedAtMillis,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress,
        avatarState = avatarStateV2,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

/**
 * The avatar state is flattened into nullable columns. A null state leaves every avatar column
 * null, which reads back as no state.
 */
private fun profilePresentationEntity(
    walletScope: String,
    ownerAddress: String,
    presentationScope: String,
    displayName: String?,
    emoji: String?,
    fileReferenceJson: String?,
    localImagePath: String?,
    updatedAtMillis: Long,
    avatarAssetId: String?,
    presentedOwnerAddress: String?,
    avatarState: AvatarStateV2?,
    knsLocalImagePath: String?,
    knsAvatarAssetId: String?,
    knsAvatarUrl: String?,
    knsObservedSha256Hex: String?,
    knsUpdatedAtMillis: Long,
): ProfilePresentationEntity =
    ProfilePresentationEntity(
        walletScope = walletScope,
        ownerAddress = ownerAddress,
        presentationScope = presentationScope,
        displayName = displayName,
        emoji = emoji,
        fileReferenceJson = fileReferenceJson,
        localImagePath = localImagePath,
        updatedAtMillis = updatedAtMillis,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress,
        avatarRevisionCounter = avatarState?.revisionCounter,
        avatarRevisionId = avatarState?.revisionId,
        avatarKind = avatarState?.kind?.wireValue,
        avatarContentSha256Hex = avatarState?.contentSha256Hex,
        avatarMimeType = avatarState?.mimeType,
        avatarSizeBytes = avatarState?.sizeBytes,
        avatarWidth = avatarState?.width,
        avatarHeight = avatarState?.height,
        avatarEmoji = avatarState?.emoji,
        avatarKnsName = avatarState?.knsName,
        avatarKnsUrl = avatarState?.knsUrl,
        avatarKnsObservedSha256Hex = avatarState?.knsObservedSha256Hex,
        avatarUpdatedAtMillis = avatarState?.updatedAtMillis,
        avatarOwnerSignatureHex = avatarState?.ownerSignatureHex,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

private fun ProfilePresentationEntity.avatarStateOrNull(): AvatarStateV2? {
    // A kind that fromWireValue does not recognise yields no state, and no other avatar column is
    // read.
    val kind = ProfileAvatarKindV2.fromWireValue(avatarKind) ?: return null
    // Rows with missing or invalid avatar state fields yield no avatar state.
    return runCatching {
        // The state's owner comes from presentedOwnerAddress, not ownerAddress. An owner signature
        // is required only when the row stores one, so unsigned rows can still load.
        AvatarStateV2(
            ownerAddress = presentedOwnerAddress,
            revisionCounter = requireNotNull(avatarRevisionCounter),
            revisionId = requireNotNull(avatarRevisionId),
            kind = kind,
            contentSha256Hex = avatarContentSha256Hex,
            mimeType = avatarMimeType,
            sizeBytes = avatarSizeBytes,
            width = avatarWidth,
            height = avatarHeight,
            emoji = avatarEmoji,
            knsName = avatarKnsName,
            knsUrl = avatarKnsUrl,
            knsObservedSha256Hex = avatarKnsObservedSha256Hex,
            updatedAtMillis = requireNotNull(avatarUpdatedAtMillis),
            ownerSignatureHex = avatarOwnerSignatureHex,
        ).validated(requireOwnerSignature = avatarOwnerSignatureHex != null)
    }.getOrNull()
}

/**
 * A null displayName reads back as an empty string. Remote-scope rows always store null, so they
 * read as "".
 */
fun ProfilePresentationEntity.toLocalModel(): AlneMexLocalProfileSettings =
    AlneMexLocalProfileSettings(
        displayName = displayName.orEmpty(),
        avatarEmoji = emoji,
        avatarImagePath = localImagePath,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress,
        avatarStateV2 = avatarStateOrNull(),
        updatedAtMillis = updatedAtMillis,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

/**
 * The displayName column is not mapped, so remote models never carry one.
 */
fun ProfilePresentationEntity.toRemoteModel(): AlneMexRemoteProfileAvatar =
    AlneMexRemoteProfileAvatar(
        ownerAddress = ownerAddress,
        emoji = emoji,
        updatedAtMillis = updatedAtMillis,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress,
        avatarStateV2 = avatarStateOrNull(),
        fileReferenceJson = fileReferenceJson,
        localImagePath = localImagePath,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

/**
 * The address is trimmed and lowercased with Locale.US, so the cache key does not depend on the
 * device locale. For example " ABC " becomes "abc".
 */
internal fun KnsProfileInfo.toEntity(): KnsProfileCacheEntity =
    KnsProfileCacheEntity(
        address = address.trim().lowercase(Locale.US),
        primaryDomain = primaryDomain,
        primaryInscriptionId = primaryInscriptionId,
        profileAvatarUrl = profileAvatarUrl,
        profileBio = profileBio,
        redirectUrl = redirectUrl,
        x = x,
        website = website,
        telegram = telegram,
        discord = discord,
        contactEmail = contactEmail,
        bannerUrl = bannerUrl,
        github = github,
        fetchedAtMillis = fetchedAtMillis,
    )

/**
 * Domains come from the caller and keep their given order. The stored address is used without
 * normalising it again.
 */
internal fun KnsProfileCacheEntity.toModel(
    domains: List<KnsProfileDomainEntity>,
): KnsProfileInfo =
    KnsProfileInfo(
        address = address,
        primaryDomain = primaryDomain,
        primaryInscriptionId = primaryInscriptionId,
        domains = domains.map { domain ->
            KnsDomainInfo(
                name = domain.fullName,
                inscriptionId = domain.inscriptionId,
                status = domain.status,
            )
        },
        profileAvatarUrl = profileAvatarUrl,
        profileBio = profileBio,
        redirectUrl = redirectUrl,
        x = x,
        website = website,
        telegram = telegram,
        discord = discord,
        contactEmail = contactEmail,
        bannerUrl = bannerUrl,
        github = github,
        fetchedAtMillis = fetchedAtMillis,
    )
