/*
 * Opens the conversation tied to a contact request and hands the String that
 * openContactRequestConversation returns to the caller's selection callback.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ConversationRepository

suspend fun openContactRequestConversationFlow(
    request: ContactRequestEntity,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    onSelectConversation: (String) -> Unit
) {
    // The callback runs only after openContactRequestConversation returns, so if that call throws,
    // the callback is never invoked.
    onSelectConversation(
        openContactRequestConversation(
            request = request,
            contactRepository = contactRepository,
            conversationRepository = conversationRepository
        )
    )
}
