/*
 * Keeps one byte blob at a fixed vault path, written through AndroidX AtomicFile, with sibling
 * temporary, backup, lock and purge-tombstone paths kept next to it. Callers run work inside
 * withExclusiveFileLock. It checks that every artifact path is either missing or a regular file
 * that is not a symlink, creates the parent directory and takes a channel lock on the lock file.
 * Before running the block it rolls back any interrupted purge and clears any AtomicFile
 * leftovers. Writes and purges fsync both the data and the parent directory, then read the result
 * back. They report Failed when nothing on disk changed, Ambiguous when the outcome is uncertain,
 * and Confirmed only after an exact byte and SHA-256 match. Hooks are called at each durability
 * step and may replace the readback values that get compared.
 */
package com.alnemex.android.growth

import android.content.Context
import android.system.Os
import android.system.OsConstants
import androidx.core.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

/**
 * lockFile defaults to a ".lock" sibling of the vault in the same directory, and hooks defaults to
 * None.
 */
class AndroidAtomicDirectInviteRecoveryV3VaultPersistence(
    private val vaultFile: File,
    private val lockFile: File = File(vaultFile.parentFile, "${vaultFile.name}.lock"),
    private val hooks: DirectInviteRecoveryV3PersistenceHooks = DirectInviteRecoveryV3PersistenceHooks.None,
) : DirectInviteRecoveryV3VaultPersistence {
    /**
     * Places the vault in a subdirectory of noBackupFilesDir; only that one subdirectory level is
     * created later by ensureParentDirectory.
     */
    constructor(context: Context) : this(
        File(context.applicationContext.noBackupFilesDir, "contact-growth/direct-invite-recovery-v3.json.enc"),
        hooks = DirectInviteRecoveryV3PersistenceHooks.None,
    )

    private val atomicFile = AtomicFile(vaultFile)
    /**
     * These two paths are treated as AtomicFile's temporary and backup files; leftovers at either
     * path mean a write was interrupted.
     */
    private val atomicNewFile = File("${vaultFile.path}.new")
    private val atomicBackupFile = File("${vaultFile.path}.bak")
    /**
     * While a purge is in progress the vault is renamed to this path, so a crash leaves the
     * contents here where they can be restored.
     */
    private val purgeTombstone = File(vaultFile.parentFile, "${vaultFile.name}.purge")
    /**
     * Every path that the topology checks require to be missing or a regular file, the lock file
     * included.
     */
    private val artifactFiles = listOf(vaultFile, atomicNewFile, atomicBackupFile, lockFile, purgeTombstone)

    /**
     * Classifies storage using attribute reads only, so nothing is created. Any exception,
     * including a vault path with no parent, maps to Invalid.
     */
    override fun preflightWithoutCreatingArtifacts(): DirectInviteRecoveryV3StoragePreflight {
        return try {
            val parent = requireNotNull(vaultFile.parentFile)
            when (parent.pathKind()) {
                PathKind.Missing -> DirectInviteRecoveryV3StoragePreflight.ProvenAbsent
                PathKind.Directory -> {
                    val artifactKinds = artifactFiles.map { it.pathKind() }
                    when {
                        // A bad path type wins over presence. A symlinked lock file gives Invalid
                        // even when every other artifact is missing.
                        artifactKinds.any { it != PathKind.Missing && it != PathKind.RegularFile } ->
                            DirectInviteRecoveryV3StoragePreflight.Invalid

                        // Any leftover regular file, even a lone lock file, means the state can
                        // only be judged under the lock.
                        artifactKinds.any { it != PathKind.Missing } ->
                            DirectInviteRecoveryV3StoragePreflight.RequiresLockedAccess

                        else -> DirectInviteRecoveryV3StoragePreflight.ProvenAbsent
                    }
                }

                // The storage parent exists but is not a real directory.
                PathKind.RegularFile,
                PathKind.SymbolicLink,
                PathKind.Other,
                -> DirectInviteRecoveryV3StoragePreflight.Invalid
            }
        } catch (_: Exception) {
            DirectInviteRecoveryV3StoragePreflight.Invalid
        }
    }

    /**
     * Validation runs twice because the first pass returns early when the parent is missing. The
     * second pass inspects the artifacts once the directory exists.
     */
    override fun <T> withExclusiveFileLock(block: () -> T): T {
        validateStorageTopologyBeforeMutation()
        ensureParentDirectory()
        validateStorageTopologyBeforeMutation()
        // O_CREAT makes the lock file on first use. The no-follow open plus fstat rejects a
        // symlink or a non-regular file at this path.
        val fd = openRegularFileNoFollow(lockFile, OsConstants.O_RDWR or OsConstants.O_CREAT, OWNER_READ_WRITE_MODE)
        try {
            java.io.FileOutputStream(fd).use { output ->
                output.channel.use { channel ->
                    hooks.immediatelyBeforeFileLockAcquire()
                    // FileChannel.lock blocks until the exclusive lock is granted. Everything
                    // below, including the caller's block, runs while it is held.
                    channel.lock().use {
                        // Checked again after the lock is acquired, because another holder may
                        // have changed the directory while this call waited.
                        validateStorageTopologyBeforeMutation()
                        // Purge recovery runs first and throws if temporary or backup files exist.
                        // In that case atomic-file recovery is not reached and the block does not
                        // run.
                        recoverInterruptedPurgeBeforeAccess()
                        recoverAtomicFileStateBeforeAccess()
                        return block()
                    }
                }
            }
        } finally {
            // The descriptor is closed here whether the block returns or throws; the lock itself
            // is released when the channel use block exits.
            Os.close(fd)
        }
    }

    /**
     * Returns Absent only when vault, temporary and backup paths are all missing. Any other state
     * must already be normalized, with just the vault as a regular file, or the call throws.
     */
    override fun readBounded(maximumBytes: Int): DirectInviteRecoveryV3RawRead {
        require(maximumBytes >= 0)
        validateStorageTopologyForRead()
        val vaultKind = vaultFile.pathKind()
        val atomicNewKind = atomicNewFile.pathKind()
        val atomicBackupKind = atomicBackupFile.pathKind()
        if (
            vaultKind == PathKind.Missing &&
            atomicNewKind == PathKind.Missing &&
            atomicBackupKind == PathKind.Missing
        ) return DirectInviteRecoveryV3RawRead.Absent
        if (
            vaultKind != PathKind.RegularFile ||
            atomicNewKind != PathKind.Missing ||
            atomicBackupKind != PathKind.Missing
        ) {
            // Leftover temporary or backup files make the read fail rather than guess which copy
            // is current. The recovery steps inside withExclusiveFileLock remove them first.
            throw IOException("Recovery-v3 atomic state is not normalized for read")
        }
        // Reading stops with an IOException as soon as the content would exceed maximumBytes.
        return vaultFile.readRegularFileNoFollow(maximumBytes).let(DirectInviteRecoveryV3RawRead::Present)
    }

    override fun replaceAndConfirm(
        bytes: ByteArray,
        expectedSha256: ByteArray,
        maximumBytes: Int,
    ): DirectInviteRecoveryV3DurabilityResult {
        // These checks run before any filesystem access, so Failed here means nothing was touched.
        if (bytes.size > maximumBytes || expectedSha256.size != 32) {
            return DirectInviteRecoveryV3DurabilityResult.Failed
        }
        if (!MessageDigest.isEqual(expectedSha256, sha256(bytes))) {
            return DirectInviteRecoveryV3DurabilityResult.Failed
        }
        // committed separates the outcomes. A failure before finishWrite leaves the old vault in
        // place (Failed); a failure after it may have replaced the vault (Ambiguous).
        var output: java.io.FileOutputStream? = null
        var committed = false
        return try {
            validateStorageTopologyBeforeMutation()
            ensureParentDirectory()
            // Refuses to write while temporary, backup or tombstone files exist, so a new write
            // cannot overwrite state that still needs recovery.
            validateNormalizedStateForMutation()
            output = atomicFile.startWrite()
            output.write(bytes)
            hooks.beforeTemporaryFileSync()
            // The temporary file is fsynced before finishWrite renames it over the vault, so the
            // rename never publishes unsynced data.
            output.fd.sync()
            hooks.afterTemporaryFileSync()
            atomicFile.finishWrite(output)
            committed = true

            hooks.afterAtomicReplace()
            hooks.beforeParentDirectorySync()
            // The directory fsync makes the rename itself durable; without it a crash could bring
            // back the old directory entry.
            syncParentDirectory()
            hooks.afterParentDirectorySyncBeforeReadback()
            // Once the rename has happened, a missing vault cannot be explained, so the result is
            // Ambiguous rather than Failed.
            val observed = readBounded(maximumBytes)
            if (observed == DirectInviteRecoveryV3RawRead.Absent) {
                DirectInviteRecoveryV3DurabilityResult.Ambiguous
            } else {
                val observedBytes = (observed as DirectInviteRecoveryV3RawRead.Present).bytes()
                // The hook receives a copy, and the digest is computed from the untouched bytes.
                // Content and digest are therefore compared against independent views.
                val observedBytesView = hooks.observedFinalReadbackBytes(observedBytes.copyOf())
                val observedDigestView = hooks.observedFinalReadbackSha256(sha256(observedBytes))
                when {
                    !MessageDigest.isEqual(bytes, observedBytesView) -> {
                        DirectInviteRecoveryV3DurabilityResult.Ambiguous
                    }

                    !MessageDigest.isEqual(expectedSha256, observedDigestView) -> {
                        DirectInviteRecoveryV3DurabilityResult.Ambiguous
                    }

                    else -> DirectInviteRecoveryV3DurabilityResult.Confirmed
                }
            }
        } catch (_: Exception) {
            // failWrite only cleans up an uncommitted temporary file; after commit the new vault
            // must be left alone.
            if (!committed) runCatching { output?.let { atomicFile.failWrite(it) } }
            if (committed) DirectInviteRecoveryV3DurabilityResult.Ambiguous else DirectInviteRecoveryV3DurabilityResult.Failed
        }
    }

    /**
     * A purge renames the vault to the tombstone, fsyncs, verifies the tombstone, deletes it and
     * fsyncs again. A failure at any step moves the contents back to the vault.
     */
    override fun purgeAndConfirm(
        expectedBytes: ByteArray,
        expectedSha256: ByteArray,
        maximumBytes: Int,
    ): DirectInviteRecoveryV3DurabilityResult {
        // An empty or mismatched expectation is rejected up front, so a purge always names the
        // exact bytes it is allowed to remove.
        if (
            expectedBytes.isEmpty() ||
            expectedBytes.size > maximumBytes ||
            expectedSha256.size != 32 ||
            !MessageDigest.isEqual(expectedSha256, sha256(expectedBytes))
        ) {
            return DirectInviteRecoveryV3DurabilityResult.Failed
        }
        var renamed = false
        return try {
            validateStorageTopologyBeforeMutation()
            ensureParentDirectory()
            // The tombstone is allowed here only so the branch below can restore it. Temporary and
            // backup files still block the purge.
            validateNormalizedStateForMutation(allowPurgeTombstone = true)
            if (purgeTombstone.pathKind() == PathKind.RegularFile) {
                // A leftover tombstone from an interrupted purge is restored, never completed here.
                restorePurgeSource(expectedBytes, expectedSha256, maximumBytes)
                DirectInviteRecoveryV3DurabilityResult.Ambiguous
            } else {
                val observed = readBounded(maximumBytes)
                if (observed == DirectInviteRecoveryV3RawRead.Absent) {
                    // A purge with nothing to remove is reported as Failed, not Confirmed.
                    DirectInviteRecoveryV3DurabilityResult.Failed
                } else {
                    val currentBytes = (observed as DirectInviteRecoveryV3RawRead.Present).bytes()
                    // The vault is removed only if it holds exactly the expected bytes. Different
                    // current contents leave it untouched and return Failed.
                    if (
                        !MessageDigest.isEqual(currentBytes, expectedBytes) ||
                        !MessageDigest.isEqual(expectedSha256, sha256(currentBytes))
                    ) {
                        DirectInviteRecoveryV3DurabilityResult.Failed
                    } else {
                        // Renaming rather than deleting keeps the bytes recoverable. A crash
                        // between here and the delete leaves a tombstone that the next locked
                        // access renames back.
                        Os.rename(vaultFile.absolutePath, purgeTombstone.absolutePath)
                        renamed = true
                        hooks.afterPurgeTombstoneRename()
                        syncParentDirectory()
                        // Before deleting, the tombstone must be the only copy and must match the
                        // expected bytes and digest.
                        if (
                            vaultFile.pathKind() != PathKind.Missing ||
                            purgeTombstone.pathKind() != PathKind.RegularFile ||
                            !isExactFile(purgeTombstone, expectedBytes, expectedSha256, maximumBytes)
                        ) {
                            throw IOException("Recovery-v3 purge tombstone confirmation failed")
                        }
                        if (!purgeTombstone.delete()) throw IOException("Recovery-v3 purge tombstone could not be removed")
                        hooks.afterPurgeTombstoneDelete()
                        syncParentDirectory()
                        // hasAtomicFileState throws if any of these paths is not a regular file.
                        // Confirmed requires the vault, temporary, backup and tombstone paths all
                        // to be missing.
                        if (hasAtomicFileState() || purgeTombstone.pathKind() != PathKind.Missing) {
                            throw IOException("Recovery-v3 purge final-path confirmation failed")
                        }
                        DirectInviteRecoveryV3DurabilityResult.Confirmed
                    }
                }
            }
        } catch (_: Exception) {
            // A failed path check counts as no tombstone. Restore is then tried only if this call
            // renamed the vault.
            val tombstonePresent = runCatching { purgeTombstone.pathKind() == PathKind.RegularFile }.getOrDefault(false)
            if (renamed || tombstonePresent) {
                // The restore result is ignored. The outcome is Ambiguous whether or not the bytes
                // were put back.
                restorePurgeSource(expectedBytes, expectedSha256, maximumBytes)
            }
            DirectInviteRecoveryV3DurabilityResult.Ambiguous
        }
    }

    /**
     * Returns true only when the tombstone, temporary and backup paths are missing and the vault
     * holds exactly the expected bytes. Any exception yields false.
     */
    private fun restorePurgeSource(expectedBytes: ByteArray, expectedSha256: ByteArray, maximumBytes: Int): Boolean {
        return runCatching {
            validateStorageTopologyBeforeMutation()
            val finalKind = vaultFile.pathKind()
            val tombstoneKind = purgeTombstone.pathKind()
            when {
                // The vault already matches, so the only remaining work is to drop a tombstone
                // duplicate, and only if that duplicate is also exact.
                finalKind == PathKind.RegularFile &&
                    isExactFile(vaultFile, expectedBytes, expectedSha256, maximumBytes) ->
                    when (tombstoneKind) {
                        PathKind.Missing -> Unit
                        PathKind.RegularFile -> {
                            if (
                                !isExactFile(purgeTombstone, expectedBytes, expectedSha256, maximumBytes) ||
                                !purgeTombstone.delete()
                            ) {
                                // runCatching is inline, so this returns false from
                                // restorePurgeSource itself and skips the directory sync.
                                return false
                            }
                        }
                        else -> return false
                    }

                // The tombstone is renamed back onto the empty vault path, which undoes the purge
                // rename.
                finalKind == PathKind.Missing &&
                    tombstoneKind == PathKind.RegularFile &&
                    isExactFile(purgeTombstone, expectedBytes, expectedSha256, maximumBytes) ->
                    Os.rename(purgeTombstone.absolutePath, vaultFile.absolutePath)

                // This branch is reached only when the vault, the tombstone and both atomic
                // leftovers are all missing.
                finalKind == PathKind.Missing &&
                    tombstoneKind == PathKind.Missing &&
                    atomicNewFile.pathKind() == PathKind.Missing &&
                    atomicBackupFile.pathKind() == PathKind.Missing -> {
                    // Both copies are gone: rewrite the expected contents to the final path.
                    val output = atomicFile.startWrite()
                    try {
                        output.write(expectedBytes)
                        output.fd.sync()
                        atomicFile.finishWrite(output)
                    } catch (error: Throwable) {
                        runCatching { atomicFile.failWrite(output) }
                        throw error
                    }
                }

                else -> return false
            }
            // The rename, delete or write above is fsynced before the final state is checked.
            syncParentDirectory()
            purgeTombstone.pathKind() == PathKind.Missing &&
                atomicNewFile.pathKind() == PathKind.Missing &&
                atomicBackupFile.pathKind() == PathKind.Missing &&
                isExactFile(vaultFile, expectedBytes, expectedSha256, maximumBytes)
        }.getOrDefault(false)
    }

    /**
     * A tombstone found under the lock always means an unfinished purge, and it is rolled back,
     * never completed. For example, a missing vault plus a tombstone becomes a vault holding the
     * tombstone's bytes.
     */
    private fun recoverInterruptedPurgeBeforeAccess() {
        when (purgeTombstone.pathKind()) {
            PathKind.Missing -> return
            PathKind.RegularFile -> Unit
            else -> throw IOException("Recovery-v3 purge tombstone is not a regular file")
        }
        // Purge rollback and atomic-file recovery both target the vault path, so the two kinds of
        // leftover together are treated as a conflict.
        if (atomicNewFile.pathKind() != PathKind.Missing || atomicBackupFile.pathKind() != PathKind.Missing) {
            throw IOException("Recovery-v3 purge recovery conflicts with atomic-file state")
        }
        // The same fixed byte limit is used for every recovery read in this class; a larger
        // tombstone makes readAtMost throw, and the lock call fails.
        val expectedBytes = purgeTombstone.readRegularFileNoFollow(1398224)
        val expectedSha256 = sha256(expectedBytes)
        when (vaultFile.pathKind()) {
            PathKind.Missing -> Os.rename(purgeTombstone.absolutePath, vaultFile.absolutePath)

            // Both copies exist. The tombstone is deleted only if the vault is byte-identical, so
            // neither version is lost.
            PathKind.RegularFile -> {
                if (!isExactFile(
                        vaultFile,
                        expectedBytes,
                        expectedSha256,
                        1398224,
                    )
                ) {
                    throw IOException("Recovery-v3 final path conflicts with purge tombstone")
                }
                if (!purgeTombstone.delete()) {
                    throw IOException("Recovery-v3 duplicate purge tombstone could not be removed")
                }
            }

            else -> throw IOException("Recovery-v3 final path is not a regular file")
        }
        syncParentDirectory()
        if (
            purgeTombstone.pathKind() != PathKind.Missing ||
            !isExactFile(
                vaultFile,
                expectedBytes,
                expectedSha256,
                1398224,
            )
        ) {
            throw IOException("Recovery-v3 purge recovery confirmation failed")
        }
    }

    /**
     * A backup file means an interrupted write whose last committed contents are in the backup. A
     * temporary file alone is an unconfirmed write and is discarded. For example, vault plus
     * temporary file leaves the vault as it is, while a missing vault plus backup restores the
     * backup to the vault path.
     */
    private fun recoverAtomicFileStateBeforeAccess() {
        val newKind = atomicNewFile.pathKind()
        val backupKind = atomicBackupFile.pathKind()
        if (newKind == PathKind.Missing && backupKind == PathKind.Missing) return
        if (newKind != PathKind.Missing && newKind != PathKind.RegularFile) {
            throw IOException("Recovery-v3 atomic temporary path is not a regular file")
        }
        if (backupKind != PathKind.Missing && backupKind != PathKind.RegularFile) {
            throw IOException("Recovery-v3 atomic backup path is not a regular file")
        }
        if (backupKind == PathKind.RegularFile) {
            val finalKind = vaultFile.pathKind()
            if (finalKind != PathKind.Missing && finalKind != PathKind.RegularFile) {
                throw IOException("Recovery-v3 final path blocks atomic backup recovery")
            }
            // The backup contents are captured before the rename so the vault can be verified
            // against them afterwards.
            val expectedBytes = atomicBackupFile.readRegularFileNoFollow(1398224)
            val expectedSha256 = sha256(expectedBytes)
            // rename replaces an existing vault regular file in one step, so the backup overrides
            // whatever partial state the vault has.
            Os.rename(atomicBackupFile.absolutePath, vaultFile.absolutePath)
            if (newKind == PathKind.RegularFile && !atomicNewFile.delete()) {
                throw IOException("Recovery-v3 stale atomic temporary file could not be removed")
            }
            syncParentDirectory()
            if (
                atomicBackupFile.pathKind() != PathKind.Missing ||
                atomicNewFile.pathKind() != PathKind.Missing ||
                !isExactFile(
                    vaultFile,
                    expectedBytes,
                    expectedSha256,
                    1398224,
                )
            ) {
                throw IOException("Recovery-v3 atomic backup recovery confirmation failed")
            }
        } else if (newKind == PathKind.RegularFile) {
            // Without a backup, the vault, if present, is taken as current and the temporary file
            // is deleted.
            if (!atomicNewFile.delete()) {
                throw IOException("Recovery-v3 unconfirmed atomic temporary file could not be removed")
            }
            syncParentDirectory()
            if (
                atomicNewFile.pathKind() != PathKind.Missing ||
                atomicBackupFile.pathKind() != PathKind.Missing
            ) {
                throw IOException("Recovery-v3 atomic temporary cleanup confirmation failed")
            }
        }
    }

    /**
     * Returns false for a missing or non-regular path. Reading more than maximumBytes throws
     * instead of returning false.
     */
    private fun isExactFile(
        file: File,
        expectedBytes: ByteArray,
        expectedSha256: ByteArray,
        maximumBytes: Int,
    ): Boolean {
        if (file.pathKind() != PathKind.RegularFile) return false
        val bytes = file.readRegularFileNoFollow(maximumBytes)
        return MessageDigest.isEqual(bytes, expectedBytes) &&
            MessageDigest.isEqual(expectedSha256, sha256(bytes))
    }

    /**
     * Files.createDirectory creates only the immediate parent; a missing grandparent or a path
     * created by someone else in the meantime makes it throw.
     */
    private fun ensureParentDirectory() {
        val parent = requireNotNull(vaultFile.parentFile)
        when (parent.pathKind()) {
            PathKind.Missing -> {
                Files.createDirectory(parent.toPath())
                if (parent.pathKind() != PathKind.Directory) {
                    throw IOException("Recovery-v3 storage directory creation was not confirmed")
                }
            }

            PathKind.Directory -> Unit
            else -> throw IOException("Recovery-v3 storage directory is unavailable")
        }
    }

    /**
     * Opening the directory itself with O_NOFOLLOW and checking the descriptor with fstat ensures
     * fsync hits the real directory that holds the renamed entries.
     */
    private fun syncParentDirectory() {
        val parent = requireNotNull(vaultFile.parentFile)
        if (parent.pathKind() != PathKind.Directory) {
            throw IOException("Recovery-v3 storage directory is not a real directory")
        }
        val fd = Os.open(
            parent.absolutePath,
            OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW,
            0,
        )
        try {
            if (!OsConstants.S_ISDIR(Os.fstat(fd).st_mode)) {
                throw IOException("Recovery-v3 storage directory descriptor is invalid")
            }
            Os.fsync(fd)
        } finally {
            Os.close(fd)
        }
    }

    /**
     * The limit is checked before each chunk is appended, so a stream of exactly maximumBytes
     * succeeds. With a limit of 10, chunks of 8 and then 4 throw on the second, since 4 > 10 - 8.
     */
    private fun FileInputStream.readAtMost(maximumBytes: Int): ByteArray {
        // The initial capacity is capped, so a large limit does not allocate that much before any
        // data arrives.
        val output = ByteArrayOutputStream(minOf(maximumBytes, DEFAULT_BUFFER_SIZE * 2))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            if (read == 0) continue
            if (read > maximumBytes - total) throw IOException("Recovery-v3 envelope exceeds its byte limit")
            output.write(buffer, 0, read)
            total += read
        }
        return output.toByteArray()
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Throws on any non-regular path; otherwise true when the vault, temporary or backup path
     * still exists.
     */
    private fun hasAtomicFileState(): Boolean {
        val kinds = listOf(vaultFile.pathKind(), atomicNewFile.pathKind(), atomicBackupFile.pathKind())
        if (!kinds.all { it == PathKind.Missing || it == PathKind.RegularFile }) {
            throw IOException("Recovery-v3 atomic path is not a regular file")
        }
        return kinds.any { it == PathKind.RegularFile }
    }

    /**
     * Before a read, a missing parent is accepted only if every artifact is also missing, since
     * reads never create the directory.
     */
    private fun validateStorageTopologyForRead() {
        val parent = requireNotNull(vaultFile.parentFile)
        when (parent.pathKind()) {
            PathKind.Missing -> if (!artifactFiles.all { it.pathKind() == PathKind.Missing }) {
                throw IOException("Recovery-v3 artifacts exist without a storage directory")
            }

            PathKind.Directory -> validateArtifactTypes()
            else -> throw IOException("Recovery-v3 storage parent is not a real directory")
        }
    }

    private fun validateStorageTopologyBeforeMutation() {
        val parent = requireNotNull(vaultFile.parentFile)
        when (parent.pathKind()) {
            // A missing parent is allowed before a mutation because ensureParentDirectory creates
            // it next.
            PathKind.Missing -> return
            PathKind.Directory -> validateArtifactTypes()
            else -> throw IOException("Recovery-v3 storage parent is not a real directory")
        }
    }

    /**
     * Rejects any artifact that is a directory, a symlink or a special file, checking the path
     * without following links.
     */
    private fun validateArtifactTypes() {
        artifactFiles.forEach { file ->
            when (file.pathKind()) {
                PathKind.Missing,
                PathKind.RegularFile,
                -> Unit
                PathKind.Directory,
                PathKind.SymbolicLink,
                PathKind.Other,
                -> throw IOException("Recovery-v3 artifact is not a no-follow regular file: ${file.name}")
            }
        }
    }

    /**
     * Normalized means no temporary or backup file, and no tombstone unless the caller allows one.
     */
    private fun validateNormalizedStateForMutation(allowPurgeTombstone: Boolean = false) {
        validateStorageTopologyBeforeMutation()
        if (
            atomicNewFile.pathKind() != PathKind.Missing ||
            atomicBackupFile.pathKind() != PathKind.Missing ||
            (!allowPurgeTombstone && purgeTombstone.pathKind() != PathKind.Missing)
        ) {
            throw IOException("Recovery-v3 storage is not normalized for mutation")
        }
    }

    /**
     * The descriptor is closed in finally whether the stream read succeeds or throws.
     */
    private fun File.readRegularFileNoFollow(maximumBytes: Int): ByteArray {
        val fd = openRegularFileNoFollow(this, OsConstants.O_RDONLY, 0)
        return try {
            FileInputStream(fd).use { it.readAtMost(maximumBytes) }
        } finally {
            Os.close(fd)
        }
    }

    /**
     * O_NOFOLLOW makes open fail on a symlink. fstat then checks the type of the object actually
     * opened, not a separate path lookup. The descriptor is closed before any error is rethrown.
     */
    private fun openRegularFileNoFollow(file: File, flags: Int, mode: Int): FileDescriptor {
        val fd = Os.open(file.absolutePath, flags or OsConstants.O_NOFOLLOW, mode)
        return try {
            if (!OsConstants.S_ISREG(Os.fstat(fd).st_mode)) {
                throw IOException("Recovery-v3 path is not a regular file: ${file.name}")
            }
            fd
        } catch (error: Exception) {
            runCatching { Os.close(fd) }
            throw error
        }
    }

    /**
     * NOFOLLOW_LINKS reports a link itself as SymbolicLink. Only NoSuchFileException maps to
     * Missing; other I/O errors propagate to the caller.
     */
    private fun File.pathKind(): PathKind {
        return try {
            val attributes = Files.readAttributes(
                toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            when {
                attributes.isSymbolicLink -> PathKind.SymbolicLink
                attributes.isRegularFile -> PathKind.RegularFile
                attributes.isDirectory -> PathKind.Directory
                else -> PathKind.Other
            }
        } catch (_: NoSuchFileException) {
            PathKind.Missing
        }
    }

    private enum class PathKind {
        Missing,
        RegularFile,
        Directory,
        SymbolicLink,
        Other,
    }

    private companion object {
        /**
         * Used only as the creation mode when the lock file is opened with O_CREAT.
         */
        const val OWNER_READ_WRITE_MODE = 0x180
    }
}
