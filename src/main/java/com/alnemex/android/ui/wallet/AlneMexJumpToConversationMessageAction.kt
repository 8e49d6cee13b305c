/*
 * Wraps the jump-to-message routine as a two-argument callable: twelve values captured at
 * construction are passed first, then the String and Long supplied on each call, to AlneMexAppKt's
 * jumpToConversationMessage. Besides the root, voice, work and fullscreen state, it carries the
 * message repository and a SnapshotStateMap of message lists keyed by String. The select action
 * takes the same map type, so both targets share one map when they are built from the same
 * instance.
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
 * Arity 2 and the trailing String and J entries in the descriptor match invoke's String and Long.
 * The Long arrives boxed through Function2 and is passed on as a primitive long. Unlike the close
 * action, this one captures no selected conversation and no message draft.
 */
internal class AlneMexJumpToConversationMessageAction(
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
) : kotlin.jvm.internal.FunctionReferenceImpl(2, Intrinsics.Kotlin::class.java, "jumpToConversationMessage", "AlneMexApp\$jumpToConversationMessage(Lcom/alnemex/android/ui/wallet/FullscreenMediaOpenState;Lcom/alnemex/android/ui/wallet/AlneMexRootUiState;Ljava/util/concurrent/atomic/AtomicLong;Lkotlinx/coroutines/CoroutineScope;Lcom/alnemex/android/ui/wallet/AlneMexVoiceUiState;Landroid/content/Context;Lcom/alnemex/android/db/DiagnosticLogRepository;Lcom/alnemex/android/ui/wallet/AlneMexWorkUiState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/snapshots/SnapshotStateMap;Lcom/alnemex/android/db/MessageRepository;Ljava/lang/String;J)V", 0), Function2<String, Long, Any?> {
    override fun invoke(p0: String, p1: Long) {
        // The per-call arguments go last, after every captured value, in the order the target's
        // parameter list requires.
        AlneMexAppKt.`AlneMexApp$jumpToConversationMessage`(`fullscreenMediaOpenState`, `rootUiState`, `conversationSelectionGeneration`, `scope`, `voiceUiState`, `context`, `diagnosticLogRepository`, `workUiState`, `chatReplyTargetDelegate`, `showChatAttachmentActionsDelegate`, `preparedConversationMessagesById`, `messageRepository`, p0, p1)
    }
}
