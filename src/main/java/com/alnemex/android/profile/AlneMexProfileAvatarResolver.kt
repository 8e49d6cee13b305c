package com.alnemex.android.profile

import android.content.Context

/**
 * Builds avatar presentations for the local profile and remote owners; the override and
 * bounded-read flag are passed only to the profile store.
 */
internal class AlneMexProfileAvatarResolver(
    context: Context,
    walletScopeOverride: String? = null,
    boundedSqlReads: Boolean = false,
) {
    /**
     * Holding the application context keeps a long-lived resolver from retaining an Activity.
     */
    private val appContext = context.applicationContext
    private val profileStore = AlneMexProfileStore(
        appContext,
        walletScopeOverride = walletScopeOverride,
        boundedSqlReads = boundedSqlReads,
    )
    private val visualStore = AlneMexVisualAssetStore(appContext)

    fun resolveRemote(stableOwnerAddress: String, fallbackLabel: String = stableOwnerAddress, ensureThumbnail: Boolean = false): AlneMexResolvedProfileAvatar {
        val stable = normalizedAvatarOwner(stableOwnerAddress)
        return resolveRemoteRecord(stable, profileStore.loadRemote(stable), fallbackLabel, ensureThumbnail)
    }

    /**
     * Keys are normalized addresses: blank and "group:" owners are dropped, and inputs that
     * normalize alike collapse to one entry. Fallback labels are looked up by the normalized key,
     * and a missing or blank label falls back to the address. Thumbnails are ensured by default
     * here, unlike resolveRemote.
     */
    fun resolveRemoteSnapshot(
        stableOwnerAddresses: Collection<String>,
        fallbackLabels: Map<String, String> = emptyMap(),
        ensureThumbnails: Boolean = true,
    ): Map<String, AlneMexResolvedProfileAvatar> =
        stableOwnerAddresses.asSequence()
            .map(::normalizedAvatarOwner)
            .filter { it.isNotEmpty() && !it.startsWith("group:") }
            .distinct()
            .associateWith { stable ->
                val fallback = fallbackLabels[stable]
                    .orEmpty()
                    .ifBlank { stable }
                resolveRemote(stable, fallback, ensureThumbnails)
            }

    fun resolveLocal(stableOwnerAddress: String, fallbackLabel: String = stableOwnerAddress, ensureThumbnail: Boolean = false): AlneMexResolvedProfileAvatar {
        val stable = normalizedAvatarOwner(stableOwnerAddress)
        val local = profileStore.loadLocal(stable)
        // Assets are scoped to the presented owner; an empty normalized value falls back to the
        // stable address.
        val ownerScope = normalizedAvatarOwner(local.presentedOwnerAddress).ifEmpty { stable }

        // A stored image is kept only when there is no V2 state, the V2 kind is not Image, or the
        // V2 state matches this asset, so a leftover file from another image is dropped.
        val imageAsset = resolveBoundAsset(
            scope = profileStore.currentWalletScopeOrNull(),
            ownerAddress = ownerScope,
            assetId = local.avatarAssetId,
            legacyPath = local.avatarImagePath,
            role = AlneMexVisualAssetRole.LocalProfileAvatar,
        )?.takeIf { asset ->
            local.avatarStateV2 == null ||
                local.avatarStateV2.kind != ProfileAvatarKindV2.Image ||
                local.avatarStateV2.matchesAsset(asset)
        }
        // With ensureThumbnail a thumbnail may be created; otherwise only an existing one is
        // looked up, and the result can be null.
        val localImageThumbnail = imageAsset?.let {
            if (ensureThumbnail) visualStore.ensureAvatarThumbnail(it) else visualStore.resolveAvatarThumbnail(it)
        }
        // The KNS asset must match the recorded id and observed hash. If V2 state exists, it must
        // be Kns with the same URL, and its observed hash, when set, must equal the asset's.
        val knsAsset = resolveBoundAsset(
            scope = profileStore.currentWalletScopeOrNull(),
            ownerAddress = ownerScope,
            assetId = local.knsAvatarAssetId,
            legacyPath = local.knsLocalImagePath,
            role = AlneMexVisualAssetRole.LocalProfileAvatar,
        )?.takeIf { asset ->
            local.knsAvatarAssetId == asset.assetId &&
                local.knsObservedSha256Hex == asset.sha256Hex &&
                (
                    local.avatarStateV2 == null ||
                        (
                            local.avatarStateV2.kind == ProfileAvatarKindV2.Kns &&
                                local.avatarStateV2.knsUrl == local.knsAvatarUrl &&
                                (
                                    local.avatarStateV2.knsObservedSha256Hex == null ||
                                        local.avatarStateV2.knsObservedSha256Hex == asset.sha256Hex
                                    )
                            )
                    )
        }
        val knsThumbnail = knsAsset?.let {
            if (ensureThumbnail) visualStore.ensureAvatarThumbnail(it) else visualStore.resolveAvatarThumbnail(it)
        }

        // Access is recorded only on the ensuring path, so plain lookups leave access records
        // unchanged.
        if (ensureThumbnail) {
            imageAsset?.let { visualStore.touchAvatarAccess(it, localImageThumbnail) }
            knsAsset?.let { visualStore.touchAvatarAccess(it, knsThumbnail) }
        }
        return resolveProfileAvatarPresentation(AlneMexProfileAvatarResolverInput(
            stableOwnerAddress = stable,
            presentedOwnerAddress = ownerScope,
            avatarStateV2 = local.avatarStateV2,
            avatarUpdatedAtMillis = local.updatedAtMillis,
            localImagePath = imageAsset?.file?.absolutePath,
            localImageThumbnailPath = localImageThumbnail?.absolutePath,
            avatarEmoji = local.avatarEmoji,
            knsImagePath = knsAsset?.file?.absolutePath,
            knsImageThumbnailPath = knsThumbnail?.absolutePath,
            knsUpdatedAtMillis = local.knsUpdatedAtMillis,
            explicitEmoji = true,
            fallbackLabel = fallbackLabel,
        ))
    }

    private fun resolveRemoteRecord(
        stableOwnerAddress: String,
        remote: AlneMexRemoteProfileAvatar?,
        fallbackLabel: String,
        ensureThumbnail: Boolean,
    ): AlneMexResolvedProfileAvatar {
        // With no remote record, the scope is the stable address, both assets are null, the
        // timestamps are 0 and there is no emoji.
        val ownerScope = normalizedAvatarOwner(remote?.presentedOwnerAddress).ifEmpty { stableOwnerAddress }
        val imageAsset = remote
            ?.let {
                resolveBoundAsset(
                    scope = profileStore.currentWalletScopeOrNull(),
                    ownerAddress = ownerScope,
                    assetId = it.avatarAssetId,
                    legacyPath = it.localImagePath,
                    role = AlneMexVisualAssetRole.RemoteProfileAvatar,
                )
            }
            ?.takeIf { asset ->
                val state = remote?.avatarStateV2
                state == null || state.kind != ProfileAvatarKindV2.Image || state.matchesAsset(asset)
            }
        val localImageThumbnail = imageAsset?.let {
            if (ensureThumbnail) visualStore.ensureAvatarThumbnail(it) else visualStore.resolveAvatarThumbnail(it)
        }
        // A KNS image is kept only when the remote record confirms a verified binding to this
        // exact asset.
        val knsAsset = remote
            ?.let {
                resolveBoundAsset(
                    scope = profileStore.currentWalletScopeOrNull(),
                    ownerAddress = ownerScope,
                    assetId = it.knsAvatarAssetId,
                    legacyPath = it.knsLocalImagePath,
                    role = AlneMexVisualAssetRole.RemoteProfileAvatar,
                )
            }
            ?.takeIf { asset -> remote?.hasVerifiedKnsBinding(asset) == true }
        val knsThumbnail = knsAsset?.let {
            if (ensureThumbnail) visualStore.ensureAvatarThumbnail(it) else visualStore.resolveAvatarThumbnail(it)
        }

        if (ensureThumbnail) {
            imageAsset?.let { visualStore.touchAvatarAccess(it, localImageThumbnail) }
            knsAsset?.let { visualStore.touchAvatarAccess(it, knsThumbnail) }
        }
        return resolveProfileAvatarPresentation(AlneMexProfileAvatarResolverInput(
            stableOwnerAddress = stableOwnerAddress,
            presentedOwnerAddress = ownerScope,
            avatarStateV2 = remote?.avatarStateV2,
            avatarUpdatedAtMillis = remote?.updatedAtMillis ?: 0L,
            localImagePath = imageAsset?.file?.absolutePath,
            localImageThumbnailPath = localImageThumbnail?.absolutePath,
            avatarEmoji = remote?.emoji,
            knsImagePath = knsAsset?.file?.absolutePath,
            knsImageThumbnailPath = knsThumbnail?.absolutePath,
            knsUpdatedAtMillis = remote?.knsUpdatedAtMillis ?: 0L,
            explicitEmoji = false,
            fallbackLabel = fallbackLabel,
        ))
    }

    /**
     * Without a wallet scope nothing resolves. The asset id is tried first; on a miss, the legacy
     * path is mapped to an asset id in the same scope, owner and role, and that id is resolved.
     */
    private fun resolveBoundAsset(
        scope: String?,
        ownerAddress: String,
        assetId: String?,
        legacyPath: String?,
        role: AlneMexVisualAssetRole,
    ): AlneMexVisualAsset? {
        if (scope == null) return null
        return visualStore.resolve(scope, ownerAddress, assetId, role) ?: run {
            val migratedAssetId = visualStore.assetIdForManagedPath(scope, ownerAddress, legacyPath, role)
            migratedAssetId?.let { visualStore.resolve(scope, ownerAddress, it, role) }
        }
    }
}
