/*
 * Keeps profile and avatar rows per wallet scope in ProfilePresentationSqlStore and binds their
 * images to assets in AlneMexVisualAssetStore. Public calls first take the scope from
 * currentWalletScopeOrNull. Local-profile reads and saves fall back to the owner as the scope,
 * while remote calls give up without one. Images are imported before the row that names them is
 * written, and each write goes through upsertAndReadBack. Signed (V2) states and KNS bindings are
 * checked against the asset's SHA-256 before an asset is returned or bound.
 */
package com.alnemex.android.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import com.alnemex.android.wallet.WalletRepository
import java.io.File
import java.net.URI
import java.util.Locale
import org.json.JSONObject

/**
 * True only for a KNS state whose URL is the row's, and only when the row holds both a KNS asset
 * id and an observed hash. A state without its own hash accepts any observed hash, and one with a
 * hash needs an exact match.
 */
private fun AvatarStateV2.acceptsMaterializedKns(
    current: AlneMexRemoteProfileAvatar
): Boolean =
    kind == ProfileAvatarKindV2.Kns &&
        knsUrl == current.knsAvatarUrl &&
        current.knsAvatarAssetId != null &&
        current.knsObservedSha256Hex != null &&
        (knsObservedSha256Hex == null ||
            knsObservedSha256Hex == current.knsObservedSha256Hex)

private fun String.isValidKnsAvatarHttpsUrl(): Boolean =
    runCatching {
        val uri = URI(this)
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            !uri.host.isNullOrBlank() &&
            uri.rawFragment == null
    }.getOrDefault(false)

/**
 * The local profile and the avatars of remote owners, per wallet scope, kept in
 * ProfilePresentationSqlStore with their images as managed visual assets.
 */
class AlneMexProfileStore(
    context: Context,
    private val walletScopeOverride: String? = null,
    private val boundedSqlReads: Boolean = false,
) {
    // The application context is held instead of the caller's, so a long-lived store keeps no
    // Activity alive.
    private val appContext = context.applicationContext
    private val sqlStore = ProfilePresentationSqlStore(appContext)
    private val visualStore = AlneMexVisualAssetStore(appContext)

    /** The override, else the stored wallet's address; trimmed and lowercased, null when blank. */
    fun currentWalletScopeOrNull(): String? =
        (walletScopeOverride ?: runCatching { WalletRepository(appContext).loadStoredWallet()?.address }.getOrNull())
            ?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty)

    // With no wallet scope the owner itself serves as the scope. A missing row yields default
    // settings, not null.
    fun loadLocal(walletAddress: String): AlneMexLocalProfileSettings {
        val owner = normalizedAvatarOwner(walletAddress)
        val scope = currentWalletScopeOrNull() ?: owner
        return read(scope, owner, localProfilePresentationScope)?.toLocalModel() ?: AlneMexLocalProfileSettings()
    }

    /** A legacy image path is taken into the visual store so the row names a managed asset. */
    fun saveLocal(walletAddress: String, settings: AlneMexLocalProfileSettings): AlneMexLocalProfileSettings {
        val owner = normalizedAvatarOwner(walletAddress)
        // The check applies to the normalized owner, so an address that normalizes to empty throws
        // IllegalArgumentException.
        require(owner.isNotEmpty()) { "Profile owner is missing." }
        val scope = currentWalletScopeOrNull() ?: owner
        // When the import yields null, the original path and asset id are kept as they were.
        val asset = settings.avatarImagePath?.let {
            visualStore.importLegacyPath(it, AlneMexVisualAssetRole.LocalProfileAvatar, scope, owner)
        }
        // A non-positive updatedAtMillis is replaced by the current time, and a missing presented
        // owner becomes the owner.
        val stored = settings.copy(
            avatarImagePath = asset?.file?.absolutePath ?: settings.avatarImagePath,
            avatarAssetId = asset?.assetId ?: settings.avatarAssetId,
            presentedOwnerAddress = settings.presentedOwnerAddress ?: owner,
            updatedAtMillis = settings.updatedAtMillis.takeIf { it > 0L } ?: System.currentTimeMillis(),
        )
        // The result is what the store holds after the write, not the copy built above.
        return sqlStore.upsertAndReadBack(stored.toSqlEntity(scope, owner)).toLocalModel()
    }

    fun loadRemote(ownerAddress: String): AlneMexRemoteProfileAvatar? {
        // Remote rows exist only under a real wallet scope, so without one nothing is found.
        val scope = currentWalletScopeOrNull() ?: return null
        return read(scope, normalizedAvatarOwner(ownerAddress), remoteProfilePresentationScope)?.toRemoteModel()
    }

    fun loadAllRemoteForCurrentScope(): List<AlneMexRemoteProfileAvatar> {
        val scope = currentWalletScopeOrNull() ?: return emptyList()
        return sqlStore.list(scope, remoteProfilePresentationScope).map { it.toRemoteModel() }
    }

    /** Stores a remote avatar unless a newer one is already held; true when it was written. */
    fun applyRemoteAvatar(avatar: AlneMexRemoteProfileAvatar): Boolean {
        val scope = currentWalletScopeOrNull() ?: return false
        val owner = normalizedAvatarOwner(avatar.ownerAddress)
        if (owner.isEmpty()) return false
        val current = loadRemote(owner)
        // Only a strictly newer stored row blocks the write, and an equal timestamp overwrites.
        // For example, an incoming 100 replaces a stored 100 but not a stored 101.
        if (current != null && current.updatedAtMillis > avatar.updatedAtMillis) return false
        // Any KNS fields on the incoming avatar are dropped. With no stored row they reset to null
        // and 0.
        val merged = avatar.copy(
            ownerAddress = owner,
            // The KNS materialization belongs to this device and survives a manifest update.
            knsLocalImagePath = current?.knsLocalImagePath,
            knsAvatarAssetId = current?.knsAvatarAssetId,
            knsAvatarUrl = current?.knsAvatarUrl,
            knsObservedSha256Hex = current?.knsObservedSha256Hex,
            knsUpdatedAtMillis = current?.knsUpdatedAtMillis ?: 0L,
        )
        // The read-back result is not inspected, and a completed upsert counts as success.
        sqlStore.upsertAndReadBack(merged.toSqlEntity(scope))
        return true
    }

    /** Takes a remote avatar's downloaded image into the visual store; true when it names an asset. */
    fun materializeRemoteAvatar(ownerAddress: String): Boolean {
        val scope = currentWalletScopeOrNull() ?: return false
        val current = loadRemote(ownerAddress) ?: return false
        // An asset that already resolves counts as materialized, so repeated calls do not import
        // again.
        if (remoteAvatarAsset(scope, current) != null) return true
        // The asset is filed under presentedOwnerAddress, the same owner that remoteAvatarAsset
        // later resolves with.
        val asset = visualStore.importLegacyPath(
            current.localImagePath,
            AlneMexVisualAssetRole.RemoteProfileAvatar,
            scope,
            current.presentedOwnerAddress,
        ) ?: return false
        // A signed state that does not match the imported asset leaves the row unchanged and
        // reports false.
        if (current.avatarStateV2 != null && !current.avatarStateV2.matchesAsset(asset)) return false
        sqlStore.upsertAndReadBack(
            current.copy(localImagePath = asset.file.absolutePath, avatarAssetId = asset.assetId).toSqlEntity(scope),
        )
        return true
    }

    fun localAvatarAsset(walletScope: String): AlneMexVisualAsset? {
        val owner = normalizedAvatarOwner(walletScope)
        // walletScope serves as both scope and owner, so only a row stored with scope equal to
        // owner is seen, whatever the current wallet scope is.
        val local = read(owner, owner, localProfilePresentationScope)?.toLocalModel() ?: return null
        val asset = visualStore.resolve(owner, local.presentedOwnerAddress ?: owner, local.avatarAssetId, AlneMexVisualAssetRole.LocalProfileAvatar)
            ?: return null
        // Without a signed state any resolved asset is returned; with one, the asset must match
        // it.
        return asset.takeIf { local.avatarStateV2 == null || local.avatarStateV2.matchesAsset(it) }
    }

    fun remoteAvatarAssetForState(stablePeerAddress: String, state: AvatarStateV2): AlneMexVisualAsset? {
        val scope = currentWalletScopeOrNull() ?: return null
        val remote = loadRemote(stablePeerAddress) ?: return null
        return remoteAvatarAsset(scope, remote)?.takeIf { state.matchesAsset(it) }
    }

    fun localKnsAvatarAssetForState(walletAddress: String, state: AvatarStateV2): AlneMexVisualAsset? {
        val owner = normalizedAvatarOwner(walletAddress)
        val local = read(owner, owner, localProfilePresentationScope)?.toLocalModel() ?: return null
        // The state must be a KNS state for the same URL the local row was materialized from.
        if (state.kind != ProfileAvatarKindV2.Kns || state.knsUrl != local.knsAvatarUrl) return null
        val asset = visualStore.resolve(owner, local.presentedOwnerAddress ?: owner, local.knsAvatarAssetId, AlneMexVisualAssetRole.LocalProfileAvatar)
            ?: return null
        // The asset's hash must equal the hash observed at download. It must also equal the
        // state's hash when the state names one.
        return asset.takeIf {
            local.knsObservedSha256Hex == it.sha256Hex &&
                (state.knsObservedSha256Hex == null || state.knsObservedSha256Hex == it.sha256Hex)
        }
    }

    fun remoteKnsAvatarAssetForState(contactAddress: String, state: AvatarStateV2): AlneMexVisualAsset? {
        val scope = currentWalletScopeOrNull() ?: return null
        val remote = loadRemote(contactAddress) ?: return null
        // After this filter, the binding below is checked against the requested state, not the one
        // stored on the row.
        if (!state.acceptsMaterializedKns(remote)) return null
        return visualStore.resolve(scope, remote.presentedOwnerAddress, remote.knsAvatarAssetId, AlneMexVisualAssetRole.RemoteProfileAvatar)
            ?.takeIf { remote.copy(avatarStateV2 = state).hasVerifiedKnsBinding(it) }
    }

    /** Canonical paths of every image that a profile row of the current scope names. */
    internal fun referencedVisualAssetPathsForCurrentScope(): Set<String> {
        val scope = currentWalletScopeOrNull() ?: return emptySet()
        // Local and remote rows of the scope are both scanned. Each contributes its own image path
        // and its KNS path.
        val rows = sqlStore.list(scope, localProfilePresentationScope) + sqlStore.list(scope, remoteProfilePresentationScope)
        return rows.asSequence()
            .flatMap { row ->
                when (row.presentationScope) {
                    localProfilePresentationScope -> row.toLocalModel().let { sequenceOf(it.avatarImagePath, it.knsLocalImagePath) }
                    else -> row.toRemoteModel().let { sequenceOf(it.localImagePath, it.knsLocalImagePath) }
                }
            }
            .mapNotNull { path -> path?.trim()?.takeIf(String::isNotEmpty) }
            .mapNotNull { path -> runCatching { File(path).canonicalFile.absolutePath }.getOrNull() }
            .toSet()
    }

    /** Crops the picked image to a square avatar file and returns its path. */
    fun saveAvatarImageFromUri(avatarId: String, uri: Uri, zoom: Float, offsetX: Float, offsetY: Float): String {
        // A null stream or an undecodable image raises IllegalArgumentException before any file is
        // written.
        val source = appContext.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalArgumentException("Profilbild konnte nicht gelesen werden.")
        try {
            return writeAvatar(avatarId) { canvas ->
                val destination = avatarCropDestination(source.width, source.height, avatarImageSize.toFloat(), zoom, offsetX, offsetY)
                canvas.drawBitmap(
                    source,
                    null,
                    RectF(destination.left, destination.top, destination.right, destination.bottom),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
            }
        } finally {
            // The decoded source is recycled even when writing the avatar throws.
            source.recycle()
        }
    }

    /** Draws the emoji centred on a plain background and returns the file's path. */
    fun saveAvatarImageFromEmoji(avatarId: String, emoji: String): String {
        // An emoji that is blank after trimming is rejected before any bitmap is created.
        val text = emoji.trim().takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("Emoji fehlt.")
        return writeAvatar(avatarId) { canvas ->
            canvas.drawColor(Color.rgb(0x1E, 0x23, 0x30))
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // 0.6 of 512 gives a 307.2-pixel text size.
                textSize = avatarImageSize * 0.6f
                textAlign = Paint.Align.CENTER
            }
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down to centre the glyph box. With ascent -280 and descent 70, the baseline is 256 +
            // 105 = 361.
            val baseline = avatarImageSize / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(text, avatarImageSize / 2f, baseline, paint)
        }
    }

    fun clearLocalKnsAvatarMaterialization(ownerAddress: String): Boolean {
        val owner = normalizedAvatarOwner(ownerAddress)
        // Unlike loadLocal, this has no owner fallback, so without a wallet scope nothing is
        // cleared.
        val scope = currentWalletScopeOrNull() ?: return false
        val local = read(scope, owner, localProfilePresentationScope)?.toLocalModel() ?: return false
        // Returns false when none of asset id, path or URL is set; an observed hash alone does not
        // count.
        if (local.knsAvatarAssetId == null && local.knsLocalImagePath == null && local.knsAvatarUrl == null) return false
        // All KNS fields are cleared together and the KNS timestamp returns to 0, so no partial
        // binding remains.
        sqlStore.upsertAndReadBack(
            local.copy(knsLocalImagePath = null, knsAvatarAssetId = null, knsAvatarUrl = null, knsObservedSha256Hex = null, knsUpdatedAtMillis = 0L)
                .toSqlEntity(scope, owner),
        )
        return true
    }

    fun clearRemoteKnsAvatarMaterialization(ownerAddress: String): Boolean {
        val scope = currentWalletScopeOrNull() ?: return false
        val remote = loadRemote(ownerAddress) ?: return false
        // Same rule as the local case: with no asset id, path or URL there is nothing to clear.
        if (remote.knsAvatarAssetId == null && remote.knsLocalImagePath == null && remote.knsAvatarUrl == null) return false
        sqlStore.upsertAndReadBack(
            remote.copy(knsLocalImagePath = null, knsAvatarAssetId = null, knsAvatarUrl = null, knsObservedSha256Hex = null, knsUpdatedAtMillis = 0L)
                .toSqlEntity(scope),
        )
        return true
    }

    /** Binds the downloaded KNS image to the local profile while canCommit still holds. */
    fun applyLocalKnsAvatarMaterialization(
        contactAddress: String,
        sourceUrl: String,
        sourceFile: File,
        refreshedAtMillis: Long,
        canCommit: () -> Boolean,
    ): Boolean {
        // The URL is checked before any file is imported.
        if (!sourceUrl.isValidKnsAvatarHttpsUrl()) return false
        val owner = normalizedAvatarOwner(contactAddress)
        val scope = currentWalletScopeOrNull() ?: return false
        // The import runs before canCommit is asked, so when the commit is refused the asset has
        // already been stored but the row stays untouched.
        val asset = visualStore.importFile(sourceFile, AlneMexVisualAssetRole.LocalProfileAvatar, scope, owner)
        if (!canCommit()) return false
        // loadLocal resolves the same scope as above, so the row read here is the one rewritten
        // below.
        val local = loadLocal(owner)
        sqlStore.upsertAndReadBack(
            local.copy(
                knsLocalImagePath = asset.file.absolutePath,
                knsAvatarAssetId = asset.assetId,
                knsAvatarUrl = sourceUrl,
                knsObservedSha256Hex = asset.sha256Hex,
                knsUpdatedAtMillis = refreshedAtMillis,
            ).toSqlEntity(scope, owner),
        )
        return true
    }

    /** Binds the downloaded KNS image to a contact's avatar row while canCommit still holds. */
    fun applyRemoteKnsAvatarMaterialization(
        contactAddress: String,
        sourceUrl: String,
        sourceFile: File,
        refreshedAtMillis: Long,
        canCommit: () -> Boolean,
    ): Boolean {
        if (!sourceUrl.isValidKnsAvatarHttpsUrl()) return false
        val owner = normalizedAvatarOwner(contactAddress)
        val scope = currentWalletScopeOrNull() ?: return false
        val asset = visualStore.importFile(sourceFile, AlneMexVisualAssetRole.RemoteProfileAvatar, scope, owner)
        if (!canCommit()) return false
        // A contact without a row gets a new one, dated refreshedAtMillis and carrying only the
        // KNS binding.
        val current = loadRemote(owner)
            ?: AlneMexRemoteProfileAvatar(ownerAddress = owner, emoji = null, fileReferenceJson = null, updatedAtMillis = refreshedAtMillis)
        val updated = current.copy(
            knsLocalImagePath = asset.file.absolutePath,
            knsAvatarAssetId = asset.assetId,
            knsAvatarUrl = sourceUrl,
            knsObservedSha256Hex = asset.sha256Hex,
            knsUpdatedAtMillis = refreshedAtMillis,
        )
        // An existing signed state must accept the new binding, meaning the same KNS URL and, if
        // it names a hash, the imported one. Otherwise nothing is written.
        if (updated.avatarStateV2 != null && !updated.avatarStateV2.acceptsMaterializedKns(updated)) return false
        sqlStore.upsertAndReadBack(updated.toSqlEntity(scope))
        return true
    }

    /** Drops a deleted contact's avatar row; true when none is left. */
    fun removeRemoteAvatarBindingForDeletedContact(peerAddress: String): Boolean {
        val scope = currentWalletScopeOrNull() ?: return false
        sqlStore.delete(scope, normalizedAvatarOwner(peerAddress), remoteProfilePresentationScope)
        // Success is judged by re-reading, not by the delete, so a row that was already absent
        // also yields true.
        return read(scope, normalizedAvatarOwner(peerAddress), remoteProfilePresentationScope) == null
    }

    /** An emoji avatar saved before images existed gets its image file once. */
    fun migrateLegacyEmojiAvatarIfNeeded(activeAddress: String?) {
        // A null address, or one that normalizes to empty, stops here.
        val owner = activeAddress?.let(::normalizedAvatarOwner)?.takeIf(String::isNotEmpty) ?: return
        val local = loadLocal(owner)
        val emoji = local.avatarEmoji?.trim()?.takeIf(String::isNotEmpty) ?: return
        // Only emoji-only profiles migrate. Once an image path is saved, later calls return here.
        if (!local.avatarImagePath.isNullOrBlank() || local.avatarStateV2 != null) return
        // writeAvatar sanitizes the file id, so characters in the owner other than letters,
        // digits, dot, underscore and hyphen become "_".
        saveLocal(owner, local.copy(avatarImagePath = saveAvatarImageFromEmoji("emoji-$owner", emoji)))
    }

    /** Installs a contact's verified avatar state, with its already stored image for an image state. */
    fun activateRemoteAvatarV2(stablePeerAddress: String, verifiedState: AvatarStateV2, asset: AlneMexVisualAsset?): Boolean {
        // For an image state the asset's hash must equal the state's content hash. Other kinds may
        // come without an asset.
        if (verifiedState.kind == ProfileAvatarKindV2.Image && asset?.sha256Hex != verifiedState.contentSha256Hex) return false
        // applyRemoteAvatar refuses a state older than the stored row and keeps the row's KNS
        // binding.
        return applyRemoteAvatar(
            AlneMexRemoteProfileAvatar(
                ownerAddress = stablePeerAddress,
                emoji = verifiedState.emoji,
                fileReferenceJson = null,
                localImagePath = asset?.file?.absolutePath,
                updatedAtMillis = verifiedState.updatedAtMillis,
                avatarAssetId = asset?.assetId,
                avatarStateV2 = verifiedState,
            ),
        )
    }

    /** Stores a downloaded image for a contact's verified image state, then installs the state. */
    fun importRemoteAvatarV2(stablePeerAddress: String, source: File, verifiedState: AvatarStateV2): Boolean {
        val scope = currentWalletScopeOrNull() ?: return false
        // An image state without a content hash cannot be imported.
        val expected = verifiedState.contentSha256Hex ?: return false
        // The expected hash is handed to importFile, and any exception from the import becomes
        // false.
        val asset = runCatching {
            visualStore.importFile(source, AlneMexVisualAssetRole.RemoteProfileAvatar, scope, normalizedAvatarOwner(stablePeerAddress), expected)
        }.getOrNull() ?: return false
        return activateRemoteAvatarV2(stablePeerAddress, verifiedState, asset)
    }

    /** The retained image of a contact that has only an unsigned (v1) avatar record. */
    internal fun materializedLegacyRemoteAvatarAsset(contactAddress: String): AlneMexVisualAsset? {
        val scope = currentWalletScopeOrNull() ?: return null
        // Rows that carry a signed state are excluded.
        val remote = loadRemote(contactAddress)?.takeIf { it.avatarStateV2 == null } ?: return null
        return remoteAvatarAsset(scope, remote)
    }

    /** The retained KNS image of a contact without a signed avatar state, when its hash is the observed one. */
    internal fun materializedLegacyRemoteKnsAvatarAsset(contactAddress: String): AlneMexVisualAsset? {
        val scope = currentWalletScopeOrNull() ?: return null
        val remote = loadRemote(contactAddress)?.takeIf { it.avatarStateV2 == null } ?: return null
        // The KNS asset is returned only when its hash equals the hash recorded at download.
        return visualStore.resolve(scope, remote.presentedOwnerAddress, remote.knsAvatarAssetId, AlneMexVisualAssetRole.RemoteProfileAvatar)
            ?.takeIf { it.sha256Hex == remote.knsObservedSha256Hex }
    }

    /**
     * The legacy profile preferences (alnemex_profile_store_v1) that belong to walletAddress and
     * contacts, as stored: the wallet's "local:" rows and the "remote:" rows of those contacts.
     */
    internal fun portableLegacyPreferenceProjectionForBackup(walletAddress: String, contacts: Collection<String>): Map<String, String> {
        val wallet = normalizedAvatarOwner(walletAddress)
        val owners = contacts.map(::normalizedAvatarOwner).toSet()
        // Entries whose values are not strings are skipped.
        return appContext.getSharedPreferences("alnemex_profile_store_v1", Context.MODE_PRIVATE).all.mapNotNull { (key, value) ->
            val raw = value as? String ?: return@mapNotNull null
            // Keys containing "remote:" are matched by the ownerAddress inside their JSON value,
            // not by the key text.
            val keep = if (key.contains("remote:")) {
                normalizedAvatarOwner(runCatching { JSONObject(raw).optString("ownerAddress") }.getOrNull()) in owners
            } else {
                // For local keys the owner is the text after the last "local:". For example, a key
                // ending in "local:ABC" is compared by normalized "ABC".
                key.contains("local:") && normalizedAvatarOwner(key.substringAfterLast("local:")) == wallet
            }
            (key to raw).takeIf { keep }
        }.toMap()
    }

    // The choice between bounded and plain reads is fixed at construction.
    private fun read(scope: String, owner: String, presentationScope: String) =
        if (boundedSqlReads) sqlStore.getBounded(scope, owner, presentationScope) else sqlStore.get(scope, owner, presentationScope)

    // The lookup uses presentedOwnerAddress and avatarAssetId, the same owner and id that
    // materializeRemoteAvatar stores.
    private fun remoteAvatarAsset(scope: String, remote: AlneMexRemoteProfileAvatar): AlneMexVisualAsset? =
        visualStore.resolve(scope, remote.presentedOwnerAddress, remote.avatarAssetId, AlneMexVisualAssetRole.RemoteProfileAvatar)

    private fun writeAvatar(avatarId: String, draw: (Canvas) -> Unit): String {
        // Characters other than ASCII letters, digits, dot, underscore and hyphen become "_", so
        // "emoji-a:b" writes "emoji-a_b.png". An id that is empty after trimming throws.
        val name = avatarId.trim().replace(Regex("[^A-Za-z0-9._-]"), "_").takeIf(String::isNotEmpty)
            ?: throw IllegalArgumentException("Avatar id fehlt.")
        val directory = File(appContext.filesDir, "alnemex-profile").apply { mkdirs() }
        val bitmap = Bitmap.createBitmap(avatarImageSize, avatarImageSize, Bitmap.Config.ARGB_8888)
        try {
            draw(Canvas(bitmap))
            val target = File(directory, "$name.png")
            // The PNG is written to a temporary file first and then renamed, so the target name is
            // bound only once a complete PNG exists.
            val temporary = File(directory, "$name.png.tmp")
            // A failed compress or rename throws IllegalStateException through check.
            temporary.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "Avatar konnte nicht geschrieben werden." } }
            check(temporary.renameTo(target)) { "Avatar konnte nicht geschrieben werden." }
            return target.absolutePath
        } finally {
            // The bitmap is recycled on every path, including failures.
            bitmap.recycle()
        }
    }

    private companion object {
        /**
         * Side length in pixels of the square avatar bitmap, used both for the canvas and for the
         * emoji text layout.
         */
        const val avatarImageSize = 512
    }
}
