/*
 * Exposes sending the current chat message as a callable that takes only a FastSendRouteMode. The
 * other twenty-two inputs are captured when the object is built and forwarded unchanged to
 * AlneMexAppKt's sendCurrentMessage. They include both ChatSendUseCase and FastTextSendUseCase,
 * the draft, reply-target, attachment UI, upload-progress and wallet-summary holders, the wallet
 * repository and database, and the sync, outbox and attachment coordinators. Since the route mode
 * is the only per-call input, one instance can be invoked with different modes while everything
 * else stays as captured.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * selectedConversation is captured as a value, so an instance built before the selection changes
 * still passes the older conversation, or null. The MutableState parameters, by contrast, give the
 * target the current draft, reply, wallet, upload-progress and attachment state. Arity 1 matches
 * invoke's single FastSendRouteMode parameter, which is also the last entry in the descriptor.
 */
internal class AlneMexSendCurrentMessageAction(
    val selectedConversation: ConversationEntity?,
    val voiceUiState: AlneMexVoiceUiState,
    val voiceOwnerProjection: AlneMexVoiceOwnerProjection,
    val chatSyncCoordinator: AlneMexChatSyncCoordinator,
    val context: Context,
    val chatAttachmentController: ChatAttachmentController,
    val workUiState: AlneMexWorkUiState,
    val scope: CoroutineScope,
    val diagnosticLogRepository: DiagnosticLogRepository,
    val chatAttachmentUiStateDelegate: MutableState<ChatAttachmentUiState>,
    val messageDraftDelegate: MutableState<String>,
    val repository: WalletRepository,
    val database: AlneMexDatabase,
    val walletDelegate: MutableState<WalletSummary?>,
    val chatReplyTargetDelegate: MutableState<MessageEntity?>,
    val fastConversationUiStreams: FastConversationUiStreams,
    val activeUploadProgressDelegate: MutableState<Map<String, ChatUploadProgressModel>>,
    val chatSendUseCase: ChatSendUseCase,
    val chatOutboxUiCoordinator: ChatOutboxUiCoordinator,
    val showChatAttachmentActionsDelegate: MutableState<Boolean>,
    val fastTextSendUseCase: FastTextSendUseCase,
    val rootUiState: AlneMexRootUiState,
) : kotlin.jvm.internal.FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "sendCurrentMessage", "AlneMexApp\$sendCurrentMessage(Lcom/alnemex/android/db/ConversationEntity;Lcom/alnemex/android/ui/wallet/AlneMexVoiceUiState;Lcom/alnemex/android/ui/wallet/AlneMexVoiceOwnerProjection;Lcom/alnemex/android/ui/wallet/AlneMexChatSyncCoordinator;Landroid/content/Context;Lcom/alnemex/android/ui/wallet/ChatAttachmentController;Lcom/alnemex/android/ui/wallet/AlneMexWorkUiState;Lkotlinx/coroutines/CoroutineScope;Lcom/alnemex/android/db/DiagnosticLogRepository;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/alnemex/android/wallet/WalletRepository;Lcom/alnemex/android/db/AlneMexDatabase;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/alnemex/android/ui/wallet/FastConversationUiStreams;Landroidx/compose/runtime/MutableState;Lcom/alnemex/android/chat/ChatSendUseCase;Lcom/alnemex/android/ui/wallet/ChatOutboxUiCoordinator;Landroidx/compose/runtime/MutableState;Lcom/alnemex/android/fast/FastTextSendUseCase;Lcom/alnemex/android/ui/wallet/AlneMexRootUiState;Lcom/alnemex/android/fast/FastSendRouteMode;)V", 0), Function1<FastSendRouteMode, Any?> {
    override fun invoke(p0: FastSendRouteMode) {
        // The twenty-two captured values come first and p0 comes last, exactly in the descriptor's
        // order. Adding a parameter means changing the constructor, this call and the descriptor
        // together.
        AlneMexAppKt.`AlneMexApp$sendCurrentMessage`(`selectedConversation`, `voiceUiState`, `voiceOwnerProjection`, `chatSyncCoordinator`, `context`, `chatAttachmentController`, `workUiState`, `scope`, `diagnosticLogRepository`, `chatAttachmentUiStateDelegate`, `messageDraftDelegate`, `repository`, `database`, `walletDelegate`, `chatReplyTargetDelegate`, `fastConversationUiStreams`, `activeUploadProgressDelegate`, `chatSendUseCase`, `chatOutboxUiCoordinator`, `showChatAttachmentActionsDelegate`, `fastTextSendUseCase`, `rootUiState`, p0)
    }
}
