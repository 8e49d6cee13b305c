/*
 * Runs an immediate setup backup on the IO dispatcher, then turns automatic backup on and records
 * that run as a success in the auto-backup settings store. The settings are saved and marked
 * before the worker is scheduled, so the scheduler receives the freshly stored state. The returned
 * artifact carries the export time, the backup size and a colon-joined receipt string built from
 * the export figures.
 */
package com.alnemex.android.growth

import android.content.Context
import com.alnemex.android.backup.AlneMexAutoBackupSettingsStore
import com.alnemex.android.backup.AlneMexAutoBackupWorker
import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.backup.AlneMexBackupOptions
import com.alnemex.android.backup.AlneMexBackupRunKind
import com.alnemex.android.backup.exportAutomaticBackup
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidGrowthIdentityBackupPort(context: Context) : GrowthIdentityBackupPort {
    private val appContext = context.applicationContext
    private val database = AlneMexDatabaseProvider.get(appContext)
    private val manager = AlneMexBackupManager(appContext, database)
    private val settingsStore = AlneMexAutoBackupSettingsStore(appContext)

    override suspend fun createExistingCompleteBackup(passphrase: String): GrowthIdentityBackupArtifact = withContext(Dispatchers.IO) {
        val result = manager.exportAutomaticBackup(
            passphrase = passphrase,
            options = AlneMexBackupOptions(),
            runKind = AlneMexBackupRunKind.Setup,
        )
        // Read before saving so that the existing interval, in its normalized form, carries over
        // when backup is enabled.
        val current = settingsStore.load()
        val completedAtMillis = result.exportResult.exportedAtMillis
        // Joins six export figures in a fixed order; e.g. time 1000, 3 tables, 42 rows, 5 media
        // files, 2048 media bytes and 9000 backup bytes give "1000:3:42:5:2048:9000".
        val manifestHash = listOf(
            result.exportResult.exportedAtMillis,
            result.exportResult.tableCount,
            result.exportResult.rowCount,
            result.exportResult.mediaFileCount,
            result.exportResult.mediaBytes,
            result.exportResult.backupBytes,
        ).joinToString(separator = ":")
        settingsStore.save(enabled = true, intervalHours = current.normalizedIntervalHours)
        settingsStore.markSuccess(
            message = alnemexText("Backup fertig: %d Zeilen", result.exportResult.rowCount),
            nowMillis = completedAtMillis,
            kind = AlneMexBackupRunKind.Setup,
            displayName = result.candidate.displayName,
            rowCount = result.exportResult.rowCount,
            backupBytes = result.exportResult.backupBytes,
        )
        // Reloads the settings so the worker sees the enabled flag and the success record written
        // just above.
        AlneMexAutoBackupWorker.schedule(appContext, settingsStore.load())
        return@withContext GrowthIdentityBackupArtifact(
            exportedAtMillis = completedAtMillis,
            backupBytes = result.exportResult.backupBytes,
            receiptMaterial = manifestHash,
        )
    }
}
