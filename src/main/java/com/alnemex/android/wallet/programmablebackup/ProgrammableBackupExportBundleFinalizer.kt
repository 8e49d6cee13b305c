package com.alnemex.android.wallet.programmablebackup

import org.json.JSONException

/**
 * Declares JSONException so Java callers must handle malformed candidate JSON.
 */
interface ProgrammableBackupExportBundleFinalizer {
    /** Canonicalizes the supplied bundle JSON and checks it against the snapshot before finalizing. */
    @Throws(JSONException::class)
    fun canonicalizeAndPreflight(
        candidate: ByteArray,
        backupId: String,
        snapshot: ProgrammableBackupMaterialBatch,
    ): ByteArray
}
