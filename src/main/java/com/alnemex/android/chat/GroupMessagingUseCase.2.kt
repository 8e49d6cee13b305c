package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.wallet.WalletRepository

/**
 * Clock and device identity are passed in as functions. If they are not given, the device id and
 * token both fall back to "android:unknown". fastTextSendUseCase and appContext may be null.
 */
class GroupMessagingUseCase(
    private val walletRepository: WalletRepository,
    private val database: AlneMexDatabase,
    private val groupRepository: GroupRepository,
    private val syncStateRepository: SyncStateRepository,
    private val conversationRepository: ConversationRepository,
    private val chatSendUseCase: ChatSendUseCase,
    private val fastTextSendUseCase: FastTextSendUseCase? = null,
    private val contactPreferencesStore: ContactChatPreferencesStore,
    private val appContext: Context? = null,
    private val deviceIdProvider: () -> String = { "android:unknown" },
    private val deviceTokenProvider: suspend () -> String = suspend { "android:unknown" },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /**
         * Being const, this string is copied into each caller when it is compiled.
         */
        const val groupTransportConversationPrefix = "group_transport_"
    }

}
