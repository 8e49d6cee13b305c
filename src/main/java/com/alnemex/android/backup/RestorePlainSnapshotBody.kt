/*
 * Delegates to restorePlainSnapshotLocked, passing the unzipped directory, manifest, guarded flag
 * and backup hash unchanged, and returns its result.
 */
package com.alnemex.android.backup

import java.io.File

import org.json.JSONObject

internal suspend fun restorePlainSnapshotBody(
    manager: AlneMexBackupManager,
    unzipDir: File,
    manifest: JSONObject,
    guarded: Boolean,
    backupSha256: String,
): AlneMexBackupRestoreResult = manager.restorePlainSnapshotLocked(unzipDir, manifest, guarded, backupSha256)
