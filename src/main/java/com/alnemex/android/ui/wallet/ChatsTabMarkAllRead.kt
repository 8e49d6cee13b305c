package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.DiagnosticLogSanitizer
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.fast.FastMessageRepository
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marks every message read off the main thread, then reports the result through markAllReadStatus
 * and clears isMarkingAllRead.
 */
internal class ChatsTabMarkAllRead(
    private val appContext: Context,
    private val messageRepository: MessageRepository,
    private val fastMessageRepository: FastMessageRepository,
    private val diagnosticLogRepository: DiagnosticLogRepository,
    private val thisWith: ChatsTabState,
    private val markAllReadStatus: androidx.compose.runtime.MutableState<String>,
    private val isMarkingAllRead: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
                runCatching {
                    // The repository work runs on the IO dispatcher, so only the state writes
                    // below happen in the caller's context.
                    withContext(Dispatchers.IO) {
                        markAllReadLocally(appContext, messageRepository, fastMessageRepository, diagnosticLogRepository, thisWith)
                    }
                }.onSuccess { count ->
                    markAllReadStatus.value = if (count > 0) {
                        alnemexText("%d Nachrichten lokal als gelesen markiert.", count)
                    } else {
                        alnemexText("Keine ungelesenen Nachrichten.")
                    }
                }.onFailure { e ->
                    markAllReadStatus.value = alnemexText("Als gelesen markieren fehlgeschlagen.")
                    // Only a sanitized error summary is logged, not the raw exception.
                    diagnosticLogRepository.log("WARN", "chat", "mark_all_read_failed", details = DiagnosticLogSanitizer.errorSummary(e))
                }
                // Outside onSuccess and onFailure, so the busy flag clears whether the work
                // succeeded or failed.
                isMarkingAllRead.value = false
    }
}

/**
 * Marks every unread inbound chain and Fast message read on this device and returns how many
 * changed. Marks go through the repositories, so only the current wallet's messages are touched.
 */
private suspend fun markAllReadLocally(
    appContext: Context,
    messageRepository: MessageRepository,
    fastMessageRepository: FastMessageRepository,
    diagnosticLogRepository: DiagnosticLogRepository,
    thisWith: ChatsTabState,
): Int {
    val readAtMillis = System.currentTimeMillis()
    val direct = messageRepository.markUnreadInboundMessagesReadByIds(
        messageRepository.unreadInboundUserMessages().map { it.id },
        readAtMillis,
    )
    val fast = fastMessageRepository.markUnreadInboundMessagesReadByIds(
        fastMessageRepository.unreadInboundMessages().map { it.fastMessageId },
        readAtMillis,
    )
    diagnosticLogRepository.log("INFO", "chat", "mark_all_read", details = "direct=${direct.size},fast=${fast.size}")
    return direct.size + fast.size
}
