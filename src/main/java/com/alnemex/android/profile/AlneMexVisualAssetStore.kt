/*
 * Stores profile avatar and contact-wallpaper images under the app's files directory, each named
 * by its SHA-256 content hash and placed in per-wallet-scope and per-owner directories whose names
 * are hashes of the normalized scope and owner strings. Imports check size, dimensions, format and
 * PNG chunk layout, then copy through a dot-prefixed staging file, re-hash it and publish with an
 * atomic move; avatar imports also produce a PNG thumbnail of at most 256 pixels per side in a
 * sibling thumbnails directory. Lookups re-run the hash and image checks, and results are memoized
 * in a shared LRU cache that stays valid only while file size and modification time are unchanged.
 * Modification times double as last-access stamps, which pruning reads to order unreferenced
 * assets oldest first. Mutating calls run inside
 * WalletV2AdvancedPersistenceGate.withExternalMutation, and the bulk thumbnail and prune passes
 * also hold a process-wide fair lock.
 */
package com.alnemex.android.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * Instances hold only the application context and root path; the verification cache and the
 * binding lock live in the companion, so every instance in the process shares them.
 */
internal class AlneMexVisualAssetStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * storeRootDirectoryName contains a slash, so the root is two nested directories below
     * filesDir.
     */
    private val storeRoot = File(appContext.filesDir, storeRootDirectoryName)

    /**
     * Content-addressed import that returns the published asset. If an identical file already
     * exists it is reused. All validation failures surface as IllegalArgumentException from
     * require. Avatar roles also get a thumbnail before the method returns.
     */
    fun importFile(
        source: File,
        role: AlneMexVisualAssetRole,
        walletScope: String,
        presentedOwner: String,
        expectedSha256Hex: String? = null,
        repairCorruptTargetFromValidatedSource: Boolean = false,
    ): AlneMexVisualAsset = WalletV2AdvancedPersistenceGate.withExternalMutation {
        // Both parts are trimmed and lowercased, so "Alice " and "alice" bind to the same owner
        // directory.
        val scope = normalizedBindingPart(walletScope, "Visual wallet scope")
        val owner = normalizedBindingPart(presentedOwner, "Visual presented owner")
        // The no-follow check rejects a source that is a symlink, even when the link points to a
        // valid image.
        require(isRegularFileNoFollow(source) && source.canRead()) { "Visual asset is unreadable." }
        val limits = limitsFor(role)
        // The raw size is checked before any decoding. Zero-length files fail. A 3 MiB file fails
        // the 2 MiB avatar limit but passes the 8 MiB wallpaper limit.
        require(source.length() in 1L..limits.maxBytes) { "Visual asset size is unsupported." }

        // inspectImage applies only the global caps (1800 px per side, 3,240,000 pixels) and the
        // PNG static check; the tighter per-role limits follow.
        val descriptor = inspectImage(source)
        require(descriptor.mimeType in limits.allowedMimeTypes) {
            "Visual asset format is unsupported for its role."
        }
        // The products are computed as Long so large sides cannot overflow Int. A 1280×1280 avatar
        // gives exactly 1,638,400 pixels and passes.
        require(
            descriptor.width <= limits.maxDimension &&
                descriptor.height <= limits.maxDimension &&
                descriptor.width.toLong() * descriptor.height.toLong() <= limits.maxPixels,
        ) { "Visual asset dimensions are unsupported for its role." }

        // This hash of the source is later compared with the staged copy and the published copy,
        // so any change between reads is detected.
        val actualHash = sha256Hex(source)
        // The caller's hash is trimmed and lowercased, so uppercase hex still matches; a blank
        // value counts as no expectation.
        val expected = expectedSha256Hex?.trim()?.lowercase(AssetLocale)?.takeIf(String::isNotEmpty)
        require(expected == null || expected == actualHash) { "Visual asset hash mismatch." }

        val extension = extensionForMimeType(descriptor.mimeType)
        // Creates the nested scope/owner/assets directories if they are missing and sets
        // owner-only permissions on the assets leaf.
        val assets = ensureAssetsDirectoryNormalized(scope, owner)
        // The file name comes from the hash and the decoded MIME type, not from the source name,
        // so "photo.jpeg" holding PNG data is stored as <hash>.png.
        val target = File(assets, "$actualHash.$extension")
        // Existence is tested without following links, so a dangling symlink at the target name
        // counts as present.
        val targetExists = Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)
        // Only a regular file directly in the assets directory, with matching length and hash,
        // counts as already published.
        if (
            targetExists &&
                isRegularFileNoFollow(target, assets) &&
                target.length() == source.length() &&
                sha256Hex(target) == actualHash
        ) {
            // Complete identical content already has a stable canonical identity.
        } else {
            // Anything else at the target name (different bytes, a symlink, a directory) is
            // rejected unless the repair flag is set; with the flag, the move below replaces it.
            require(!targetExists || repairCorruptTargetFromValidatedSource) {
                "Visual asset target collision."
            }
            // The dot prefix keeps listAssets from seeing the staging file, and its name fails the
            // hash pattern in retentionCandidates. The random UUID keeps concurrent imports of the
            // same content from sharing a staging path.
            val staging = File(assets, ".$actualHash.${UUID.randomUUID().toString().lowercase(AssetLocale)}.staging")
            try {
                // createNewFile fails when the name already exists, so an existing file at the
                // staging path is never overwritten.
                require(staging.createNewFile()) { "Visual asset staging path could not be reserved." }
                source.inputStream().use { input ->
                    staging.outputStream().use { output ->
                        input.copyTo(output)
                        // The copy is synced before the move, so the bytes reach storage before
                        // the file becomes visible under its final name.
                        output.fd.sync()
                    }
                }
                // Re-hashing the staged copy catches a source that changed between the first hash
                // and the copy.
                require(staging.length() == source.length() && sha256Hex(staging) == actualHash) {
                    "Visual asset changed during import."
                }
                // Staging and target share a directory, which the atomic move relies on.
                // REPLACE_EXISTING is what lets the repair path overwrite a corrupt target.
                Files.move(
                    staging.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                // Re-checks after publication that the target is a regular file directly in the
                // assets directory and still holds the hashed bytes.
                require(isRegularFileNoFollow(target, assets)) { "Visual asset publication path is invalid." }
                require(target.length() == source.length() && sha256Hex(target) == actualHash) {
                    "Visual asset publication verification failed."
                }
                // The file is opened read-write only to sync the published target.
                RandomAccessFile(target, "rw").use { it.fd.sync() }
            } finally {
                // After a successful move the staging path no longer exists, so this delete only
                // clears leftovers from failed attempts.
                staging.delete()
            }
        }

        require(role in AlneMexVisualAssetRole.entries)
        val asset = AlneMexVisualAsset(
            walletScope = scope,
            presentedOwner = owner,
            assetId = assetIdForHash(actualHash),
            sha256Hex = actualHash,
            file = target,
            mimeType = descriptor.mimeType,
            sizeBytes = target.length(),
            width = descriptor.width,
            height = descriptor.height,
        )
        // Only the two avatar roles get a thumbnail here. A thumbnail failure throws out of
        // importFile even though the asset file is already published.
        if (role == AlneMexVisualAssetRole.LocalProfileAvatar || role == AlneMexVisualAssetRole.RemoteProfileAvatar) {
            ensureAvatarThumbnailInternal(asset)
        }
        asset
    }

    /**
     * Looks up a stored asset by id and returns null, never throwing, for bad input, a missing
     * file or any failed check. A cache hit skips hashing and decoding.
     */
    fun resolve(
        walletScope: String,
        presentedOwner: String,
        assetId: String?,
        role: AlneMexVisualAssetRole,
    ): AlneMexVisualAsset? {
        val scope = runCatching { normalizedBindingPart(walletScope, "Visual wallet scope") }.getOrNull() ?: return null
        val owner = runCatching { normalizedBindingPart(presentedOwner, "Visual presented owner") }.getOrNull() ?: return null
        // Only "sha256:" followed by 64 hex digits is accepted, case-insensitively.
        val hash = hashFromAssetId(assetId) ?: return null
        val directory = assetsDirectory(scope, owner)
        if (!directory.isDirectory) {
            return null
        }

        // Tries jpg, then png, then webp; the first readable regular file directly in the
        // directory wins. If <hash>.jpg and <hash>.png both exist, only the jpg is ever examined.
        val file = supportedExtensions
            .asSequence()
            .map { File(directory, "$hash.$it") }
            .firstOrNull { isRegularFileNoFollow(it, directory) && it.canRead() }
            ?: return null
        // The key includes role and absolute path, so a file verified as a wallpaper is verified
        // again under an avatar role, whose limits are stricter.
        val key = VisualAssetVerificationKey(scope, owner, hash, role, file.absolutePath)
        // A cached entry is used only while size and modification time still match.
        // touchAvatarAccess rewrites the modification time, so the next resolve after a touch
        // verifies the file again.
        cachedVerifiedAsset(key, file.length(), file.lastModified())?.let { return it }
        val verified = runCatching<AlneMexVisualAsset?> {
            val limits = limitsFor(role)
            val size = file.length()
            // On a miss the whole file is hashed, so a file that was edited in place or renamed to
            // another hash resolves to null.
            if (size !in 1L..limits.maxBytes || sha256Hex(file) != hash) {
                return@runCatching null
            }
            val descriptor = inspectImage(file)
            if (
                descriptor.mimeType !in limits.allowedMimeTypes ||
                descriptor.width > limits.maxDimension ||
                descriptor.height > limits.maxDimension ||
                descriptor.width.toLong() * descriptor.height.toLong() > limits.maxPixels
            ) {
                // Role limits are applied again because a file may be resolved under a different
                // role than it was imported with. For example, a 1600-px-wide wallpaper resolves
                // as ContactWallpaper but gives null for either avatar role.
                return@runCatching null
            }
            AlneMexVisualAsset(
                walletScope = scope,
                presentedOwner = owner,
                assetId = assetIdForHash(hash),
                sha256Hex = hash,
                file = file,
                mimeType = descriptor.mimeType,
                sizeBytes = file.length(),
                width = descriptor.width,
                height = descriptor.height,
            )
        }.getOrNull()
        // Only successful verifications are cached; failures are recomputed on every call.
        verified?.let { cacheVerifiedAsset(key, it.sizeBytes, file.lastModified(), it) }
        return verified
    }

    /**
     * Maps a file path back to an asset id. The canonical path must sit directly in this scope and
     * owner's assets directory, and resolve must return that same file. If both <hash>.jpg and
     * <hash>.png exist, a path to the png gives null because resolve picks the jpg.
     */
    fun assetIdForManagedPath(
        walletScope: String,
        presentedOwner: String,
        path: String?,
        role: AlneMexVisualAssetRole,
    ): String? {
        val file = File(path?.trim()?.takeIf { it.isNotEmpty() } ?: return null)
        // The given path itself must not be a symlink. Canonicalization then resolves links and
        // ".." in its parents before the directory comparison.
        if (!isRegularFileNoFollow(file)) return null
        val canonical = runCatching { file.canonicalFile }.getOrNull() ?: return null
        val expectedDirectory = runCatching {
            assetsDirectory(
                normalizedBindingPart(walletScope, "Visual wallet scope"),
                normalizedBindingPart(presentedOwner, "Visual presented owner"),
            ).canonicalFile
        }.getOrNull() ?: return null
        // Comparing canonical parents also rejects files in nested subdirectories of the assets
        // directory.
        if (canonical.parentFile != expectedDirectory) return null

        // The hash is the text before the first dot of the file name.
        val hash = canonical.name.substringBefore('.').lowercase(AssetLocale)
        if (!sha256Pattern.matches(hash)) return null
        val assetId = assetIdForHash(hash)
        val resolvesToPath = runCatching {
            resolve(walletScope, presentedOwner, assetId, role)?.file?.canonicalFile == canonical
        }.getOrDefault(false)
        return assetId.takeIf { resolvesToPath }
    }

    /**
     * Re-imports an image from a fixed set of app directories. It returns null on any failure,
     * passes no expected hash and never repairs a corrupt target.
     */
    fun importLegacyPath(
        path: String?,
        role: AlneMexVisualAssetRole,
        walletScope: String,
        presentedOwner: String,
    ): AlneMexVisualAsset? {
        val file = File(path?.trim()?.takeIf { it.isNotEmpty() } ?: return null)
        if (!isRegularFileNoFollow(file) || !file.canRead()) return null
        // A readable file outside the allowed roots is still refused.
        if (!isAllowedLegacySource(file)) return null
        return runCatching {
            importFile(file, role, walletScope, presentedOwner)
        }.getOrNull()
    }

    fun isManagedPath(
        walletScope: String,
        presentedOwner: String,
        path: String?,
        role: AlneMexVisualAssetRole,
    ): Boolean = assetIdForManagedPath(walletScope, presentedOwner, path, role) != null

    /**
     * Scans one owner's assets directory and resolves every hash-named file under the given role,
     * so corrupt or role-disallowed files drop out. distinctBy removes the duplicate that appears
     * when <hash>.jpg and <hash>.png both resolve to the same asset. Because every id shares the
     * prefix, sorting by assetId orders the list by hash, not by time.
     */
    fun listAssets(
        walletScope: String,
        presentedOwner: String,
        role: AlneMexVisualAssetRole,
    ): List<AlneMexVisualAsset> {
        val scope = runCatching { normalizedBindingPart(walletScope, "Visual wallet scope") }.getOrNull() ?: return emptyList()
        val owner = runCatching { normalizedBindingPart(presentedOwner, "Visual presented owner") }.getOrNull() ?: return emptyList()
        val directory = assetsDirectory(scope, owner)
        if (!directory.isDirectory) return emptyList()
        return directory.listFiles()
            .orEmpty()
            .asSequence()
            .filter { !it.name.startsWith('.') && isRegularFileNoFollow(it, directory) }
            .mapNotNull { candidate ->
                val hash = candidate.name.substringBefore('.').lowercase(AssetLocale)
                if (!sha256Pattern.matches(hash)) return@mapNotNull null
                resolve(scope, owner, assetIdForHash(hash), role)
            }
            .distinctBy { it.sha256Hex }
            .sortedBy { it.assetId }
            .toList()
    }

    /**
     * A thumbnail lives at <owner dir>/thumbnails/<hash>.png. It is returned only if it is a
     * regular file of at most 1 MiB that decodes as PNG with each side from 1 to 256; otherwise
     * the result is null and callers generate a new one.
     */
    fun resolveAvatarThumbnail(asset: AlneMexVisualAsset): File? {
        val assetDirectory = asset.file.parentFile ?: return null
        // A thumbnail is not returned when its source asset is no longer a regular file.
        if (!isRegularFileNoFollow(asset.file, assetDirectory)) return null
        val directory = thumbnailDirectoryForAsset(asset)
        val file = File(directory, "${asset.sha256Hex}.png")
        if (!isRegularFileNoFollow(file, directory) || !file.canRead()) return null
        return runCatching {
            require(file.length() in 1L..maxAvatarThumbnailBytes)
            val descriptor = inspectImage(file)
            require(descriptor.mimeType == "image/png")
            require(descriptor.width in 1..avatarThumbnailMaxDimension)
            require(descriptor.height in 1..avatarThumbnailMaxDimension)
            file
        }.getOrNull()
    }

    /**
     * Public entry that runs thumbnail generation inside the persistence gate. importFile calls
     * the internal version directly because it already runs inside the gate.
     */
    fun ensureAvatarThumbnail(asset: AlneMexVisualAsset): File = WalletV2AdvancedPersistenceGate.withExternalMutation {
        ensureAvatarThumbnailInternal(asset)
    }

    /**
     * Stamps the asset's modification time, and the thumbnail's if accepted, as a last-access
     * time. retentionCandidates takes the earlier of the two stamps, so touching both moves a
     * recently shown avatar later in the pruning order. Returns false for a non-positive time, a
     * missing asset or any I/O failure.
     */
    fun touchAvatarAccess(
        asset: AlneMexVisualAsset,
        thumbnail: File?,
        accessedAtMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        if (accessedAtMillis <= 0L) return false
        val assetDirectory = asset.file.parentFile ?: return false
        if (!isRegularFileNoFollow(asset.file, assetDirectory)) return false
        // The thumbnail is touched only if it is a regular file named <hash>.png; otherwise it is
        // ignored and the call does not fail.
        val verifiedThumbnail = thumbnail?.takeIf {
            it.parentFile?.let { parent -> isRegularFileNoFollow(it, parent) } == true &&
                it.name == "${asset.sha256Hex}.png"
        }
        val accessTime = FileTime.fromMillis(accessedAtMillis)
        return runCatching {
            // The asset is stamped first. If that throws, the thumbnail is left alone and the
            // result is false.
            Files.setLastModifiedTime(asset.file.toPath(), accessTime)
            verifiedThumbnail?.let { Files.setLastModifiedTime(it.toPath(), accessTime) }
            true
        }.getOrDefault(false)
    }

    /**
     * Creates missing avatar thumbnails for referenced files inside one wallet scope and returns
     * how many it created, at most maximumAssets. It runs under withBindingTransaction.
     * canContinue is checked before each candidate so a caller can stop early. An invalid scope
     * gives 0 rather than an exception.
     */
    internal fun ensureMissingAvatarThumbnailsForManagedPaths(
        walletScope: String,
        referencedCanonicalPaths: Collection<String>,
        maximumAssets: Int,
        canContinue: () -> Boolean = { true },
    ): Int = withBindingTransaction {
        if (maximumAssets <= 0 || !canContinue()) return@withBindingTransaction 0
        val scope = runCatching { normalizedBindingPart(walletScope, "Visual wallet scope") }.getOrNull()
            ?: return@withBindingTransaction 0
        val scopeDirectory = runCatching { File(storeRoot, scopeTag(scope)).canonicalFile }.getOrNull()
            ?: return@withBindingTransaction 0
        var created = 0
        // Paths are canonicalized, de-duplicated and sorted, so repeated runs with a small maximum
        // visit files in the same order.
        referencedCanonicalPaths
            .asSequence()
            .mapNotNull { path -> runCatching { File(path).canonicalFile }.getOrNull() }
            .distinctBy { it.path }
            .sortedBy { it.path }
            .forEach { candidate ->
                if (created >= maximumAssets || !canContinue()) return@forEach
                val assetsDirectory = candidate.parentFile ?: return@forEach
                val ownerDirectory = assetsDirectory.parentFile ?: return@forEach
                if (
                    assetsDirectory.name != assetsLeafDirectoryName ||
                        ownerDirectory.parentFile?.canonicalFile != scopeDirectory ||
                        !ownerDirectory.name.startsWith("owner-") ||
                        !isRegularFileNoFollow(candidate, assetsDirectory) ||
                        !candidate.canRead()
                ) {
                    return@forEach
                }

                val hash = candidate.name.substringBefore('.').lowercase(AssetLocale)
                if (!sha256Pattern.matches(hash)) return@forEach
                // A file that fails inspection (unsupported format, too large, animated PNG) is
                // skipped silently.
                val descriptor = runCatching { inspectImage(candidate) }.getOrNull() ?: return@forEach
                // The asset is built from the directory layout and decoded header alone; the
                // file's contents are not re-hashed here.
                val asset = AlneMexVisualAsset(
                    walletScope = scope,
                    presentedOwner = ownerDirectory.name,
                    assetId = assetIdForHash(hash),
                    sha256Hex = hash,
                    file = candidate,
                    mimeType = descriptor.mimeType,
                    sizeBytes = candidate.length(),
                    width = descriptor.width,
                    height = descriptor.height,
                )
                // A file counts only when no valid thumbnail existed and generation succeeded;
                // generation errors are swallowed per file.
                if (resolveAvatarThumbnail(asset) == null &&
                    runCatching { ensureAvatarThumbnailInternal(asset) }.isSuccess
                ) {
                    created += 1
                }
            }
        created
    }

    /**
     * Deletes unreferenced asset files picked by selectUnreferencedVisualAssetsForPruning from the
     * oldest-first candidate list, along with their thumbnails, and reports statistics. Unlike the
     * thumbnail pass, an invalid scope throws here.
     */
    internal fun pruneUnreferencedAssets(
        walletScope: String,
        referencedCanonicalPaths: Set<String>,
        maximumUnreferencedBytes: Long = defaultMaximumUnreferencedBytes,
        maximumUnreferencedAssetCount: Int = defaultMaximumUnreferencedAssetCount,
    ): AlneMexVisualAssetPruneResult = withBindingTransaction {
      WalletV2AdvancedPersistenceGate.withExternalMutation {
        val scope = normalizedBindingPart(walletScope, "Visual wallet scope")
        // Referenced paths are canonicalized so they compare equal to the candidates' canonical
        // paths. Paths that fail canonicalization are dropped.
        val referenced = referencedCanonicalPaths.mapNotNull {
            runCatching { File(it).canonicalFile.absolutePath }.getOrNull()
        }.toSet()
        val retainedCandidates = retentionCandidates(scope)
        var deletedBlobCount = 0
        var deletedBytes = 0L
        selectUnreferencedVisualAssetsForPruning(
            candidates = retainedCandidates,
            referencedCanonicalPaths = referenced,
            maximumUnreferencedBytes = maximumUnreferencedBytes,
            maximumUnreferencedAssetCount = maximumUnreferencedAssetCount,
        ).forEach { candidate ->
            val asset = File(candidate.canonicalPath)
            val thumbnail = candidate.thumbnailPath?.let(::File)
            val assetParent = asset.parentFile
            val thumbnailParent = thumbnail?.parentFile
            // Immediately before deleting, the file must still be a regular file at the same
            // canonical path. Counters change only when delete returns true.
            if (
                assetParent != null &&
                isRegularFileNoFollow(asset, assetParent) &&
                asset.canonicalFile.absolutePath == candidate.canonicalPath &&
                asset.delete()
            ) {
                deletedBlobCount += 1
                // candidate.sizeBytes already includes the thumbnail's length as measured during
                // the scan.
                deletedBytes += candidate.sizeBytes
                // A thumbnail is removed only after its asset file has been deleted.
                if (thumbnail != null && thumbnailParent != null && isRegularFileNoFollow(thumbnail, thumbnailParent)) {
                    thumbnail.delete()
                }
            }
        }
        // Everything except the two removal counters comes from the scan taken before any
        // deletion.
        AlneMexVisualAssetPruneResult(
            scannedAssetCount = retainedCandidates.size,
            referencedAssetCount = retainedCandidates.count {
                it.canonicalPath in referenced
            },
            unreferencedBytesBefore = retainedCandidates
                .asSequence()
                .filter { it.canonicalPath !in referenced }
                .sumOf { it.sizeBytes },
            removedAssetCount = deletedBlobCount,
            removedBytes = deletedBytes,
        )
      }
    }

    /**
     * Computes <root>/wallet-<32 hex>/owner-<32 hex>/assets without creating anything. Invalid
     * scope or owner values throw.
     */
    fun assetsDirectory(walletScope: String, presentedOwner: String): File {
        val scope = normalizedBindingPart(walletScope, "Visual wallet scope")
        val owner = normalizedBindingPart(presentedOwner, "Visual presented owner")
        return File(File(File(storeRoot, scopeTag(scope)), ownerTag(owner)), assetsLeafDirectoryName)
    }

    /**
     * Returns an existing valid thumbnail or builds one: decode downsampled, scale to fit 256 px,
     * encode as PNG into a staging file, verify it, then atomically move it to <hash>.png. The
     * size limit uses asset.sizeBytes, the value recorded in the asset, not a fresh length.
     */
    private fun ensureAvatarThumbnailInternal(asset: AlneMexVisualAsset): File {
        resolveAvatarThumbnail(asset)?.let { return it }
        val assetDirectory = asset.file.parentFile
            ?: throw IllegalArgumentException("Avatar asset parent is missing.")
        require(isRegularFileNoFollow(asset.file, assetDirectory) && asset.file.canRead()) {
            "Avatar asset is unavailable for thumbnail generation."
        }
        require(asset.sizeBytes in 1L..maxAvatarBytes) {
            "Avatar asset is too large for thumbnail generation."
        }
        val thumbnails = ensureThumbnailDirectoryForAsset(asset)
        val target = File(thumbnails, "${asset.sha256Hex}.png")
        val staging = File(
            thumbnails,
            ".${asset.sha256Hex}.${UUID.randomUUID().toString().lowercase(AssetLocale)}.staging",
        )
        var sourceBitmap: Bitmap? = null
        var outputBitmap: Bitmap? = null
        try {
            require(staging.createNewFile()) { "Avatar thumbnail staging path could not be reserved." }

            // Decoding with inJustDecodeBounds reads only the header and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(asset.file.absolutePath, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Avatar thumbnail source is invalid." }
            // The sample size doubles until both sides fit within 512, twice the thumbnail size.
            // For 1280×960: 1280 > 512 gives 2, 640 > 512 gives 4, then 320×240 fits, so
            // sampleSize is 4.
            var sampleSize = 1
            while (
                bounds.outWidth / sampleSize > avatarThumbnailMaxDimension * 2 ||
                    bounds.outHeight / sampleSize > avatarThumbnailMaxDimension * 2
            ) {
                sampleSize *= 2
            }
            val decoded = BitmapFactory.decodeFile(
                asset.file.absolutePath,
                BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    // ARGB_8888 keeps the alpha channel for the PNG output.
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            ) ?: throw IllegalArgumentException("Avatar thumbnail source could not be decoded.")
            sourceBitmap = decoded
            // The scale is capped at 1, so small images are never enlarged. Decoded 320×240 gives
            // 256/320 = 0.8 and a 256×192 result; 200×100 gives 1 and reuses the decoded bitmap.
            val scale = minOf(
                1f,
                avatarThumbnailMaxDimension.toFloat() / max(decoded.width, decoded.height).toFloat(),
            )
            // max(1, …) stops a very thin image from rounding one side down to zero.
            val targetWidth = max(1, (decoded.width * scale).toInt())
            val targetHeight = max(1, (decoded.height * scale).toInt())
            val scaled = if (decoded.width == targetWidth && decoded.height == targetHeight) {
                decoded
            } else {
                Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
            }
            outputBitmap = scaled
            // check throws IllegalStateException if the encoder reports failure. The output is
            // synced before it is verified and moved.
            staging.outputStream().use { output ->
                check(scaled.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    "Avatar thumbnail could not be encoded."
                }
                output.fd.sync()
            }
            require(staging.length() in 1L..maxAvatarThumbnailBytes) {
                "Avatar thumbnail exceeds its local size limit."
            }
            // The staged file passes through the same header decoding and PNG chunk checks as
            // imported images.
            val stagedDescriptor = inspectImage(staging)
            require(
                stagedDescriptor.mimeType == "image/png" &&
                    stagedDescriptor.width in 1..avatarThumbnailMaxDimension &&
                    stagedDescriptor.height in 1..avatarThumbnailMaxDimension,
            ) { "Avatar thumbnail verification failed." }
            // REPLACE_EXISTING overwrites a thumbnail that resolveAvatarThumbnail rejected
            // earlier.
            Files.move(
                staging.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            require(isRegularFileNoFollow(target, thumbnails)) { "Avatar thumbnail publication path is invalid." }
            RandomAccessFile(target, "rw").use { it.fd.sync() }
            return target
        } finally {
            // The scaled bitmap is recycled only when it is a separate object, so an unscaled
            // decode is recycled exactly once, through sourceBitmap. The staging file is removed
            // on every exit path.
            if (outputBitmap != null && outputBitmap !== sourceBitmap && !outputBitmap.isRecycled) {
                outputBitmap.recycle()
            }
            sourceBitmap?.takeIf { !it.isRecycled }?.recycle()
            staging.delete()
        }
    }

    /**
     * Walks every owner directory in the scope and builds one candidate per hash-named asset. Each
     * size includes the thumbnail, and the access time is the earlier of the two modification
     * times. The result is sorted oldest first. Symlinked scope, owner or assets directories are
     * skipped.
     */
    private fun retentionCandidates(walletScope: String): List<AlneMexVisualAssetPruneCandidate> {
        val scopeDirectory = File(storeRoot, scopeTag(walletScope))
        if (!Files.isDirectory(scopeDirectory.toPath(), LinkOption.NOFOLLOW_LINKS) ||
            Files.isSymbolicLink(scopeDirectory.toPath())
        ) {
            return emptyList()
        }
        return scopeDirectory.listFiles().orEmpty().asSequence()
            .filter { file ->
                file.name.startsWith("owner-") &&
                    Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                    !Files.isSymbolicLink(file.toPath())
            }
            .flatMap { ownerDirectory ->
                val assetsDirectory = File(ownerDirectory, assetsLeafDirectoryName)
                val thumbnailsDirectory = File(ownerDirectory, "thumbnails")
                if (!Files.isDirectory(assetsDirectory.toPath(), LinkOption.NOFOLLOW_LINKS) ||
                    Files.isSymbolicLink(assetsDirectory.toPath())
                ) {
                    return@flatMap emptySequence()
                }
                assetsDirectory.listFiles().orEmpty().asSequence()
                    .filter { asset ->
                        val hash = asset.name.substringBefore('.').lowercase(AssetLocale)
                        val extension = asset.name.substringAfterLast('.', "")
                        sha256Pattern.matches(hash) &&
                            extension in supportedExtensions &&
                            isRegularFileNoFollow(asset, assetsDirectory)
                    }
                    .mapNotNull { asset ->
                        val canonicalPath = runCatching { asset.canonicalFile.absolutePath }.getOrNull()
                            ?: return@mapNotNull null
                        val hash = asset.name.substringBefore('.').lowercase(AssetLocale)
                        val thumbnail = File(thumbnailsDirectory, "$hash.png")
                            .takeIf { isRegularFileNoFollow(it, thumbnailsDirectory) }
                        val thumbnailCanonicalPath = thumbnail?.canonicalFile?.absolutePath
                        val size = asset.length() + (thumbnail?.length() ?: 0L)
                        // A modification time of 0 is mapped to Long.MAX_VALUE, so it never wins
                        // the min and a file with no time sorts last. An asset at 1000 with a
                        // thumbnail at 0 gives 1000.
                        val assetAccess = asset.lastModified().takeIf { it > 0L } ?: Long.MAX_VALUE
                        val thumbnailAccess = thumbnail?.lastModified()?.takeIf { it > 0L } ?: Long.MAX_VALUE
                        AlneMexVisualAssetPruneCandidate(
                            canonicalPath = canonicalPath,
                            thumbnailPath = thumbnailCanonicalPath,
                            sizeBytes = size,
                            lastModifiedMillis = min(assetAccess, thumbnailAccess),
                        )
                    }
            }
            .sortedBy { it.lastModifiedMillis }
            .toList()
    }

    /**
     * The thumbnails directory is the sibling of the asset's parent directory, so it is derived
     * from the file path alone.
     */
    private fun thumbnailDirectoryForAsset(asset: AlneMexVisualAsset): File {
        val ownerDirectory = asset.file.parentFile?.parentFile
            ?: throw IllegalArgumentException("Avatar asset owner directory is missing.")
        return File(ownerDirectory, "thumbnails")
    }

    /**
     * Creates the thumbnails directory when absent and rejects a symlink or non-directory at that
     * path.
     */
    private fun ensureThumbnailDirectoryForAsset(asset: AlneMexVisualAsset): File {
        val directory = thumbnailDirectoryForAsset(asset)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalArgumentException("Avatar thumbnail directory could not be created.")
        }
        require(directory.isDirectory && !Files.isSymbolicLink(directory.toPath())) {
            "Avatar thumbnail directory is unavailable."
        }
        // Clearing each permission for everyone and then granting it to the owner only leaves
        // owner-only rwx. The boolean results are ignored.
        directory.setReadable(false, false)
        directory.setWritable(false, false)
        directory.setExecutable(false, false)
        directory.setReadable(true, true)
        directory.setWritable(true, true)
        directory.setExecutable(true, true)
        return directory
    }

    fun ensureAssetsDirectory(walletScope: String, presentedOwner: String): File {
        return ensureAssetsDirectoryNormalized(
            normalizedBindingPart(walletScope, "Visual wallet scope"),
            normalizedBindingPart(presentedOwner, "Visual presented owner"),
        )
    }

    /**
     * Canonical paths are compared, so symlinks and ".." in the source are resolved before the
     * root test. A root that cannot be canonicalized is dropped from the list.
     */
    private fun isAllowedLegacySource(source: File): Boolean {
        val canonical = runCatching { source.canonicalFile }.getOrNull() ?: return false
        val roots = listOf(
            File(appContext.filesDir, "alnemex-profile"),
            File(appContext.filesDir, "alnemex-relay"),
            File(appContext.cacheDir, "alnemex-relay"),
            File(appContext.filesDir, "alnemex-chat-wallpapers"),
            storeRoot,
        ).mapNotNull { runCatching(it::getCanonicalFile).getOrNull() }
        // The separator suffix stops a sibling such as "alnemex-relay2" from matching the
        // "alnemex-relay" root.
        return roots.any { root ->
            canonical == root || canonical.path.startsWith(root.path + File.separator)
        }
    }

    /**
     * mkdirs creates any missing scope and owner parents. The symlink and permission steps apply
     * to the assets leaf.
     */
    private fun ensureAssetsDirectoryNormalized(walletScope: String, presentedOwner: String): File {
        val directory = assetsDirectory(walletScope, presentedOwner)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalArgumentException("Visual asset directory could not be created.")
        }
        require(directory.isDirectory && !Files.isSymbolicLink(directory.toPath())) {
            "Visual asset directory is unavailable."
        }
        // Same owner-only rwx sequence as for the thumbnails directory.
        directory.setReadable(false, false)
        directory.setWritable(false, false)
        directory.setExecutable(false, false)
        directory.setReadable(true, true)
        directory.setWritable(true, true)
        directory.setExecutable(true, true)
        return directory
    }

    /**
     * Reads only the image header. A failed decode leaves outWidth at -1, which fails the range
     * check. The MIME type comes from the decoded content, not the extension. PNGs also pass
     * through requireStaticImage.
     */
    private fun inspectImage(file: File): ImageDescriptor {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        require(width in 1..maxDimension && height in 1..maxDimension) {
            "Visual asset dimensions are unsupported."
        }
        require(width.toLong() * height.toLong() <= maxDecodedPixels) {
            "Visual asset decompression size is unsupported."
        }
        // Only the three supported MIME types pass, compared in trimmed lowercase.
        val mimeType = bounds.outMimeType
            ?.trim()
            ?.lowercase(AssetLocale)
            ?.takeIf { it in supportedMimeTypes }
            ?: throw IllegalArgumentException("Visual asset format is unsupported.")
        requireStaticImage(file, mimeType)
        return ImageDescriptor(width, height, mimeType)
    }

    private data class ImageDescriptor(
        val width: Int,
        val height: Int,
        val mimeType: String,
    )

    companion object {
        const val assetsLeafDirectoryName = "assets"
        const val thumbnailsLeafDirectoryName = "thumbnails"
        /**
         * Contains a slash, so it names two nested directories under filesDir.
         */
        const val storeRootDirectoryName = "alnemex-visual-assets-v1/scopes"
        /**
         * 8 MiB, which is 8,388,608 bytes.
         */
        const val maxAssetBytes = 8L * 1024L * 1024L
        const val maxDimension = 1800
        /**
         * Equals maxDimension squared: 1800 × 1800.
         */
        const val maxDecodedPixels = 3_240_000L
        const val maxAvatarBytes = 2L * 1024L * 1024L
        const val maxAvatarDimension = 1280
        /**
         * Equals maxAvatarDimension squared: 1280 × 1280.
         */
        const val maxAvatarDecodedPixels = 1_638_400L
        const val maxAvatarThumbnailBytes = 1L * 1024L * 1024L
        const val avatarThumbnailMaxDimension = 256
        const val defaultMaximumUnreferencedBytes = 64L * 1024L * 1024L
        const val defaultMaximumUnreferencedAssetCount = 128

        private const val assetIdPrefix = "sha256:"
        private const val maximumVerifiedAssetCacheEntries = 512
        private const val maximumPngChunks = 4096
        /**
         * A fair lock in the companion, so it is shared by every store instance in the process.
         */
        private val bindingTransactionLock = ReentrantLock(true)
        /**
         * The third constructor argument makes this access-ordered, so each get moves an entry to
         * the end. After each put, removeEldestEntry drops the least recently used entry once
         * there are more than 512. The map is not thread-safe itself; every access synchronizes on
         * it.
         */
        private val verifiedAssetCache = object : LinkedHashMap<VisualAssetVerificationKey, VisualAssetVerificationEntry>(
            maximumVerifiedAssetCacheEntries,
            0.75f,
            true,
        ) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<VisualAssetVerificationKey, VisualAssetVerificationEntry>?,
            ): Boolean = size > maximumVerifiedAssetCacheEntries
        }
        /**
         * Anchored and lowercase-only, so callers lowercase names before matching.
         */
        private val sha256Pattern = Regex("""^[a-f0-9]{64}$""")
        private val supportedMimeTypes = setOf("image/jpeg", "image/png", "image/webp")
        /**
         * The order is the lookup order used by resolve.
         */
        private val supportedExtensions = listOf("jpg", "png", "webp")
        /**
         * Compared against the first eight bytes of every PNG that requireStaticImage checks.
         */
        private val pngSignature = byteArrayOf(
            0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
        )
        /**
         * Any chunk with one of these types makes the PNG count as animated and rejects it.
         */
        private val pngAnimationChunkTypes = setOf("acTL", "fcTL", "fdAT")

        /**
         * Returns the cached asset only if size and modification time both match; a stale entry is
         * removed.
         */
        private fun cachedVerifiedAsset(
            key: VisualAssetVerificationKey,
            sizeBytes: Long,
            lastModifiedMillis: Long,
        ): AlneMexVisualAsset? = synchronized(verifiedAssetCache) {
            val entry = verifiedAssetCache[key] ?: return null
            if (entry.sizeBytes != sizeBytes || entry.lastModifiedMillis != lastModifiedMillis) {
                verifiedAssetCache.remove(key)
                return null
            }
            entry.asset
        }

        private fun cacheVerifiedAsset(
            key: VisualAssetVerificationKey,
            sizeBytes: Long,
            lastModifiedMillis: Long,
            asset: AlneMexVisualAsset,
        ) {
            synchronized(verifiedAssetCache) {
                verifiedAssetCache[key] = VisualAssetVerificationEntry(sizeBytes, lastModifiedMillis, asset)
            }
        }

        /**
         * Enters the persistence gate first, then the fair lock. ReentrantLock allows the same
         * thread to re-enter, so nested calls do not deadlock on the lock.
         */
        internal fun <T> withBindingTransaction(block: () -> T): T {
            return WalletV2AdvancedPersistenceGate.withExternalMutation {
                bindingTransactionLock.withLock(block)
            }
        }

        /**
         * Normalizes and prefixes a hash: " ABC…" with 64 hex digits becomes "sha256:abc…".
         * Anything else throws.
         */
        fun assetIdForHash(hash: String): String {
            val normalized = hash.trim().lowercase(AssetLocale)
            require(sha256Pattern.matches(normalized)) { "Invalid visual asset hash." }
            return assetIdPrefix + normalized
        }

        /**
         * Returns null rather than throwing. Uppercase input such as "SHA256:<64 HEX>" is accepted
         * because of the lowercasing.
         */
        fun hashFromAssetId(assetId: String?): String? {
            val normalized = assetId?.trim()?.lowercase(AssetLocale)?.takeIf { it.startsWith(assetIdPrefix) }
                ?: return null
            val hash = normalized.removePrefix(assetIdPrefix)
            return hash.takeIf(sha256Pattern::matches)
        }

        /**
         * Only the three canonical type names map to an extension; for example, "image/jpg"
         * throws.
         */
        fun extensionForMimeType(mimeType: String): String = when (mimeType.trim().lowercase(AssetLocale)) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> throw IllegalArgumentException("Visual asset format is unsupported.")
        }

        /**
         * True only for a regular file that is not itself a symlink. With expectedParent given,
         * the file's lexical parent must equal the normalized expected directory, that directory
         * must be a real directory and not a symlink, and the canonical parents must match as
         * well. Any exception gives false.
         */
        internal fun isRegularFileNoFollow(
            file: File,
            expectedParent: File? = null,
        ): Boolean = runCatching {
            val absolutePath = file.absoluteFile.toPath().normalize()
            if (Files.isSymbolicLink(absolutePath)) {
                return false
            }
            if (!Files.isRegularFile(absolutePath, LinkOption.NOFOLLOW_LINKS)) {
                return false
            }
            if (expectedParent == null) {
                return true
            }
            val expectedPath = expectedParent.absoluteFile.toPath()
            val actualParent = absolutePath.parent
            actualParent != null &&
                !Files.isSymbolicLink(expectedParent.absoluteFile.toPath()) &&
                Files.isDirectory(expectedParent.absoluteFile.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                actualParent == expectedPath.normalize() &&
                file.canonicalFile.parentFile == expectedParent.canonicalFile
        }.getOrDefault(false)

        /**
         * Only PNGs are inspected; other types return at once. The check walks the chunk stream
         * from the signature to IEND without loading image data, rejecting a missing header,
         * animation chunks, more than 4096 chunks, or any length that would run past the 8 MiB cap
         * or the file's end.
         */
        internal fun requireStaticImage(file: File, mimeType: String) {
            if (mimeType.trim().lowercase(AssetLocale) != "image/png") return
            val fileSize = file.length()
            require(fileSize in 1L..maxAssetBytes) { "Visual PNG size is unsupported." }
            DataInputStream(FileInputStream(file)).use { input ->
                val signature = ByteArray(pngSignature.size)
                input.readFully(signature)
                require(signature.contentEquals(pngSignature)) { "Visual PNG signature is invalid." }
                var nextChunkOffset = pngSignature.size.toLong()
                var foundImageEnd = false
                var foundImageHeader = false
                var chunkCount = 0
                while (!foundImageEnd) {
                    chunkCount += 1
                    require(chunkCount <= maximumPngChunks) { "Visual PNG chunk count is unsupported." }
                    // The 32-bit length is masked so it is read unsigned; a truncated file makes
                    // readInt or readFully throw EOFException.
                    val dataLength = input.readInt().toLong() and 0xffff_ffffL
                    val typeBytes = ByteArray(4)
                    input.readFully(typeBytes)
                    // The length must fit in the 8 MiB cap after this chunk's 8-byte header and
                    // 4-byte CRC. For the first chunk the offset is 8, so the limit is 8,388,608 −
                    // 4 − 16 = 8,388,588.
                    require(dataLength <= maxAssetBytes - 4L - (nextChunkOffset + 8L)) {
                        "Visual PNG chunk length is invalid."
                    }
                    val chunkType = String(typeBytes, Charsets.US_ASCII)
                    if (!foundImageHeader) {
                        // The first chunk must be IHDR with exactly 13 data bytes.
                        require(chunkType == "IHDR" && dataLength == 13L) { "Visual PNG header is invalid." }
                        foundImageHeader = true
                    }
                    require(chunkType !in pngAnimationChunkTypes) { "Animated PNG assets are unsupported." }
                    // Skips the data plus the 4 trailing CRC bytes.
                    skipFully(input, dataLength + 4L)
                    // Each chunk advances the offset by 12 plus its data length. After IHDR the
                    // offset is 8 + 8 + 13 + 4 = 33.
                    nextChunkOffset += 8L + dataLength + 4L
                    if (chunkType == "IEND") {
                        require(dataLength == 0L)
                        foundImageEnd = true
                    }
                }
                // The final offset must equal the file size, so bytes after IEND are rejected.
                require(foundImageHeader && nextChunkOffset == fileSize) { "Visual PNG chunk stream is invalid." }
            }
        }

        /**
         * Reads rather than skips so that an early end of stream is detected and raised as
         * EOFException.
         */
        private fun skipFully(input: DataInputStream, byteCount: Long) {
            var remaining = byteCount
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (remaining > 0L) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read < 0) throw EOFException("Unexpected end of PNG chunk stream.")
                remaining -= read.toLong()
            }
        }

        /**
         * Streams the file through SHA-256 and returns 64 lowercase hex digits, the same form
         * sha256Pattern expects.
         */
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Locale.US makes lowercasing independent of the device locale.
         */
        private val AssetLocale = Locale.US

        /**
         * Both avatar roles get 2 MiB, 1280 px per side and 1,638,400 pixels; wallpapers get the
         * global caps. Neither group allows WebP, so WebP files fail import and resolve even
         * though they pass inspectImage.
         */
        private fun limitsFor(role: AlneMexVisualAssetRole): VisualAssetLimits = when (role) {
            AlneMexVisualAssetRole.LocalProfileAvatar,
            AlneMexVisualAssetRole.RemoteProfileAvatar,
            -> VisualAssetLimits(
                maxBytes = maxAvatarBytes,
                maxDimension = maxAvatarDimension,
                maxPixels = maxAvatarDecodedPixels,
                allowedMimeTypes = setOf("image/jpeg", "image/png"),
            )
            AlneMexVisualAssetRole.ContactWallpaper -> VisualAssetLimits(
                maxBytes = maxAssetBytes,
                maxDimension = maxDimension,
                maxPixels = maxDecodedPixels,
                allowedMimeTypes = setOf("image/jpeg", "image/png"),
            )
        }

        private fun normalizedBindingPart(value: String, name: String): String {
            val normalized = value.trim().lowercase(AssetLocale)
            // Rejects empty, overlong or control-character values.
            require(
                normalized.isNotEmpty() &&
                    normalized.length <= 256 &&
                    normalized.none(Char::isISOControl),
            ) { "$name is invalid." }
            return normalized
        }

        /**
         * Only the first 32 hex digits (128 bits) of the digest name the directory, so raw scope
         * and owner strings never appear in paths.
         */
        private fun scopeTag(walletScope: String): String = "wallet-" + walletScope.sha256Hex().take(32)

        private fun ownerTag(owner: String): String = "owner-" + owner.sha256Hex().take(32)

        /**
         * Hashes the string's UTF-8 bytes and returns lowercase hex.
         */
        private fun String.sha256Hex(): String {
            val digest = MessageDigest.getInstance("SHA-256")
            return digest.digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }

        private data class VisualAssetVerificationKey(
            val walletScope: String,
            val presentedOwner: String,
            val sha256Hex: String,
            val role: AlneMexVisualAssetRole,
            val absolutePath: String,
        )

        private data class VisualAssetVerificationEntry(
            val sizeBytes: Long,
            val lastModifiedMillis: Long,
            val asset: AlneMexVisualAsset,
        )
    }
}
