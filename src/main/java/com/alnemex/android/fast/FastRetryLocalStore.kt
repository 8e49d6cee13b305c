/*
 * Extends the finalization local store with suspend calls keyed by fast message id; markPending
 * and captureFinalizationAuthority accept an expected authority, which may be null.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity

internal interface FastRetryLocalStore : FastLocalFinalizationLocalStore {
  suspend fun getByFastMessageId(fastMessageId: String): FastMessageEntity?

  suspend fun captureFinalizationAuthority(
    ownerAddressHint: String?,
    expectedAuthority: FastLocalFinalizationAuthority?,
  ): FastLocalFinalizationAuthority?

  suspend fun markPending(
    fastMessageId: String,
    expectedAuthority: FastLocalFinalizationAuthority? = null,
  ): FastLocalPendingResult?

  suspend fun markSent(fastMessageId: String): Int

  suspend fun markFailed(fastMessageId: String): Int

  /**
   * The result is nullable, so callers must handle a conversation that has no peer address.
   */
  suspend fun peerAddressForConversation(conversationId: String): String?
}
