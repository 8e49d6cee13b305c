/*
 * Forwards the context and owner authority to the retry worker's enqueue call.
 */
package com.alnemex.android.fast

import android.content.Context

internal class EnqueueRetryAction {
    suspend fun execute(context: Context, authority: FastReceiptOwnerAuthority) {
        FastReceiptRetryWorker.enqueue(context, authority)
    }
}
