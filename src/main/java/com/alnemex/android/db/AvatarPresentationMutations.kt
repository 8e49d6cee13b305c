/*
 * Builds presentation asset mutations: an optional compact asset row paired with a binding row,
 * for group avatars, profile avatars and compact timeline images. An asset id is the kind plus the
 * SHA-256 hex of the bytes, so equal bytes of one kind map to one id. A binding names an owner,
 * role and revision, and its state is "ready" when an asset is attached and "tombstone" when none
 * is. Owner ids, upgrade source keys and revision tokens share one normalization, so the keys
 * built for one owner agree with each other.
 */
package com.alnemex.android.db

import java.util.Base64
import java.util.Locale

/**
 * Trims, then lowercases with Locale.US, so ids match on every device locale; for example, " AbC "
 * becomes "abc".
 */
private fun normalizedOwnerId(value: String): String = value.trim().lowercase(Locale.US)

/**
 * Checks only the first two bytes for JPEG and PNG, and bytes 8 to 11 for WEBP. Arrays that are
 * too short or unknown give null, which leaves mimeType unset.
 */
private fun compactMimeType(bytes: ByteArray): String? = when {
    bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
    bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"
    bytes.size >= 12 && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
    else -> null
}

/**
 * The asset id is "<kind>:<sha256>". Width, height and the managed path stay null, and the bytes
 * themselves sit in compactBytes.
 */
private fun compactAsset(kind: String, bytes: ByteArray, nowMillis: Long): PresentationAssetEntity {
    val hash = bytes.sha256Hex()
    return PresentationAssetEntity(
        assetId = "$kind:$hash",
        kind = kind,
        contentSha256Hex = hash,
        mimeType = compactMimeType(bytes),
        width = null,
        height = null,
        byteCount = bytes.size.toLong(),
        compactBytes = bytes,
        managedLocalPath = null,
        createdAtMillis = nowMillis,
        updatedAtMillis = nowMillis,
    )
}

/**
 * The group avatar as a verified mutation: a ready binding to the decoded image, or a tombstone
 * when the group shows no image. Null when the avatar has no positive timestamp or its image does
 * not decode.
 */
fun GroupConversationEntity.avatarAssetMutation(
    nowMillis: Long = System.currentTimeMillis(),
): PresentationAssetMutation? {
    // A null, zero or negative timestamp means there is no avatar revision, so no mutation is
    // made, not even a tombstone.
    val revision = avatarUpdatedAtMillis?.takeIf { it > 0L } ?: return null
    // Blank base64 counts as "no image" and leads to a tombstone binding below.
    val encoded = avatarImageBase64?.trim()?.takeIf { it.isNotEmpty() }
    val asset = encoded?.let {
        // The return is non-local: undecodable or empty base64 makes the whole function return
        // null, so a broken image never turns into a tombstone.
        val bytes = runCatching { Base64.getDecoder().decode(it) }.getOrNull()
            ?.takeIf { decoded -> decoded.isNotEmpty() } ?: return null
        compactAsset("group_avatar", bytes, nowMillis)
    }
    // revisionId prefers the trimmed event id and falls back to "group_avatar:<revision>"; for
    // example, revision 1700 with no event id gives "group_avatar:1700".
    return PresentationAssetMutation(
        asset = asset,
        binding = PresentationAssetBindingEntity(
            ownerKind = "group",
            ownerId = normalizedOwnerId(groupId),
            role = "avatar",
            assetId = asset?.assetId,
            revisionCounter = revision,
            revisionId = avatarEventId?.trim()?.takeIf { it.isNotEmpty() } ?: "group_avatar:$revision",
            revisionKind = "group_avatar",
            contentSha256Hex = asset?.contentSha256Hex,
            state = if (asset != null) "ready" else "tombstone",
            sourceUpdatedAtMillis = revision,
            boundAtMillis = nowMillis,
        ),
    )
}

/**
 * Without this JvmName, the function and the extension would compile to the same JVM signature and
 * clash.
 */
@JvmName("avatarAssetMutationOf")
fun avatarAssetMutation(group: GroupConversationEntity, nowMillis: Long): PresentationAssetMutation? =
    group.avatarAssetMutation(nowMillis)

/**
 * Any non-blank image reference counts as showing an image, including the KNS ones.
 */
private fun ProfilePresentationEntity.showsImageAvatar(): Boolean =
    !avatarAssetId.isNullOrBlank() || !localImagePath.isNullOrBlank() ||
        !fileReferenceJson.isNullOrBlank() || !knsAvatarAssetId.isNullOrBlank() ||
        !knsLocalImagePath.isNullOrBlank()

private fun ProfilePresentationEntity.avatarRevisionCounterOrLegacy(): Long =
    avatarRevisionCounter ?: avatarUpdatedAtMillis ?: updatedAtMillis

/** The counter a profile row's avatar binding carries: its revision counter, else its update times. */
fun profileAvatarPresentationRevisionCounter(row: ProfilePresentationEntity): Long =
    row.avatarRevisionCounterOrLegacy()

/** A profile row's avatar binding is owned by its wallet scope, owner and scope, joined by ":". */
private fun ProfilePresentationEntity.avatarOwnerId(): String =
    listOf(walletScope, ownerAddress, presentationScope).joinToString(":") { normalizedOwnerId(it) }

/** A ready binding of the profile's avatar to the given compact image bytes. */
fun ProfilePresentationEntity.compactAvatarAssetMutation(
    bytes: ByteArray,
    mimeType: String,
    width: Int,
    height: Int,
    nowMillis: Long = System.currentTimeMillis(),
): PresentationAssetMutation {
    // The caller's mime type and dimensions replace the sniffed type and the null sizes that
    // compactAsset sets.
    val asset = compactAsset("profile_avatar", bytes, nowMillis).copy(mimeType = mimeType, width = width, height = height)
    // revisionKind is the trimmed, lowercased avatarKind, or "legacy_image" when that is null or
    // blank.
    return PresentationAssetMutation(
        asset = asset,
        binding = PresentationAssetBindingEntity(
            ownerKind = ProfilePresentationOwnerKind,
            ownerId = avatarOwnerId(),
            role = "avatar",
            assetId = asset.assetId,
            revisionCounter = avatarRevisionCounterOrLegacy(),
            revisionId = profileAvatarRevisionId(this),
            revisionKind = avatarKind?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() } ?: "legacy_image",
            contentSha256Hex = asset.contentSha256Hex,
            state = "ready",
            sourceUpdatedAtMillis = avatarUpdatedAtMillis ?: updatedAtMillis,
            boundAtMillis = nowMillis,
        ),
    )
}

/** A profile that shows no avatar image gets a tombstone binding; one with an image gets none. */
fun ProfilePresentationEntity.avatarTombstoneMutation(
    nowMillis: Long = System.currentTimeMillis(),
): PresentationAssetMutation? {
    if (showsImageAvatar()) return null
    // Unlike the ready binding, a tombstone always uses the revisionKind "profile_avatar".
    return PresentationAssetMutation(
        asset = null,
        binding = PresentationAssetBindingEntity(
            ownerKind = ProfilePresentationOwnerKind,
            ownerId = avatarOwnerId(),
            role = "avatar",
            assetId = null,
            revisionCounter = avatarRevisionCounterOrLegacy(),
            revisionId = profileAvatarRevisionId(this),
            revisionKind = "profile_avatar",
            contentSha256Hex = null,
            state = "tombstone",
            sourceUpdatedAtMillis = avatarUpdatedAtMillis ?: updatedAtMillis,
            boundAtMillis = nowMillis,
        ),
    )
}

/**
 * The JvmName avoids a JVM signature clash with the extension, just as for the group variant.
 */
@JvmName("avatarTombstoneMutationOf")
fun avatarTombstoneMutation(
    profile: ProfilePresentationEntity,
    nowMillis: Long = System.currentTimeMillis(),
): PresentationAssetMutation? = profile.avatarTombstoneMutation(nowMillis)

/**
 * With no stored revision id, one is made from the update time and the asset id; for example,
 * updatedAtMillis 42 with no asset id gives "legacy:42:".
 */
private fun profileAvatarRevisionId(row: ProfilePresentationEntity): String =
    row.avatarRevisionId?.trim()?.takeIf { it.isNotEmpty() }
        ?: "legacy:${row.updatedAtMillis}:${row.avatarAssetId.orEmpty()}"

/**
 * Uses the same normalized triple as the binding's owner id, so the key tracks the same profile
 * scope.
 */
fun profileAvatarUpgradeDebtSource(row: ProfilePresentationEntity): String =
    "presentation_upgrade_profile_avatar_failure_v2:" +
        listOf(row.walletScope, row.ownerAddress, row.presentationScope).joinToString(":") { normalizedOwnerId(it) }

/**
 * For example, counter 5 with revision id "r1" gives "5:r1"; the token changes whenever either
 * part changes.
 */
fun profileAvatarUpgradeRevisionToken(row: ProfilePresentationEntity): String =
    "${row.avatarRevisionCounterOrLegacy()}:${profileAvatarRevisionId(row)}"

fun groupAvatarPresentationUpgradeDebtSource(groupId: String): String =
    "presentation_upgrade_group_avatar_failure_v2:${normalizedOwnerId(groupId)}"

/**
 * A null timestamp becomes 0 and a missing event id becomes empty, so a group with neither gives
 * "0:".
 */
fun groupAvatarUpgradeRevisionToken(group: GroupConversationEntity): String =
    "${group.avatarUpdatedAtMillis ?: 0L}:${group.avatarEventId?.trim().orEmpty()}"

/**
 * A compact timeline image for one source revision, bound as "<revision>:<role>" to the owner
 * "<sourceKind>:<sourceId>". Null for empty bytes.
 */
fun timelineCompactImageMutation(
    sourceKind: String,
    sourceId: String,
    role: String,
    compactBytes: ByteArray,
    expectedSourceRevision: String,
    expectedSourceProjectedAtMillis: Long,
    expectedSourceCreatedAtMillis: Long,
    nowMillis: Long,
): PresentationAssetMutation? {
    // Empty bytes make no mutation.
    if (compactBytes.isEmpty()) return null
    val asset = compactAsset("timeline_compact", compactBytes, nowMillis)
    // The owner id is only trimmed, not lowercased. revisionCounter takes the projection time,
    // while sourceUpdatedAtMillis takes the source creation time.
    return PresentationAssetMutation(
        asset = asset,
        binding = PresentationAssetBindingEntity(
            ownerKind = "timeline",
            ownerId = "${sourceKind.trim()}:${sourceId.trim()}",
            role = role,
            assetId = asset.assetId,
            revisionCounter = expectedSourceProjectedAtMillis,
            revisionId = "$expectedSourceRevision:$role",
            revisionKind = "timeline_source",
            contentSha256Hex = asset.contentSha256Hex,
            state = "ready",
            sourceUpdatedAtMillis = expectedSourceCreatedAtMillis,
            boundAtMillis = nowMillis,
        ),
    )
}
