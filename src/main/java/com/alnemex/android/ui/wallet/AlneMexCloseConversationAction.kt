/*
 * Packages the conversation-closing routine as a callable that takes no arguments. The constructor
 * captures twelve values: the fullscreen-media, root, voice and work UI state, the context, the
 * coroutine scope, the diagnostic log repository, the AtomicLong generation counter and three
 * Compose state holders. invoke hands all of them to AlneMexAppKt's closeConversation. Nothing is
 * computed here, and all behaviour lives in that target function.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import java.util.concurrent.atomic.AtomicLong

/**
 * selectedConversation is a plain nullable value read once at construction, so an instance keeps
 * whichever conversation was selected when it was built. The MutableState parameters are holders,
 * so the target sees their current contents on each call. Arity 0 matches the parameterless
 * invoke.
 */
internal class AlneMexCloseConversationAction(
    val fullscreenMediaOpenState: FullscreenMediaOpenState,
    val selectedConversation: ConversationEntity?,
    val conversationSelectionGeneration: AtomicLong,
    val rootUiState: AlneMexRootUiState,
    val voiceUiState: AlneMexVoiceUiState,
    val context: Context,
    val scope: CoroutineScope,
    val diagnosticLogRepository: DiagnosticLogRepository,
    val workUiState: AlneMexWorkUiState,
    val messageDraftDelegate: MutableState<String>,
    val chatReplyTargetDelegate: MutableState<MessageEntity?>,
    val showChatAttachmentActionsDelegate: MutableState<Boolean>,
) : kotlin.jvm.internal.FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "closeConversation", "AlneMexApp\$closeConversation(Lcom/alnemex/android/ui/wallet/FullscreenMediaOpenState;Lcom/alnemex/android/db/ConversationEntity;Ljava/util/concurrent/atomic/AtomicLong;Lcom/alnemex/android/ui/wallet/AlneMexRootUiState;Lcom/alnemex/android/ui/wallet/AlneMexVoiceUiState;Landroid/content/Context;Lkotlinx/coroutines/CoroutineScope;Lcom/alnemex/android/db/DiagnosticLogRepository;Lcom/alnemex/android/ui/wallet/AlneMexWorkUiState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V", 0), Function0<Any?> {
    override fun invoke() {
        // Argument order must follow the descriptor string in the constructor, which lists the
        // same twelve types in this sequence.
        AlneMexAppKt.`AlneMexApp$closeConversation`(`fullscreenMediaOpenState`, `selectedConversation`, `conversationSelectionGeneration`, `rootUiState`, `voiceUiState`, `context`, `scope`, `diagnosticLogRepository`, `workUiState`, `messageDraftDelegate`, `chatReplyTargetDelegate`, `showChatAttachmentActionsDelegate`)
    }
}
