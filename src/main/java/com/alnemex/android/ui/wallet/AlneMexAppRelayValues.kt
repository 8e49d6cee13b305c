package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.AlneMexRelayRuntimeSettings
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.chat.RelaySharedAccessGrantSettings
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationEntity

/**
 * The root's relay values for Home: sharing the own data server with a contact (the grant or
 * revoke goes to the contact's chat), and using or releasing a grant that a contact shared (the
 * release goes to its owner's chat and is broadcast at once). The store holds the choice; the relay runtime reads it again.
 */
internal class AlneMexRelayValues(
    context: Context,
    private val chatSendUseCase: ChatSendUseCase,
    private val outbox: ChatOutboxUiCoordinator,
) {
    private val store = RelayDataServerSettingsStore(context)

    fun setSharing(contact: ContactEntity, enabled: Boolean, chat: ConversationEntity?, send: (suspend () -> Unit) -> Unit) {
        val settings = store.load() ?: return
        val address = contact.address.trim().lowercase()
        store.updateSharedContacts(settings.sharedContactAddresses.filterNot { it == address } + listOfNotNull(address.takeIf { enabled }))
        AlneMexRelayRuntimeSettings.reloadFrom(store)
        chat?.let {
            send { if (enabled) chatSendUseCase.enqueueRelayAccessGrant(it, settings) else chatSendUseCase.enqueueRelayAccessRevoke(it, settings) }
        }
    }

    fun select(grant: RelaySharedAccessGrantSettings) {
        store.selectSharedGrant(grant)
        AlneMexRelayRuntimeSettings.reloadFrom(store)
    }

    fun release(grant: RelaySharedAccessGrantSettings, ownerChat: ConversationEntity?, releasedBy: String?, send: (suspend () -> Unit) -> Unit) {
        store.revokeSharedGrant(grant.ownerAddress, grant.relayProfileId)
        AlneMexRelayRuntimeSettings.reloadFrom(store)
        if (ownerChat != null && releasedBy != null) send { releaseSharedRelayGrant(outbox, chatSendUseCase.enqueueRelayAccessRelease(ownerChat, grant, releasedBy)) }
    }
}
