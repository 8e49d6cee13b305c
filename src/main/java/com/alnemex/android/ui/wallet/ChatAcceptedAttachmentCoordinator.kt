/*
 * Starts sending picked attachments in a direct conversation. It turns away conversations on the
 * Kasia-compatible route and reserves one preparation progress entry per attachment in
 * ChatAcceptedAttachmentRuntime. It then launches the process-owned direct batch with the same
 * upload ids. Reservation and launch share one deferred block, so nothing is reserved until that
 * block runs, either right away or through the caller's handoff.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri

import com.alnemex.android.chat.durableContactUsesKasiaCompatibleRoute
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.chat.ChatSendUseCase

import java.util.Locale
import java.util.UUID

internal class ChatAcceptedAttachmentCoordinator(
    context: Context,
    private val walletRepository: WalletRepository,
    private val database: AlneMexDatabase,
    private val chatSendUseCase: ChatSendUseCase,
    private val diagnosticLogRepository: DiagnosticLogRepository
) {
    /**
     * Only the application context is kept, and both the route check and the batch launch receive
     * it.
     */
    private val applicationContext = context.applicationContext

    /**
     * Looks the route up by the conversation's peer address in the database. startDirect checks it
     * again on every attempt.
     */
    suspend fun usesKasiaCompatibleRoute(conversation: ConversationEntity): Boolean =
        durableContactUsesKasiaCompatibleRoute(
            database = database,
            appContext = applicationContext,
            peerAddress = conversation.peerAddress
        )

    /**
     * Returns false without reserving or launching if there are no URIs, if the hint count differs
     * from the URI count (hints pair with URIs by index), or if the route is Kasia-compatible.
     * Otherwise it returns true, or whatever handoff returns when one is given.
     */
    suspend fun startDirect(
        conversation: ConversationEntity,
        uris: List<Uri>,
        captionSnapshot: ChatAttachmentCaptionSnapshot,
        preparationHints: List<ChatAttachmentPreparationHint>,
        walletProvenance: ChatWalletProvenance,
        replySnapshot: AlneMexReplyReferenceSnapshot?,
        useFastRoute: Boolean,
        cameraCapture: ProcessOwnedCameraCapture? = null,
        stableUploadIds: List<String>? = null,
        batchId: String? = null,
        batchIndex: Int = 0,
        batchSize: Int? = null,
        onSourceReady: (() -> Unit)? = null,
        handoff: ((() -> Unit) -> Boolean)? = null
    ): Boolean {
        if (uris.isEmpty() || preparationHints.size != uris.size) return false
        if (usesKasiaCompatibleRoute(conversation)) return false
        // With no stable ids, a camera capture's session id becomes the only upload id. That
        // passes the size check in reservePreparation only for a one-attachment batch.
        val startBatch = {
            val uploadIds = reservePreparation(
                conversationId = conversation.id,
                hints = preparationHints,
                walletProvenance = walletProvenance,
                stableUploadIds = stableUploadIds ?: cameraCapture?.target?.captureSessionId?.let(::listOf),
                batchId = batchId,
                batchIndex = batchIndex,
                batchSize = batchSize
            )
            launchProcessOwnedDirectAttachmentBatch(
                context = applicationContext,
                conversation = conversation,
                uris = uris,
                uploadIds = uploadIds,
                captionSnapshot = captionSnapshot,
                replySnapshot = replySnapshot,
                walletProvenance = walletProvenance,
                quality = ChatMediaQualityRuntimeSettings.current,
                useFastRoute = useFastRoute,
                cameraCaptureTarget = cameraCapture,
                walletRepository = walletRepository,
                database = database,
                chatSendUseCase = chatSendUseCase,
                diagnosticLogRepository = diagnosticLogRepository,
                onSourceReady = onSourceReady
            )
        }
        // The caller may take over starting the batch; otherwise it starts right away.
        if (handoff != null) return handoff(startBatch)
        startBatch()
        return true
    }

    /**
     * Stamps every model with the same time and batch id. It returns the upload ids in hint order,
     * so the launcher can match them to URIs by index.
     */
    private fun reservePreparation(
        conversationId: String,
        hints: List<ChatAttachmentPreparationHint>,
        walletProvenance: ChatWalletProvenance,
        stableUploadIds: List<String>? = null,
        batchId: String? = null,
        batchIndex: Int = 0,
        batchSize: Int? = null
    ): List<String> {
        val now = System.currentTimeMillis()
        // Supplied ids must match the hint count and be distinct, or require throws. Without them,
        // each attachment gets a fresh lowercase random UUID.
        val uploadIds = stableUploadIds
            ?.also { ids -> require(ids.size == hints.size && ids.distinct().size == ids.size) }
            ?: hints.map { UUID.randomUUID().toString().lowercase(Locale.US) }
        // A blank or missing batch id falls back to the first upload id, which exists because
        // startDirect turns away empty lists.
        val batch = batchId?.trim()?.takeIf(String::isNotEmpty) ?: uploadIds.first()
        val total = batchSize ?: hints.size
        // This call fills positions from batchIndex up to batchIndex plus the hint count. Example:
        // batchIndex 2 with 3 hints uses positions 2, 3 and 4, so it needs a total of at least 5;
        // a total of 4 throws.
        require(batchIndex >= 0 && total >= hints.size && batchIndex + hints.size <= total)
        ChatAcceptedAttachmentRuntime.reserve(
            walletProvenance = walletProvenance,
            models = uploadIds.mapIndexed { index, uploadId ->
                chatAttachmentPreparationProgress(
                    uploadId = uploadId,
                    walletScopeId = walletProvenance.address,
                    conversationId = conversationId,
                    hint = hints[index],
                    nowMillis = now,
                    batchId = batch,
                    batchIndex = batchIndex + index,
                    batchSize = total
                )
            }
        )
        return uploadIds
    }
}
