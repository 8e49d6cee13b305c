package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.KaspaAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

const val DefaultContactBubbleColorArgb: Int = -15306656
const val DefaultContactBubbleTextColorArgb: Int = -1

suspend fun durableContactUsesKasiaCompatibleRoute(
    database: AlneMexDatabase,
    appContext: android.content.Context,
    peerAddress: String,
): Boolean = withContext(Dispatchers.IO) {
    // The preferences are read only when the contact is not address-only. This runs on the IO
    // dispatcher because both reads touch storage.
    val contact = ContactRepository(database).getContact(peerAddress)
    contact?.connectionKind == ContactConnectionKind.AddressOnly ||
        ContactChatPreferencesStore(appContext.applicationContext)
            .load(peerAddress)
            .prefersKasiaCompatibleRoute
}

private const val zeroWallpaperMutationRevisionId = "00000000000000000000000000000000"
internal val wallpaperMutationRevisionIdPattern = Regex("^[a-f0-9]{32}$")

fun directAuxiliaryProbeAckExactOwnerTag(
    ownerAddress: String,
    walletBindingHash: String,
    walletRevision: Long,
): String? {
    // Returns null unless the owner decodes as an address, the binding is 64 lowercase hex
    // characters after trimming, and the revision is positive.
    val normalizedOwner = ownerAddress.trim().lowercase(Locale.US)
    val normalizedBinding = walletBindingHash.trim().lowercase(Locale.US)
    if (
        KaspaAddress.decode(normalizedOwner) == null ||
        normalizedBinding.length != 64 ||
        normalizedBinding.any { character -> character !in "0123456789abcdef" } ||
        walletRevision <= 0L
    ) {
        return null
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(
        listOf(
            "ALNEMEX_DIRECT_AUX_PROBE_ACK_OWNER_V2",
            normalizedOwner,
            normalizedBinding,
            walletRevision.toString(),
        ).joinToString(separator = "\u0000").toByteArray(Charsets.UTF_8),
    )
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

internal fun randomWallpaperMutationRevisionId(): String {
    // 16 bytes give 32 lowercase hex characters, the form wallpaperMutationRevisionIdPattern
    // accepts.
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

fun compareWallpaperRevision(
    left: ContactProfileAvatarWallpaperPreferences,
    right: ContactProfileAvatarWallpaperPreferences,
): Int {
    val logical = left.mutationRevision.compareTo(right.mutationRevision)
    if (logical != 0) {
        return logical
    }
    // Equal revisions tie-break on the id string, so the order stays deterministic.
    return left.mutationRevisionId.compareTo(right.mutationRevisionId)
}

internal fun JSONArray?.toStringList(
    transform: (String) -> String?,
): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            transform(optString(index))?.let(::add)
        }
    }.distinct()
}

internal fun List<String>.toJsonArray(): JSONArray =
    JSONArray().also { array -> forEach(array::put) }

internal fun List<String>.appendAlias(alias: String?): List<String> {
    val normalized = normalizeAlias(alias) ?: return this
    // distinct keeps the earlier copy, so a repeated alias does not move to the end. Only the last
    // 24 entries survive.
    return (this + normalized).distinct().takeLast(24)
}

internal fun normalizeAlias(alias: String?): String? =
    alias.normalizedOptionalString()?.lowercase(Locale.US)

fun String?.isKasiaBaseAlias(): Boolean =
    this?.trim()?.matches(Regex("^[0-9a-f]{12}$")) == true

fun String?.normalizedOptionalString(): String? {
    val normalized = this?.trim()
    // Blank input and the literal "null" in any case count as absent.
    return normalized?.takeIf { it.isNotEmpty() && it.lowercase(Locale.US) != "null" }
}

internal fun String?.normalizedTxIdOrNull(): String? {
    val normalized = normalizedOptionalString()?.lowercase(Locale.US) ?: return null
    return normalized.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }
}

internal fun Int.normalizedRightAngleDegrees(): Int =
    ((this % 360) + 360) % 360 / 90 * 90

internal fun Int.withOpaqueAlpha(): Int =
    this or 0xFF000000.toInt()
