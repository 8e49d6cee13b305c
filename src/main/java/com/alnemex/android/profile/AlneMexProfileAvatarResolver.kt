/*
 * Turns a stored local or remote profile record into one avatar to show: an image, an emoji, a KNS
 * image, none, or initials text. The resolver class loads a record through the profile store. It
 * then looks up each referenced image in the visual asset store, either by asset id or by mapping
 * an older stored path to an id. Assets whose hash and metadata disagree with the record are
 * dropped, and the thumbnails of the rest are fetched or ensured. The verified file paths then go
 * to resolveProfileAvatarPresentation, a side-effect-free function that picks the kind and
 * materialization. Both stores are built once and shared by every call, and asset lookup needs a
 * non-null current wallet scope.
 */
package com.alnemex.android.profile

import android.content.Context
import java.util.Locale


/**
 * Local and remote resolution both end in resolveProfileAvatarPresentation, so the same priority
 * rules apply to each.
 */
internal class AlneMexProfileAvatarResolver(
    context: Context,
    walletScopeOverride: String? = null,
    boundedSqlReads: Boolean = false,
) {
    /**
     * The application context is kept instead of the passed one, so the stores do not hold on to a
     * short-lived Activity context.
     */
    private val appContext = context.applicationContext
    /**
     * The wallet scope override and bounded reads go straight to the store. The scope it reports
     * later gates every asset lookup in resolveBoundAsset.
     */
    private val profileStore = AlneMexProfileStore(
        appContext,
        walletScopeOverride = walletScopeOverride,
        boundedSqlReads = boundedSqlReads,
    )
    private val visualStore = AlneMexVisualAssetStore(appContext)

    /**
     * The address is normalized before the store lookup, but the default fallback label is the raw
     * address. For "0xAB12" the initials therefore come out as "0": one word, first character
     * uppercased.
     */
    fun resolveRemote(stableOwnerAddress: String, fallbackLabel: String = stableOwnerAddress, ensureThumbnail: Boolean = false): AlneMexResolvedProfileAvatar {
        val stable = normalizedAvatarOwner(stableOwnerAddress)
        return resolveRemoteRecord(stable, profileStore.loadRemote(stable), fallbackLabel, ensureThumbnail)
    }

    /**
     * Addresses are normalized before filtering, so "GROUP:x" is dropped too, and " 0xAB " and
     * "0xab" collapse into one entry keyed "0xab". Labels are looked up by that normalized key,
     * and a missing or blank label falls back to the address. Thumbnails are ensured by default
     * here, unlike in the single-address calls.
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
                // resolveRemote normalizes again, which changes nothing because normalization is
                // idempotent.
                resolveRemote(stable, fallback, ensureThumbnails)
            }

    /**
     * The record's own image and its KNS image are both resolved and verified, even though a V2
     * state, when present, selects at most one of them.
     */
    fun resolveLocal(stableOwnerAddress: String, fallbackLabel: String = stableOwnerAddress, ensureThumbnail: Boolean = false): AlneMexResolvedProfileAvatar {
        val stable = normalizedAvatarOwner(stableOwnerAddress)
        val local = profileStore.loadLocal(stable)
        // Assets are stored under the presented owner when one is recorded; a blank presented
        // owner falls back to the stable address.
        val ownerScope = normalizedAvatarOwner(local.presentedOwnerAddress).ifEmpty { stable }

        // The image is accepted when there is no V2 state, when V2 is not an image, or when
        // matchesAsset confirms owner, hash, type, size and dimensions. Otherwise it counts as
        // absent.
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
        // ensureThumbnail chooses ensureAvatarThumbnail over resolveAvatarThumbnail, and a null
        // thumbnail is passed on as a null path.
        val localImageThumbnail = imageAsset?.let {
            if (ensureThumbnail) visualStore.ensureAvatarThumbnail(it) else visualStore.resolveAvatarThumbnail(it)
        }
        // The KNS image must carry the recorded asset id and observed hash, compared exactly as
        // stored. If a V2 state exists, it must be a Kns state for the same URL whose own observed
        // hash is unset or equal to the asset's.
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

        // Access is recorded only when thumbnails were ensured, once for each asset that resolved,
        // even if its thumbnail came back null.
        if (ensureThumbnail) {
            imageAsset?.let { visualStore.touchAvatarAccess(it, localImageThumbnail) }
            knsAsset?.let { visualStore.touchAvatarAccess(it, knsThumbnail) }
        }
        // Only verified paths are passed on, so an asset rejected above can never surface as
        // Ready. localPresentation selects the Local sources.
        return resolveProfileAvatarPresentation(AlneMexProfileAvatarResolverInput(
            stableOwnerAddress = stable,
            presentedOwnerAddress = ownerScope,
            stateV2 = local.avatarStateV2,
            legacyUpdatedAtMillis = local.updatedAtMillis,
            verifiedCanonicalImagePath = imageAsset?.file?.absolutePath,
            verifiedThumbnailPath = localImageThumbnail?.absolutePath,
            legacyEmoji = local.avatarEmoji,
            verifiedKnsCanonicalImagePath = knsAsset?.file?.absolutePath,
            verifiedKnsThumbnailPath = knsThumbnail?.absolutePath,
            knsUpdatedAtMillis = local.knsUpdatedAtMillis,
            localPresentation = true,
            fallbackText = fallbackLabel,
        ))
    }

    /**
     * Mirrors resolveLocal for a remote record. A null record leaves both assets null and both
     * timestamps 0, which ends in the text fallback.
     */
    private fun resolveRemoteRecord(
        stableOwnerAddress: String,
        remote: AlneMexRemoteProfileAvatar?,
        fallbackLabel: String,
        ensureThumbnail: Boolean,
    ): AlneMexResolvedProfileAvatar {
        // With no record this is null, normalization turns it into an empty string, and the stable
        // address is used.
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
                // Same acceptance rule as for the local image.
                state == null || state.kind != ProfileAvatarKindV2.Image || state.matchesAsset(asset)
            }
        val localImageThumbnail = imageAsset?.let {
            if (ensureThumbnail) visualStore.ensureAvatarThumbnail(it) else visualStore.resolveAvatarThumbnail(it)
        }
        // KNS checks are delegated to hasVerifiedKnsBinding, which lowercases the observed hash
        // and, when a V2 state exists, rejects a blank URL.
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
        // Missing timestamps become 0L; the presentation step also clamps any negative value to 0.
        return resolveProfileAvatarPresentation(AlneMexProfileAvatarResolverInput(
            stableOwnerAddress = stableOwnerAddress,
            presentedOwnerAddress = ownerScope,
            stateV2 = remote?.avatarStateV2,
            legacyUpdatedAtMillis = remote?.updatedAtMillis ?: 0L,
            verifiedCanonicalImagePath = imageAsset?.file?.absolutePath,
            verifiedThumbnailPath = localImageThumbnail?.absolutePath,
            legacyEmoji = remote?.emoji,
            verifiedKnsCanonicalImagePath = knsAsset?.file?.absolutePath,
            verifiedKnsThumbnailPath = knsThumbnail?.absolutePath,
            knsUpdatedAtMillis = remote?.knsUpdatedAtMillis ?: 0L,
            localPresentation = false,
            fallbackText = fallbackLabel,
        ))
    }

    /**
     * Finds a stored asset by its id first, then by a legacy file path the visual store can map to
     * an id.
     */
    private fun resolveBoundAsset(
        scope: String?,
        ownerAddress: String,
        assetId: String?,
        legacyPath: String?,
        role: AlneMexVisualAssetRole,
    ): AlneMexVisualAsset? {
        // With no current wallet scope no asset is returned. Every image path downstream is then
        // null, and image-kind V2 states resolve as Missing.
        if (scope == null) return null
        return visualStore.resolve(scope, ownerAddress, assetId, role) ?: run {
            // A path the store does not recognize for this scope, owner and role gives a null id
            // and so no asset.
            val migratedAssetId = visualStore.assetIdForManagedPath(scope, ownerAddress, legacyPath, role)
            migratedAssetId?.let { visualStore.resolve(scope, ownerAddress, it, role) }
        }
    }
}

/** Resolves V2 state first, then legacy image, legacy emoji, KNS image, and finally text fallback. */
internal fun resolveProfileAvatarPresentation(
    input: AlneMexProfileAvatarResolverInput,
): AlneMexResolvedProfileAvatar {
    // Owners are normalized again because the input may come from any caller. For example, stable
    // " 0xAB " becomes "0xab", and an empty presented owner takes that value.
    val stableOwner = normalizedAvatarOwner(input.stableOwnerAddress)
    val presentedOwner = normalizedAvatarOwner(input.presentedOwnerAddress).ifEmpty { stableOwner }
    // Computed once and attached to every result, whichever kind is chosen.
    val fallback = avatarFallbackText(input.fallbackText, stableOwner)
    val state = input.stateV2
    val source = if (input.localPresentation) {
        AlneMexResolvedProfileAvatarSource.LocalV2
    } else {
        AlneMexResolvedProfileAvatarSource.V2
    }
    // A V2 state decides the kind by itself. Legacy image, emoji and KNS inputs are never
    // consulted, even when the V2 image is missing.
    if (state != null) {
        return when (state.kind) {
            ProfileAvatarKindV2.Image -> {
                // A V2 image is Ready only with a verified canonical path, and its thumbnail is
                // kept only alongside that path. A thumbnail on its own therefore yields Missing
                // with no paths.
                val canonical = input.verifiedCanonicalImagePath.cleanAvatarValue()
                AlneMexResolvedProfileAvatar(
                    stableOwnerAddress = stableOwner,
                    presentedOwnerAddress = presentedOwner,
                    revisionCounter = state.revisionCounter,
                    revisionId = state.revisionId,
                    updatedAtMillis = state.updatedAtMillis,
                    kind = AlneMexResolvedProfileAvatarKind.Image,
                    source = source,
                    thumbnailPath = input.verifiedThumbnailPath.cleanAvatarValue()
                        ?.takeIf { canonical != null },
                    canonicalImagePath = canonical,
                    emoji = null,
                    fallbackText = fallback,
                    materialization = if (canonical == null) {
                        AlneMexProfileAvatarMaterialization.Missing
                    } else {
                        AlneMexProfileAvatarMaterialization.Ready
                    },
                )
            }
            // A V2 emoji never needs a file. A blank emoji becomes null while the kind stays
            // Emoji.
            ProfileAvatarKindV2.Emoji -> AlneMexResolvedProfileAvatar(
                stableOwnerAddress = stableOwner,
                presentedOwnerAddress = presentedOwner,
                revisionCounter = state.revisionCounter,
                revisionId = state.revisionId,
                updatedAtMillis = state.updatedAtMillis,
                kind = AlneMexResolvedProfileAvatarKind.Emoji,
                source = source,
                thumbnailPath = null,
                canonicalImagePath = null,
                emoji = state.emoji.cleanAvatarValue(),
                fallbackText = fallback,
                materialization = AlneMexProfileAvatarMaterialization.NotRequired,
            )
            // Same rules as the V2 image, using the KNS paths.
            ProfileAvatarKindV2.Kns -> {
                val canonical = input.verifiedKnsCanonicalImagePath.cleanAvatarValue()
                AlneMexResolvedProfileAvatar(
                    stableOwnerAddress = stableOwner,
                    presentedOwnerAddress = presentedOwner,
                    revisionCounter = state.revisionCounter,
                    revisionId = state.revisionId,
                    updatedAtMillis = state.updatedAtMillis,
                    kind = AlneMexResolvedProfileAvatarKind.Kns,
                    source = source,
                    thumbnailPath = input.verifiedKnsThumbnailPath.cleanAvatarValue()
                        ?.takeIf { canonical != null },
                    canonicalImagePath = canonical,
                    emoji = null,
                    fallbackText = fallback,
                    materialization = if (canonical == null) {
                        AlneMexProfileAvatarMaterialization.Missing
                    } else {
                        AlneMexProfileAvatarMaterialization.Ready
                    },
                )
            }
            // An explicit None state keeps the None kind and does not fall through to legacy
            // fields.
            ProfileAvatarKindV2.None -> AlneMexResolvedProfileAvatar(
                stableOwnerAddress = stableOwner,
                presentedOwnerAddress = presentedOwner,
                revisionCounter = state.revisionCounter,
                revisionId = state.revisionId,
                updatedAtMillis = state.updatedAtMillis,
                kind = AlneMexResolvedProfileAvatarKind.None,
                source = source,
                thumbnailPath = null,
                canonicalImagePath = null,
                emoji = null,
                fallbackText = fallback,
                materialization = AlneMexProfileAvatarMaterialization.NotRequired,
            )
        }
    }

    // Legacy results carry no revision data, and timestamps are clamped to at least 0, so -5
    // becomes 0.
    val legacyCanonical = input.verifiedCanonicalImagePath.cleanAvatarValue()
    val legacySource = if (input.localPresentation) {
        AlneMexResolvedProfileAvatarSource.LocalV1
    } else {
        AlneMexResolvedProfileAvatarSource.V1
    }
    // The legacy image wins over the legacy emoji, and its thumbnail is passed through after
    // trimming.
    if (legacyCanonical != null) {
        return AlneMexResolvedProfileAvatar(
            stableOwnerAddress = stableOwner,
            presentedOwnerAddress = presentedOwner,
            revisionCounter = null,
            revisionId = null,
            updatedAtMillis = input.legacyUpdatedAtMillis.coerceAtLeast(0L),
            kind = AlneMexResolvedProfileAvatarKind.Image,
            source = legacySource,
            thumbnailPath = input.verifiedThumbnailPath.cleanAvatarValue(),
            canonicalImagePath = legacyCanonical,
            emoji = null,
            fallbackText = fallback,
            materialization = AlneMexProfileAvatarMaterialization.Ready,
        )
    }
    // A whitespace-only emoji counts as absent.
    val emoji = input.legacyEmoji.cleanAvatarValue()
    if (emoji != null) {
        return AlneMexResolvedProfileAvatar(
            stableOwnerAddress = stableOwner,
            presentedOwnerAddress = presentedOwner,
            revisionCounter = null,
            revisionId = null,
            updatedAtMillis = input.legacyUpdatedAtMillis.coerceAtLeast(0L),
            kind = AlneMexResolvedProfileAvatarKind.Emoji,
            source = legacySource,
            thumbnailPath = null,
            canonicalImagePath = null,
            emoji = emoji,
            fallbackText = fallback,
            materialization = AlneMexProfileAvatarMaterialization.NotRequired,
        )
    }
    // The KNS image is the last real choice and carries its own KNS timestamp rather than the
    // legacy one.
    val knsCanonical = input.verifiedKnsCanonicalImagePath.cleanAvatarValue()
    if (knsCanonical != null) {
        return AlneMexResolvedProfileAvatar(
            stableOwnerAddress = stableOwner,
            presentedOwnerAddress = presentedOwner,
            revisionCounter = null,
            revisionId = null,
            updatedAtMillis = input.knsUpdatedAtMillis.coerceAtLeast(0L),
            kind = AlneMexResolvedProfileAvatarKind.Kns,
            source = legacySource,
            thumbnailPath = input.verifiedKnsThumbnailPath.cleanAvatarValue(),
            canonicalImagePath = knsCanonical,
            emoji = null,
            fallbackText = fallback,
            materialization = AlneMexProfileAvatarMaterialization.Ready,
        )
    }
    // With nothing usable, both kind and source are Fallback and only the initials text is
    // carried.
    return AlneMexResolvedProfileAvatar(
        stableOwnerAddress = stableOwner,
        presentedOwnerAddress = presentedOwner,
        revisionCounter = null,
        revisionId = null,
        updatedAtMillis = input.legacyUpdatedAtMillis.coerceAtLeast(0L),
        kind = AlneMexResolvedProfileAvatarKind.Fallback,
        source = AlneMexResolvedProfileAvatarSource.Fallback,
        thumbnailPath = null,
        canonicalImagePath = null,
        emoji = null,
        fallbackText = fallback,
        materialization = AlneMexProfileAvatarMaterialization.NotRequired,
    )
}

/**
 * Every field must agree. Owners are compared after trimming and lowercasing, while the hash and
 * MIME type are compared exactly, so a hash that differs only in case does not match.
 */
internal fun AvatarStateV2.matchesAsset(asset: AlneMexVisualAsset): Boolean = kind == ProfileAvatarKindV2.Image
    && normalizedAvatarOwner(ownerAddress) == normalizedAvatarOwner(asset.presentedOwner)
    && contentSha256Hex == asset.sha256Hex
    && mimeType == asset.mimeType
    && sizeBytes == asset.sizeBytes
    && width == asset.width
    && height == asset.height

/** A KNS binding is verified only when the observed hash and asset id match and, if present, the V2 state agrees. */
internal fun AlneMexRemoteProfileAvatar.hasVerifiedKnsBinding(asset: AlneMexVisualAsset): Boolean {
    // The observed hash is trimmed and lowercased before comparing, so " ABCD " matches an asset
    // hash of "abcd". The asset id must match exactly.
    if (knsObservedSha256Hex.cleanAvatarValue()?.lowercase(Locale.US) != asset.sha256Hex ||
        knsAvatarAssetId != asset.assetId
    ) return false
    // Without a V2 state, the hash and id checks are enough.
    val state = avatarStateV2 ?: return true
    // With a V2 state, a blank or missing URL fails the binding.
    val url = knsAvatarUrl.cleanAvatarValue() ?: return false
    // The state's own observed hash is optional, but when set it must equal the asset hash
    // exactly.
    return state.kind == ProfileAvatarKindV2.Kns &&
        state.knsUrl == url &&
        (state.knsObservedSha256Hex == null || state.knsObservedSha256Hex == asset.sha256Hex)
}

/**
 * Null becomes an empty string, and Locale.US keeps case mapping independent of the device locale.
 * For example, " 0xAbC " gives "0xabc".
 */
internal fun normalizedAvatarOwner(owner: String?): String = owner.orEmpty().trim().lowercase(Locale.US)

/**
 * Null and whitespace-only values both become null, so later checks need only a null test.
 */
private fun String?.cleanAvatarValue(): String? = this?.trim()?.takeIf(String::isNotEmpty)

/**
 * Takes the uppercased first character of up to two whitespace-separated words, so "ada  lovelace
 * byron" gives "AL". A blank label yields no initials, so the last two characters of the address
 * are used instead: "0x12ab" gives "AB", and an empty address gives "?".
 */
fun avatarFallbackText(label: String?, stableOwnerAddress: String): String {
    val initials = label.orEmpty().trim().split(Regex("\\s+"))
        .mapNotNull { part -> part.firstOrNull()?.uppercaseChar()?.toString() }
        .take(2)
        .joinToString("")
    if (initials.isNotBlank()) return initials
    return stableOwnerAddress.trim().takeLast(2).uppercase(Locale.US).ifBlank { "?" }
}
