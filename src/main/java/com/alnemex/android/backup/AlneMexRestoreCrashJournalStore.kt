/*
 * Persists a single encrypted restore-crash journal record in the app's no-backup directory. Each
 * record is turned into JSON, sealed with AES-GCM under a key from the key provider and a fixed
 * associated-data value, wrapped in a length-prefixed envelope, and written through a temp file,
 * fsync, rename and directory fsync. prepare creates the journal only when none exists, advance
 * moves it from an expected phase to the next, and deleteFinalized removes it once it is
 * finalized. Both writers read the file back through load and compare it with the record. Every
 * public call runs under one lock shared by all instances in the process.
 */
package com.alnemex.android.backup

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class AlneMexRestoreCrashJournalStore(
    context: Context,
    private val keyProvider: AlneMexRestoreCrashJournalKeyProvider =
        AndroidKeystoreAlneMexRestoreCrashJournalKeyProvider(),
) {
    /**
     * noBackupFilesDir is excluded from Android automatic backup, so the journal is not carried
     * into a restore.
     */
    private val directory = File(context.applicationContext.noBackupFilesDir, "alnemex-restore-crash-journal-v1")
    private val activeFile = File(directory, "active.restore-journal")

    /**
     * Only checks that a regular file exists, without decrypting it, so true here does not promise
     * that load succeeds.
     */
    fun hasActive(): Boolean = sync { activeFile.isFile }

    @Throws(AlneMexBackupException::class, IOException::class)
    fun load(): AlneMexRestoreCrashJournalRecord? = sync {
        // A missing file means no journal and yields null; a symlink, a wrong parent, a
        // non-regular file or a size outside the envelope bounds is reported as corruption before
        // any bytes are read.
        if (!activeFile.exists()) return@sync null
        if (Files.isSymbolicLink(activeFile.toPath())) throw AlneMexBackupException("backup_restore_journal_corrupt")
        if (activeFile.parentFile?.canonicalFile != directory.canonicalFile || !activeFile.isFile) {
            throw AlneMexBackupException("backup_restore_journal_corrupt")
        }
        val length = activeFile.length()
        if (length !in minimumEnvelopeBytes..maximumEnvelopeBytes) throw AlneMexBackupException("backup_restore_journal_corrupt")
        decode(activeFile.readBytes())
    }

    @Throws(AlneMexBackupException::class, IOException::class)
    fun prepare(record: AlneMexRestoreCrashJournalRecord) {
        sync {
            val valid = record.validated()
            // A new journal must start at Prepared and may not replace any existing file, even a
            // finalized one, so deleteFinalized has to run first.
            if (valid.phase != AlneMexRestoreCrashPhase.Prepared || activeFile.exists()) {
                throw AlneMexBackupException("backup_restore_journal_active_conflict")
            }
            atomicWrite(encode(valid))
            // load runs while processLock is already held; JVM monitors are reentrant, so the
            // nested sync does not deadlock.
            if (!contentEquals(load(), valid)) throw AlneMexBackupException("backup_restore_journal_write_failed")
        }
    }

    @Throws(AlneMexBackupException::class, IOException::class)
    fun advance(
        operationId: String,
        expected: AlneMexRestoreCrashPhase,
        next: AlneMexRestoreCrashPhase,
        nowMillis: Long,
        expectedPostimage: JSONObject? = null,
    ): AlneMexRestoreCrashJournalRecord = sync {
        val current = load() ?: throw AlneMexBackupException("backup_restore_journal_missing")
        // Works as compare-and-set: a caller naming the wrong operation or phase gets stale_phase
        // instead of overwriting the file.
        if (current.operationId != operationId || current.phase != expected) {
            throw AlneMexBackupException("backup_restore_journal_stale_phase")
        }
        // A null expectedPostimage keeps the stored postimage rather than clearing it.
        val advanced = current.withPhase(next, nowMillis, expectedPostimage ?: current.expectedPostimage)
        atomicWrite(encode(advanced))
        val loaded = load()
        if (!contentEquals(loaded, advanced)) throw AlneMexBackupException("backup_restore_journal_write_failed")
        // Returns the record as decoded from disk, not the in-memory copy.
        requireNotNull(loaded)
    }

    @Throws(AlneMexBackupException::class, IOException::class)
    fun deleteFinalized(operationId: String) = sync {
        // No journal at all counts as already deleted.
        val current = load() ?: return@sync
        if (
            current.operationId != operationId ||
            current.phase !in setOf(
                AlneMexRestoreCrashPhase.CommittedFinalized,
                AlneMexRestoreCrashPhase.RolledBackFinalized,
            )
        ) {
            throw AlneMexBackupException("backup_restore_journal_stale_phase")
        }
        // A failed delete is accepted when the file is already gone; the directory fsync makes the
        // removal durable.
        if (!activeFile.delete() && activeFile.exists()) throw AlneMexBackupException("backup_restore_journal_delete_failed")
        syncDirectory()
    }

    private fun encode(record: AlneMexRestoreCrashJournalRecord): ByteArray {
        val json = record.toJson().toString().toByteArray(Charsets.UTF_8)
        try {
            // Matches the ciphertext bounds in decode: 1 plus the 16-byte tag gives 17, and
            // 100_663_296 + 16 gives 100_663_312.
            if (json.size !in 1..100_663_296) {
                throw AlneMexBackupException("backup_restore_journal_too_large")
            }
            val encrypted = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, keyProvider.getOrCreate())
                    updateAAD(journalAad)
                }
                cipher.doFinal(json) to cipher.iv
            } catch (failure: AlneMexBackupException) {
                throw failure
            } catch (failure: Exception) {
                throw AlneMexBackupException("backup_restore_journal_encrypt_failed", failure)
            }
            val (ciphertext, nonce) = encrypted
            // Checks for a 12-byte nonce and a 16-byte tag, e.g. 200 bytes of JSON must yield 216
            // bytes of ciphertext.
            if (nonce.size != 12 || ciphertext.size != json.size + 16) {
                throw AlneMexBackupException("backup_restore_journal_encrypt_failed")
            }
            // Envelope: magic, version, nonce length, ciphertext length, nonce, ciphertext.
            return ByteArrayOutputStream().use { output ->
                DataOutputStream(output).use { out ->
                    out.write(journalMagic)
                    out.writeInt(1)
                    out.writeInt(nonce.size)
                    out.writeInt(ciphertext.size)
                    out.write(nonce)
                    out.write(ciphertext)
                }
                output.toByteArray()
            }
        } finally {
            // Zeroes the plaintext JSON whether encryption succeeds or fails.
            json.fill(0)
        }
    }

    private fun decode(envelope: ByteArray): AlneMexRestoreCrashJournalRecord = try {
        DataInputStream(ByteArrayInputStream(envelope)).use { input ->
            val magic = ByteArray(journalMagic.size).also(input::readFully)
            val version = input.readInt()
            val nonceLength = input.readInt()
            val ciphertextLength = input.readInt()
            if (
                !MessageDigest.isEqual(magic, journalMagic) ||
                version != 1 ||
                nonceLength != 12 ||
                ciphertextLength !in 17..100_663_312 ||
                input.available() != nonceLength + ciphertextLength
            ) {
                throw AlneMexBackupException("backup_restore_journal_corrupt")
            }
            val nonce = ByteArray(nonceLength).also(input::readFully)
            val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
            val plaintext = Cipher.getInstance("AES/GCM/NoPadding").run {
                // A 128-bit tag matches the 16 bytes added in encode; a wrong key, wrong AAD or
                // altered byte fails in doFinal and is reported as corrupt.
                init(Cipher.DECRYPT_MODE, keyProvider.getOrCreate(), GCMParameterSpec(128, nonce))
                updateAAD(journalAad)
                doFinal(ciphertext)
            }
            try {
                AlneMexRestoreCrashJournalRecord.fromJson(JSONObject(String(plaintext, Charsets.UTF_8)))
            } finally {
                plaintext.fill(0)
            }
        }
    } catch (failure: AlneMexBackupException) {
        throw failure
    } catch (failure: Exception) {
        // EOF, authentication and JSON failures all map to backup_restore_journal_corrupt.
        throw AlneMexBackupException("backup_restore_journal_corrupt", failure)
    }

    private fun atomicWrite(payload: ByteArray) {
        // Records whether mkdirs will create the directory, so the parent is fsynced only on first
        // creation.
        val created = !directory.isDirectory
        if (!directory.mkdirs() && !directory.isDirectory) throw AlneMexBackupException("backup_restore_journal_write_failed")
        // Sync the parent so a newly created journal directory entry is durable.
        if (created) syncDirectory(requireNotNull(directory.parentFile))
        // A random suffix stops leftover or concurrent temp files from colliding.
        val temporary = File(directory, "${activeFile.name}.tmp-${UUID.randomUUID()}")
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(payload)
                stream.flush()
                // Forces the contents to storage before the rename, so after a crash the active
                // name never points at partial data.
                stream.fd.sync()
            }
            // The rename replaces activeFile within one directory, and the following directory
            // fsync makes the new entry durable.
            Os.rename(temporary.absolutePath, activeFile.absolutePath)
            syncDirectory()
        } catch (failure: Exception) {
            throw AlneMexBackupException("backup_restore_journal_write_failed", failure)
        } finally {
            // After a successful rename the temp name no longer exists; on failure this removes
            // the partial file, and the caller's payload buffer is zeroed either way.
            temporary.delete()
            payload.fill(0)
        }
    }

    private fun syncDirectory(target: File = directory) {
        // Opens the directory read-only just to fsync it; close runs even if fsync throws.
        val descriptor = try { Os.open(target.absolutePath, OsConstants.O_RDONLY, 0) }
        catch (failure: Exception) { throw AlneMexBackupException("backup_restore_journal_write_failed", failure) }
        try { Os.fsync(descriptor) }
        catch (failure: Exception) { throw AlneMexBackupException("backup_restore_journal_write_failed", failure) }
        finally { Os.close(descriptor) }
    }

    private inline fun <T> sync(block: () -> T): T = synchronized(processLock) { block() }

    private companion object {
        /**
         * Because it lives in the companion, every store instance in the process shares this lock;
         * it does not coordinate separate processes.
         */
        val processLock = Any()
    }
}
