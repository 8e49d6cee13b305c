/*
 * Sends a live accepted response to a contact invite over fast messaging and returns proof of
 * delivery. The payload's live-response spec fixes the message id and timestamp, so the send
 * reuses them instead of generating new ones.
 */
package com.alnemex.android.fast

import android.content.Context

import com.alnemex.android.chat.ContactInviteLiveAcceptedResponseProof
import com.alnemex.android.chat.ConversationControlPayload
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.WalletRepository

internal suspend fun prepareFastLiveAcceptedResponse(
  payload: ConversationControlPayload,
  database: AlneMexDatabase,
  context: Context,
): ContactInviteLiveAcceptedResponseProof.Fast {
  val spec =
    payload.liveResponse
      ?: error("contact_invite_live_response_spec_missing")
  // Whitespace is trimmed first, so a blank body fails the same way as a missing one.
  val plaintext =
    payload.plaintext?.trim()?.takeIf { it.isNotEmpty() }
      ?: error("contact_invite_live_response_payload_missing")
  val conversation =
    database.conversationDao().get(payload.conversationId)
      ?: ConversationEntity(
        id = payload.conversationId,
        peerAddress = payload.peerAddress,
        alias = null,
        createdAtMillis = spec.respondedAtMillis,
        lastMessageAtMillis = spec.respondedAtMillis,
      )
  val walletRepository = WalletRepository(context.applicationContext, database)
  val result =
    FastContactInviteBootstrapUseCase(walletRepository)
      .sendContactControl(
        conversation = conversation,
        payload = plaintext,
        preparedFastMessageId = spec.fastMessageId,
        createdAtMillis = spec.respondedAtMillis,
      )
  // Delivery counts only if the returned id matches the spec's id ignoring case, the result is
  // usable and a live target was reached. Otherwise an IllegalStateException is thrown and no
  // proof is returned.
  check(
    result.fastMessageId.equals(spec.fastMessageId, ignoreCase = true) &&
      result.isUsable &&
      result.reachedLiveTarget,
  ) {
    "Fast live contact response was not delivered."
  }
  return ContactInviteLiveAcceptedResponseProof.Fast(spec.fastMessageId)
}
