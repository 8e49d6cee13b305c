/*
 * Declares two suspend calls that mark a fast message id's retry state, each returning an Int.
 */
package com.alnemex.android.fast

interface FastRetryAttachmentStore {
  suspend fun markRetryPendingDownload(fastMessageId: String): Int

  suspend fun markRetryWakeFailed(
    fastMessageId: String,
    errorMessage: String,
  ): Int
}
