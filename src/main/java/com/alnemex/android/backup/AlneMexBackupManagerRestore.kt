package com.alnemex.android.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Base64
import com.alnemex.android.db.RestoredTimelinePresentationMaterializer
import com.alnemex.android.db.RestoredTimelinePresentationRequest
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/** Restores a passphrase-sealed backup from uri; the wallet tables are replaced too. */
suspend fun AlneMexBackupManager.restoreFromUri(uri: Uri, passphrase: String): AlneMexBackupRestoreResult =
    restoreFromUriFlagFalse(this, uri, passphrase)

/** Restores a backup sealed with this device's keystore key; the wallet tables are replaced too. */
suspend fun AlneMexBackupManager.restoreFromUriWithDeviceProtection(uri: Uri): AlneMexBackupRestoreResult =
    restoreFromUriWithDeviceProtectionFlagFalse(this, uri)

/** guarded leaves the wallet tables of this device as they are. */
internal suspend fun AlneMexBackupManager.restoreFromUriInternal(
    sourceUri: Uri,
    passphrase: String,
    guarded: Boolean,
): AlneMexBackupRestoreResult = restoreOpened(sourceUri, guarded) { sealed, plain ->
    sealed.inputStream().use { openPortable(it, plain, passphrase) }
}

internal suspend fun AlneMexBackupManager.restoreFromUriWithDeviceProtectionInternal(
    sourceUri: Uri,
    guarded: Boolean,
): AlneMexBackupRestoreResult = restoreOpened(sourceUri, guarded) { sealed, plain ->
    // A device backup of the first format (one AES-GCM body) opens through the legacy cipher.
    if (sealed.inputStream().use { it.readNBytes(legacyDeviceBackupMagic.size) }.contentEquals(legacyDeviceBackupMagic)) {
        AlneMexLegacyDeviceBackupCipher.decrypt(sealed, plain, deviceBackupKey(), legacyDeviceBackupMagic)
    } else {
        AlneMexDeviceBackupChunkedCipher.decrypt(sealed, plain, deviceBackupKey(), chunkedDeviceBackupMagic)
    }
}

private val legacyDeviceBackupMagic = "KBEAMDEVICE1".toByteArray(Charsets.UTF_8)

/** Copies the document to scratch, opens it, unpacks manifest.json and tables/, and restores them. */
private suspend fun AlneMexBackupManager.restoreOpened(
    sourceUri: Uri,
    guarded: Boolean,
    open: suspend (File, File) -> Unit,
): AlneMexBackupRestoreResult = AlneMexBackupFileOperationGate.withLock {
    val scratch = File(appContext.cacheDir, "alnemex-restore-$BACKUP_RESTORE_PROCESS_TOKEN-import").apply { mkdirs() }
    try {
        val sealed = File(scratch, "backup.sealed")
        (appContext.contentResolver.openInputStream(sourceUri) ?: throw AlneMexBackupException("backup_source_open_failed"))
            .use { input -> sealed.outputStream().use { copyBackupStreamCooperatively(input, it) } }
        val backupSha256 = sealed.inputStream().use(::sha256Hex)
        val plain = File(scratch, "snapshot.zip")
        try {
            open(sealed, plain)
        } catch (failure: AlneMexBackupException) {
            throw failure
        } catch (failure: Exception) {
            throw AlneMexBackupException("backup_restore_open_failed", failure)
        }
        val unzipDir = File(scratch, "snapshot").apply { mkdirs() }
        ZipInputStream(plain.inputStream().buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                // Only the names an export writes are taken, so no entry can point outside unzipDir.
                val name = entry.name
                if (name == "manifest.json" || Regex("tables/[a-z0-9_]+\\.json").matches(name)) {
                    File(unzipDir, name).apply { parentFile?.mkdirs() }.outputStream().use { zip.copyTo(it) }
                }
            }
        }
        val manifestFile = File(unzipDir, "manifest.json")
        if (!manifestFile.isFile) throw AlneMexBackupException("backup_restore_manifest_missing")
        restorePlainSnapshotBody(this, unzipDir, JSONObject(manifestFile.readText()), guarded, backupSha256)
    } finally {
        scratch.deleteRecursively()
    }
}

/**
 * Replaces each durable table that the manifest lists with the backup's rows, in one transaction.
 * Only the table's own columns are written; a row that fails to insert is counted as skipped.
 */
internal suspend fun AlneMexBackupManager.restorePlainSnapshotLocked(
    unzipDir: File,
    manifest: JSONObject,
    guarded: Boolean,
    backupSha256: String,
): AlneMexBackupRestoreResult {
    val exportedAtMillis = manifest.optLong("exportedAtMillis")
    if (manifest.optInt("formatVersion") != 1 || exportedAtMillis <= 0L || backupSha256.isEmpty()) {
        throw AlneMexBackupException("backup_restore_manifest_invalid")
    }
    val listed = manifest.optJSONArray("tables") ?: JSONArray()
    val tables = (0 until listed.length()).map { listed.optString(it) }
        .filter { it in AlneMexAutoBackupObservedTables.durableUserState && it !in AlneMexBackupManager.skippedTables }
        .filterNot { guarded && it.startsWith("wallet") }
    var restored = 0
    var skipped = 0
    val sqlite = database.openHelper.writableDatabase
    sqlite.beginTransaction()
    try {
        sqlite.execSQL("PRAGMA defer_foreign_keys = ON")
        tables.forEach { table ->
            val file = File(unzipDir, "tables/$table.json")
            if (!file.isFile) return@forEach
            val rows = JSONArray(file.readText())
            // Column name to declared type; the export wrote BLOB values as Base64 text.
            val columns = sqlite.query("PRAGMA table_info(`$table`)").use { cursor ->
                buildMap {
                    while (cursor.moveToNext()) {
                        put(cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getString(cursor.getColumnIndexOrThrow("type")).orEmpty())
                    }
                }
            }
            sqlite.execSQL("DELETE FROM `$table`")
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index)
                // A row that cannot be decoded or inserted is skipped, not fatal.
                val inserted = runCatching {
                    val values = ContentValues()
                    row?.keys()?.forEach { column ->
                        if (column !in columns) return@forEach
                        when (val value = row.opt(column)) {
                            null, JSONObject.NULL -> values.putNull(column)
                            is Int -> values.put(column, value.toLong())
                            is Long -> values.put(column, value)
                            is Double -> values.put(column, value)
                            is Boolean -> values.put(column, if (value) 1L else 0L)
                            else -> if (columns.getValue(column).contains("BLOB", ignoreCase = true)) {
                                values.put(column, Base64.decode(value.toString(), Base64.NO_WRAP))
                            } else {
                                values.put(column, value.toString())
                            }
                        }
                    }
                    values.size() > 0 && sqlite.insert(table, SQLiteDatabase.CONFLICT_REPLACE, values) >= 0L
                }.getOrDefault(false)
                if (inserted) restored++ else skipped++
            }
        }
        sqlite.setTransactionSuccessful()
    } finally {
        sqlite.endTransaction()
    }
    materializeRestoredTimelinePresentations(tables)
    return AlneMexBackupRestoreResult(restored, skipped, exportedAtMillis)
}

/**
 * The timeline triggers dropped the projections of the replaced rows: the restored messages and
 * the restored groups' avatars are projected anew, so the chats show them.
 */
internal suspend fun AlneMexBackupManager.materializeRestoredTimelinePresentations(tables: List<String>) {
    fun ids(table: String, column: String): Set<String> = if (table !in tables) emptySet() else
        database.openHelper.writableDatabase.query("SELECT `$column` FROM `$table`").use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
    RestoredTimelinePresentationMaterializer(database).materialize(
        RestoredTimelinePresentationRequest(
            directSourceIds = ids("messages", "id").mapTo(HashSet(), String::toLong),
            groupSourceIds = ids("group_messages", "id").mapTo(HashSet(), String::toLong),
            fastSourceIds = ids("fast_messages", "fastMessageId"),
            groupAvatarOwnerIds = ids("group_conversations", "groupId"),
        ),
    )
}

private fun sha256Hex(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
