package com.alnemex.android.ui.wallet

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.i18n.alnemexText
import java.util.Locale

/**
 * Stores the support wallet, the build's ALNEMEX_SUPPORT_ADDRESS setting, as a contact with its
 * direct conversation and returns that conversation. A build without the setting fails here.
 */
internal suspend fun upsertSupportConversation(
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    database: AlneMexDatabase,
): ConversationEntity {
    val address = AlneMexRuntimeBuildConfig.supportAddress.trim().lowercase(Locale.US)
    check(address.isNotEmpty()) { "support_address_missing" }
    val name = alnemexText("Support Wallet")
    contactRepository.upsertContact(address, alias = name, displayName = name, displayNameSource = "manual")
    return ensureContactRequestTransportConversation(
        database = database,
        conversationRepository = conversationRepository,
        id = conversationIdForAddress(address),
        peerAddress = address,
        alias = name,
        allowDeletedRevival = true,
    )
}
