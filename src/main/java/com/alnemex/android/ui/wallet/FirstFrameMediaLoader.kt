package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import java.io.File

private class FirstFrameMediaLoader(
    private val context: Context,
    private val database: AlneMexDatabase,
    private val currentAction: SqlGroupAttachmentAction
) {
    /**
     * Materializes the current attachment using the application context rather than the held one.
     * It may return null.
     */
    suspend operator fun invoke(): File? {
        return materializeSqlGroupAttachmentForExplicitUse(
            context = context.applicationContext,
            database = database,
            attachment = currentAction
        )
    }
}
