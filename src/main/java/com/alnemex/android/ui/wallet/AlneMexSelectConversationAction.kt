/*
 * Turns conversation selection into a one-argument callable: the String given at call time is
 * appended to thirteen captured values and passed to AlneMexAppKt's selectConversation. The
 * captured set is the jump action's set plus the message-draft holder, which comes first here. The
 * target can therefore read or replace the draft text. The reply target and the attachment-menu
 * flag are also holders rather than fixed values.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import java.util.concurrent.atomic.AtomicLong

/**
 * Arity 1 and the trailing String in the descriptor match invoke(p0: String). The SnapshotStateMap
 * is a Compose snapshot map, so entries the target writes into it are seen by composables reading
 * that same map.
 */
internal class AlneMexSelectConversationAction(
    val messageDraftDelegate: MutableState<String>,
    val fullscreenMediaOpenState: FullscreenMediaOpenState,
    val rootUiState: AlneMexRootUiState,
    val conversationSelectionGeneration: AtomicLong,
    val scope: CoroutineScope,
    val voiceUiState: AlneMexVoiceUiState,
    val context: Context,
    val diagnosticLogRepository: DiagnosticLogRepository,
    val workUiState: AlneMexWorkUiState,
    val chatReplyTargetDelegate: MutableState<MessageEntity?>,
    val showChatAttachmentActionsDelegate: MutableState<Boolean>,
    val preparedConversationMessagesById: SnapshotStateMap<String, List<MessageEntity>>,
    val messageRepository: MessageRepository,
) : kotlin.jvm.internal.FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "selectConversation", "AlneMexApp\$selectConversation(Landroidx/compose/runtime/MutableState;Lcom/alnemex/android/ui/wallet/FullscreenMediaOpenState;Lcom/alnemex/android/ui/wallet/AlneMexRootUiState;Ljava/util/concurrent/atomic/AtomicLong;Lkotlinx/coroutines/CoroutineScope;Lcom/alnemex/android/ui/wallet/AlneMexVoiceUiState;Landroid/content/Context;Lcom/alnemex/android/db/DiagnosticLogRepository;Lcom/alnemex/android/ui/wallet/AlneMexWorkUiState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/snapshots/SnapshotStateMap;Lcom/alnemex/android/db/MessageRepository;Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p0: String) {
        // messageDraftDelegate is first here but tenth in the close action, because each wrapper
        // follows its own target's descriptor rather than a common order.
        AlneMexAppKt.`AlneMexApp$selectConversation`(`messageDraftDelegate`, `fullscreenMediaOpenState`, `rootUiState`, `conversationSelectionGeneration`, `scope`, `voiceUiState`, `context`, `diagnosticLogRepository`, `workUiState`, `chatReplyTargetDelegate`, `showChatAttachmentActionsDelegate`, `preparedConversationMessagesById`, `messageRepository`, p0)
    }
}
