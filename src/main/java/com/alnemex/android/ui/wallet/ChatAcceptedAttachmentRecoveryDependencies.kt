package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.WalletRepository

/** Shared composition boundary for background accepted-attachment recovery. */
data class ChatAcceptedAttachmentRecoveryDependencies internal constructor(
    val database: AlneMexDatabase,
    val walletRepository: WalletRepository,
    val chatSendUseCase: ChatSendUseCase?,
    val groupMessagingUseCase: GroupMessagingUseCase?
)
