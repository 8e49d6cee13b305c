/*
 * Wraps building a persistent reply reference for a group message into a suspend call that uses
 * the application context.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

private class ReplyReferenceSnapshotTask(
    private val context: Context,
    private val target: GroupMessageEntity?
) {
    suspend operator fun invoke(): AlneMexReplyReferenceSnapshot? {
        return buildPersistentGroupReplyReferenceSnapshot(context.applicationContext, target)
    }
}
