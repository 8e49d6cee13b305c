/*
 * Receives Firebase Cloud Messaging callbacks and sends each one through the app's push pipelines.
 * A token refresh registers the new token with three backends, then syncs pending Fast wakes,
 * queues the group wake worker and retries modern discovery. A message that parses as a Groups
 * Fast Feed wake is stored, backed by a delayed worker and drained in the background. Any other
 * message goes to Fast Push ingest first, then Groups handleWake, then the legacy processor.
 * pushPipelineAllowedNow is checked before almost every step, so disabling push partway through
 * stops the steps that remain.
 */
package com.alnemex.android.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alnemex.android.chat.ModernCompatibilityProbeSender
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastAttachmentPrefetchWorker
import com.alnemex.android.fast.FastPushPendingSyncer
import com.alnemex.android.fast.FastPushRegistrationManager
import com.alnemex.android.fast.FastPushWakeIngestor
import com.alnemex.android.fast.FastPushWakePayload
import com.alnemex.android.fast.throwIfFastPushPendingCancellation
import com.alnemex.android.groups.GroupsFastFeedPendingWakeStore
import com.alnemex.android.groups.GroupsFastFeedRuntime
import com.alnemex.android.groups.GroupsFastFeedWakePayload
import com.alnemex.android.groups.GroupsFastFeedWakeWorker
import com.alnemex.android.groups.throwIfGroupsFastFeedCancellation
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.SharedPreferencesWalletReceiveRouteMirrorStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Work is started in new IO scopes built per callback, and the shown code never cancels them; the
 * callbacks return without waiting for that work to finish.
 */
class AlneMexFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Built on first access, which comes in onMessageReceived after the service's
     * applicationContext is attached.
     */
    private val receiveRouteMirrorStore by lazy { SharedPreferencesWalletReceiveRouteMirrorStore(applicationContext) }

    override fun onNewToken(token: String) {
        Log.i(TAG, "FCM registration token refreshed")
        // Each backend call sits in its own runCatching, so a failed registration is logged and
        // the next registration still runs; a new WalletRepository is built for each call.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // The gate is checked again before each step, so disabling push after one registration
            // skips all later steps.
            if (!pushPipelineAllowedNow()) return@launch
            runCatching {
                PushRegistrationManager.registerFcmToken(
                    walletRepository = WalletRepository(applicationContext),
                    token = token
                )
            }.onFailure { throwable ->
                Log.w(TAG, "Failed to register refreshed FCM token with push indexer", throwable)
            }
            if (!pushPipelineAllowedNow()) return@launch
            runCatching {
                FastPushRegistrationManager.registerFcmToken(
                    walletRepository = WalletRepository(applicationContext),
                    token = token
                )
            }.onFailure { throwable ->
                Log.w(TAG, "Failed to register refreshed FCM token with Fast Push broker", throwable)
            }
            if (!pushPipelineAllowedNow()) return@launch
            runCatching {
                GroupsFastFeedRuntime.registerFcmToken(
                    context = applicationContext,
                    walletRepository = WalletRepository(applicationContext),
                    token = token,
                    forceRefresh = false
                )
            }.onFailure { throwable ->
                Log.w(TAG, "Failed to register refreshed FCM token with Groups Fast Feed", throwable)
            }
            if (!pushPipelineAllowedNow()) return@launch
            runCatching {
                FastPushPendingSyncer.syncPending(context = applicationContext, reason = "fcm_new_token")
            }.onFailure { throwable ->
                throwIfFastPushPendingCancellation(throwable)
                Log.w(TAG, "Failed to sync Fast pending wakes after FCM token refresh", throwable)
            }
            if (!pushPipelineAllowedNow()) return@launch
            GroupsFastFeedWakeWorker.enqueue(context = applicationContext, reason = "fcm_new_token", 1L)
            if (!pushPipelineAllowedNow()) return@launch
            runCatching {
                ModernCompatibilityProbeSender.retryPendingModernCompatibilityDiscovery(
                    context = applicationContext,
                    reason = "fcm_new_token"
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                Log.w(TAG, "Failed to retry modern discovery after FCM token refresh", throwable)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Checked before the payload is read, so a wake that arrives while push is disabled leaves
        // no stored state and schedules no work.
        if (!pushPipelineAllowedNow()) {
            Log.i(TAG, "Ignoring FCM data wake while notifications are disabled")
            return
        }
        val data = message.data
        receiveRouteMirrorStore.load(System.currentTimeMillis())
        Log.i(TAG, "FCM message received from=${message.from.orEmpty()} keys=${data.keys.sorted()}")
        // A null result means the data is not a group wake, and the message goes to the
        // Fast/Groups/legacy chain further down.
        val groupsPayload = GroupsFastFeedWakePayload.fromData(data)
        if (groupsPayload != null) {
            // Stored before the worker is queued and the drain launched, so both of them can find
            // this wake.
            GroupsFastFeedPendingWakeStore.save(applicationContext, groupsPayload)
            // Durable delayed fallback in case the background drain below does not complete.
            GroupsFastFeedWakeWorker.enqueue(
                context = applicationContext,
                reason = "group_fcm_received",
                6L
            )
            // The group id is cut to 32 characters and a missing latestSeq is logged as 0.
            Log.i(
                TAG,
                "Persisted Groups Fast Feed wake with delayed fallback group=${groupsPayload.groupId.take(32)} latest=${groupsPayload.latestSeq ?: 0L}"
            )
        }

        // Group wakes return at the end of this block, so they never reach Fast ingest or legacy
        // processing.
        if (groupsPayload != null) {
            // Used by two timings: the log at 130 measures only the time to launch the drain,
            // while the log at 120 runs when the drain finishes.
            val startedAtMs = System.currentTimeMillis()
            // Drain off the receipt path; the worker queued above stays as the fallback.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                if (!pushPipelineAllowedNow()) return@launch
                runCatching {
                    GroupsFastFeedRuntime.drainPendingWakesCoalesced(
                        context = applicationContext,
                        reason = "group_fcm_received"
                    )
                }.onSuccess { result ->
                    val elapsedMs = System.currentTimeMillis() - startedAtMs
                    Log.i(
                        TAG,
                        "Handled Groups Fast Feed wake background elapsed=${elapsedMs}ms pending=$result group=${groupsPayload.groupId.take(32)} latest=${groupsPayload.latestSeq ?: 0L}"
                    )
                }.onFailure { throwable ->
                    throwIfGroupsFastFeedCancellation(throwable)
                    Log.w(TAG, "Failed background Groups Fast Feed wake drain; worker fallback remains queued", throwable)
                }
            }
            val elapsedMs = System.currentTimeMillis() - startedAtMs
            Log.i(
                TAG,
                "Groups Fast Feed wake queued elapsed=${elapsedMs}ms; background drain/fallback scheduled group=${groupsPayload.groupId.take(32)} latest=${groupsPayload.latestSeq ?: 0L}"
            )
            return
        }

        // Order of attempts: Fast ingest, then Groups handleWake for data Fast did not handle,
        // then legacy processing for data neither handled.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            if (!pushPipelineAllowedNow()) return@launch
            val fastResult = FastPushWakeIngestor.ingest(
                context = applicationContext,
                data = data
            )
            // Ingest may take some time, so the gate is checked again before any follow-up uses
            // its result.
            if (!pushPipelineAllowedNow()) {
                Log.i(TAG, "Stopped FCM follow-up after Fast ingest because Push was disabled")
                return@launch
            }
            if (!fastResult.handled) {
                if (!pushPipelineAllowedNow()) return@launch
                val groupsResult = GroupsFastFeedRuntime.handleWake(
                    context = applicationContext,
                    data = data
                )
                if (groupsResult.handled) {
                    Log.i(
                        TAG,
                        "Handled Groups Fast Feed wake skipped=${groupsResult.skippedReason.orEmpty()} fetched=${groupsResult.summary.fetchedEvents} stored=${groupsResult.summary.storedEvents}"
                    )
                } else {
                    if (!pushPipelineAllowedNow()) return@launch
                    processLegacyPush(message = message, dataKeys = data.keys)
                }
                // An unhandled Fast result never reaches the prefetch, ACK, sync or notification
                // steps below.
                return@launch
            }
            Log.i(TAG, "Handled Fast Push wake stored=${fastResult.stored} reason=${fastResult.reason}")
            // Prefetch is considered only when the data also parses as a Fast wake payload;
            // return@let skips just the prefetch, not the rest of the coroutine.
            FastPushWakePayload.fromData(data)?.let {
                if (!pushPipelineAllowedNow()) return@let
                FastAttachmentPrefetchWorker.enqueueIfNeeded(applicationContext, it, fastResult)
            }
            if (!pushPipelineAllowedNow()) return@launch
            // Computed before the ACK and sync, but its result is checked only after both have
            // run, so a contact request still gets its ACK and sync.
            val contactNotification = ContactRequestNotificationCoordinator.presentForFastWake(
                context = applicationContext,
                data = data,
                result = fastResult
            )
            if (!pushPipelineAllowedNow()) return@launch
            runCatching {
                // The ACK comes before the pending sync; each runs in its own runCatching, so a
                // failed ACK does not stop the sync.
                FastPushPendingSyncer.ackDirectWakeIfComplete(
                    context = applicationContext,
                    data = data,
                    ingestResult = fastResult
                )
            }.onFailure { throwable ->
                throwIfFastPushPendingCancellation(throwable)
                Log.w(TAG, "Failed to ACK direct Fast Push wake", throwable)
            }
            if (!pushPipelineAllowedNow()) return@launch
            runCatching {
                FastPushPendingSyncer.syncPending(context = applicationContext, reason = "fast_fcm_wake")
            }.onFailure { throwable ->
                throwIfFastPushPendingCancellation(throwable)
                Log.w(TAG, "Failed to sync Fast pending wakes after Fast FCM wake", throwable)
            }
            // A recognized contact request ends here, so the pending-wake presenter below always
            // gets contactRequestRecognized = false.
            if (contactNotification.recognized) {
                Log.i(
                    TAG,
                    "Handled Fast contact request notification reason=${fastResult.reason} displayed=${contactNotification.displayedCount}"
                )
                return@launch
            }
            if (!pushPipelineAllowedNow()) return@launch
            FastPendingWakeNotificationCoordinator.presentForPendingWake(
                context = applicationContext,
                data = data,
                result = fastResult,
                contactRequestRecognized = contactNotification.recognized
            )
        }
    }

    /**
     * Follows the decision order: parse, process locally, stop on duplicate or unfinalized claim,
     * queue the worker if unresolved, notify, then sync pending Fast wakes.
     */
    private suspend fun processLegacyPush(message: RemoteMessage, dataKeys: Set<String>) {
        if (!pushPipelineAllowedNow()) return
        // A null result means the data carries no AlneMex payload, and the message is dropped after
        // this log line.
        val payload = AlneMexPushPayload.fromData(message.data)
        Log.i(TAG, "Processing legacy AlneMex push type=${payload?.type.orEmpty()} keys=${dataKeys.sorted()}")
        if (payload == null) {
            Log.i(TAG, "Ignoring FCM message without AlneMex notification payload")
            return
        }
        // Process the payload locally before deciding on notification and follow-up work.
        val processingResult = AlneMexPushMessageProcessor.process(
            context = applicationContext,
            payload = payload,
            source = "fcm-service",
            dataKeys = dataKeys,
            messageId = message.messageId
        )
        // A duplicate delivery gets no notification, worker or ACK/sync follow-up.
        if (processingResult.duplicateSuppressed) {
            Log.i(TAG, "Stopped duplicate legacy push before notification, ACK/sync and worker follow-up type=${payload.type}")
            return
        }
        // A claim that was not finalized stops the worker, notification and sync, like a duplicate
        // does.
        if (processingResult.receiverFollowUpSuppressed) {
            Log.w(TAG, "Stopped legacy push follow-up because its durable ingress claim was not finalized type=${payload.type}")
            return
        }
        if (!pushPipelineAllowedNow()) return
        // An unresolved payload is handed to the background sync worker; the notification check
        // below still runs either way.
        if (!processingResult.resolved) {
            if (pushPipelineAllowedNow()) {
                AlneMexPushBackgroundSyncWorker.enqueue(context = applicationContext, payload = payload)
            }
        }
        if (pushPipelineAllowedNow() && shouldShowNotification(payload, processingResult)) {
            AlneMexNotificationPresenter.showNotification(applicationContext, payload)
        }
        if (!pushPipelineAllowedNow()) return
        // Presence types skip the Fast pending sync. A null type becomes "" here, so it does not
        // match and the sync runs with reason "legacy_null", since a null in a string template
        // prints as null.
        if (payload.type.orEmpty().startsWith("presence_")) return
        runCatching {
            FastPushPendingSyncer.syncPending(context = applicationContext, reason = "legacy_${payload.type}")
        }.onFailure { throwable ->
            throwIfFastPushPendingCancellation(throwable)
            Log.w(TAG, "Failed to sync Fast pending wakes after legacy push type=${payload.type}", throwable)
        }
    }

    /**
     * Checks run in this order: gate, contact request already handled, self-authored, type outside
     * visibleContentTypes, visible content present; a push that passes all of them is deferred.
     */
    private suspend fun shouldShowNotification(
        payload: AlneMexPushPayload,
        processingResult: AlneMexPushMessageProcessingResult
    ): Boolean {
        if (!pushPipelineAllowedNow()) return false
        if (processingResult.contactRequestNotificationHandled) {
            Log.i(
                TAG,
                "Suppressing generic notification for handled contact-request state type=${payload.type}"
            )
            return false
        }
        // If reading the wallet fails, the address is null and the self-authored check is skipped,
        // so the notification is not blocked.
        val activeWalletAddress = runCatching {
            WalletRepository(applicationContext).loadStoredWallet()?.address?.trim()?.takeIf { it.isNotEmpty() }
        }.onFailure { throwable ->
            Log.w(TAG, "Wallet konnte fuer Push-Benachrichtigung nicht gelesen werden; Notification wird nicht blockiert.", throwable)
        }.getOrNull()
        val sender = payload.sender?.trim()?.takeIf { it.isNotEmpty() }
        // The match ignores case and surrounding spaces: a sender " ABC " against a stored address
        // "abc" is treated as self-authored.
        if (activeWalletAddress != null && sender != null && sender.equals(activeWalletAddress, ignoreCase = true)) {
            Log.i(
                TAG,
                "Suppressing notification for self-authored push type=${payload.type} tx=${payload.txId.orEmpty()}"
            )
            return false
        }
        // A type outside the set, a null type included, is shown at once without waiting for
        // content.
        if (!visibleContentTypes.contains(payload.type)) return true
        if (processingResult.visibleUserContent) return true
        Log.i(
            TAG,
            "Deferring notification for unresolved visible push type=${payload.type} tx=${payload.txId.orEmpty()} resolved=${processingResult.resolved} changed=${processingResult.changedCount}"
        )
        // A failure to write the diagnostic log is only logged and does not change the false
        // result below.
        runCatching {
            val db = AlneMexDatabaseProvider.get(applicationContext)
            val logger = DiagnosticLogRepository(db)
            logger.log(
                "INFO",
                "push",
                "visible_push_notification_deferred_until_content",
                details = "type=${payload.type}; resolved=${processingResult.resolved}; changed=${processingResult.changedCount}; sender=${payload.sender.orEmpty().take(32)}; payloadInline=${!payload.contextualPayload.isNullOrBlank()}",
                txId = payload.txId
            )
        }.onFailure { throwable ->
            Log.w(TAG, "Failed to log visible push notification defer decision", throwable)
        }
        // A visible type without visible user content gets no notification here: the processor
        // notifies the row that its fetch stores for the named transaction, now or in the worker.
        return false
    }

    /**
     * Availability is refreshed on every call before the gate is read, so a change in settings
     * takes effect at the next check, even inside a running coroutine.
     */
    private fun pushPipelineAllowedNow(): Boolean {
        AlneMexPushAvailabilityRuntime.refresh(applicationContext)
        return AlneMexPushPermissionGate.outboundAllowed
    }

    companion object {
        private const val TAG = "AlneMexFCM"
        /**
         * Push types whose notification waits until the processor reports visible user content;
         * any other type is notified without that wait.
         */
        private val visibleContentTypes = setOf(
            "contextual",
            "audio",
            "voice",
            "image",
            "photo",
            "video",
            "file",
            "pdf",
            "media",
            "payment",
            "contact_request"
        )
    }
}
