/*
 * Defers push payload handling to WorkManager: enqueue flattens a payload into string Data under a
 * deduplicating unique name, and doWork rebuilds it and hands it to AlneMexPushMessageProcessor.
 * Both sides refresh AlneMexPushAvailabilityRuntime before consulting AlneMexPushPermissionGate,
 * and a closed gate ends the step quietly. Unresolved outcomes are retried while the run count
 * stays below maxRetryCount and the gate stays open; every other path reports success.
 */
package com.alnemex.android.push

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Processes a push payload in the background through WorkManager, retrying unresolved results a
 * bounded number of times.
 */
class AlneMexPushBackgroundSyncWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
  /**
   * Every exit but one returns success, so WorkManager never records this work as failed;
   * Result.retry comes only from the unresolved branch below.
   */
  override suspend fun doWork(): Result {
    AlneMexPushAvailabilityRuntime.refresh(applicationContext)
    if (!AlneMexPushPermissionGate.outboundAllowed) {
      return Result.success()
    }
    // Work whose stored type is missing or blank cannot be rebuilt and completes without
    // processing.
    val payload = payloadFromWorkData(inputData) ?: return Result.success()
    val outcome = AlneMexPushMessageProcessor.process(
      context = applicationContext,
      payload = payload,
      transportPath = "workmanager",
      dataKeys = inputData.keyValueMap.keys,
    )
    // Duplicates and suppressed follow-ups count as handled, so they end here and are never
    // retried.
    if (outcome.duplicateSuppressed || outcome.receiverFollowUpSuppressed) return Result.success()
    if (outcome.resolved) return Result.success()
    // runAttemptCount is 0 on the first run, so with maxRetryCount 6 runs 0 through 5 may retry
    // and the seventh run falls through to success.
    if (runAttemptCount < maxRetryCount) {
      // Availability is re-read before asking for a retry, so a gate that closed during processing
      // stops further attempts.
      AlneMexPushAvailabilityRuntime.refresh(applicationContext)
      if (AlneMexPushPermissionGate.outboundAllowed) return Result.retry()
    }
    // Retries are bounded; past the limit the work completes as a success.
    return Result.success()
  }

  companion object {
    private const val maxRetryCount = 6
    /**
     * These key names are shared by payloadToWorkData and payloadFromWorkData; WorkManager
     * persists input data, so renaming one makes already-queued work read null for that field.
     */
    private const val keyType = "type"
    private const val keyTxId = "tx_id"
    private const val keySender = "sender"
    private const val keyPostId = "post_id"
    private const val keyActorDisplayName = "actor_display_name"
    private const val keyBody = "body"
    private const val keyPreviewText = "preview_text"
    private const val keyAmount = "amount"
    private const val keyAmountSompi = "amount_sompi"
    private const val keyTimestamp = "timestamp"
    private const val keySmokeId = "smoke_id"
    private const val keyHintBlob = "hint_blob"
    private const val keyContextualPayload = "payload"
    private const val keyContextualAlias = "alias"
    private const val keyRecipientAddress = "recipient_address"
    private const val keyTargetTxId = "target_tx_id"
    private const val keyReceiptState = "receipt_state"
    private const val keyOwnerAddress = "owner_address"
    private const val keyUpdatedAtMs = "updated_at_ms"
    private const val keyAvatarEmoji = "avatar_emoji"
    private const val keyToWallet = "to_wallet"

    /**
     * The refresh and gate check here mean nothing is queued while the gate is closed.
     */
    fun enqueue(context: Context, payload: AlneMexPushPayload) {
      AlneMexPushAvailabilityRuntime.refresh(context.applicationContext)
      if (!AlneMexPushPermissionGate.outboundAllowed) return
      // With ExistingWorkPolicy.KEEP, an enqueue under the same name is dropped while earlier work
      // is still unfinished; once that has finished, a new request runs.
      val uniqueWorkName = "alnemex-push-sync-${uniqueWorkKey(payload)}"
      val request = OneTimeWorkRequest.Builder(AlneMexPushBackgroundSyncWorker::class.java)
        .setInputData(payloadToWorkData(payload))
        .addTag("alnemex-push-dependent-work-v1")
        .setInitialDelay(0L, TimeUnit.MILLISECONDS)
        // Expedited only on Android 12 and later, where no foreground info is required. Falls back
        // to a regular request when the expedited quota is exhausted.
        .apply {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
          }
        }
        .build()
      WorkManager.getInstance(context.applicationContext)
        .enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, request)
    }

    /** Stable work identity for a payload, so repeated deliveries share one unique work. */
    internal fun uniqueWorkKey(payload: AlneMexPushPayload): String {
      // Keys are tried in order txId, smokeId, targetTxId, then a fallback, each trimmed and
      // skipped when blank. Example: txId null, smokeId blank, targetTxId "t1", type "receipt",
      // sender null, receiptState "read" gives "receipt::t1:read"; with no ids, type "chat",
      // sender "s" and no timestamp gives "chat:s:".
      payload.txId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
      payload.smokeId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
      payload.targetTxId?.trim()?.takeIf { it.isNotEmpty() }?.let { targetTxId ->
        return "${payload.type}:${payload.sender.orEmpty()}:$targetTxId:${payload.receiptState.orEmpty()}"
      }
      return "${payload.type}:${payload.sender.orEmpty()}:${payload.timestamp.orEmpty()}"
    }

    /**
     * Every payload field is stored under its own key with no trimming, so doWork sees the same
     * strings the caller supplied.
     */
    internal fun payloadToWorkData(payload: AlneMexPushPayload): Data {
      return workDataOf(
        keyType to payload.type,
        keyTxId to payload.txId,
        keySender to payload.sender,
        keyPostId to payload.postId,
        keyActorDisplayName to payload.actorDisplayName,
        keyBody to payload.body,
        keyPreviewText to payload.previewText,
        keyAmount to payload.amount,
        keyAmountSompi to payload.amountSompi,
        keyTimestamp to payload.timestamp,
        keySmokeId to payload.smokeId,
        keyHintBlob to payload.hintBlob,
        keyContextualPayload to payload.contextualPayload,
        keyContextualAlias to payload.contextualAlias,
        keyRecipientAddress to payload.recipientAddress,
        keyTargetTxId to payload.targetTxId,
        keyReceiptState to payload.receiptState,
        keyOwnerAddress to payload.ownerAddress,
        keyUpdatedAtMs to payload.updatedAtMs,
        keyAvatarEmoji to payload.avatarEmoji,
        keyToWallet to payload.toWallet,
      )
    }

    internal fun payloadFromWorkData(data: Data): AlneMexPushPayload? {
      // Only type is trimmed and required; the other fields come back exactly as stored, null
      // where absent.
      val type = data.getString(keyType)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
      return AlneMexPushPayload(
        type = type,
        txId = data.getString(keyTxId),
        sender = data.getString(keySender),
        postId = data.getString(keyPostId),
        actorDisplayName = data.getString(keyActorDisplayName),
        body = data.getString(keyBody),
        previewText = data.getString(keyPreviewText),
        amount = data.getString(keyAmount),
        amountSompi = data.getString(keyAmountSompi),
        timestamp = data.getString(keyTimestamp),
        smokeId = data.getString(keySmokeId),
        hintBlob = data.getString(keyHintBlob),
        contextualPayload = data.getString(keyContextualPayload),
        contextualAlias = data.getString(keyContextualAlias),
        recipientAddress = data.getString(keyRecipientAddress),
        targetTxId = data.getString(keyTargetTxId),
        receiptState = data.getString(keyReceiptState),
        ownerAddress = data.getString(keyOwnerAddress),
        updatedAtMs = data.getString(keyUpdatedAtMs),
        avatarEmoji = data.getString(keyAvatarEmoji),
        toWallet = data.getString(keyToWallet),
      )
    }
  }
}
