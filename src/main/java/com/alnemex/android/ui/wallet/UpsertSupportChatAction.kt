/*
 * Creates the support conversation and reports the outcome. On success it sets a status text and
 * calls onOpenChats; on failure it shows a localized error with a fallback text.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError

internal suspend fun upsertSupportChat(
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    database: AlneMexDatabase,
    onOpenChats: () -> Unit,
    actionStatus: MutableState<String>,
) {
    // runCatching routes any exception from upsertSupportConversation into the failure branch, so
    // onOpenChats runs only after a successful upsert.
    runCatching {
        upsertSupportConversation(
            contactRepository = contactRepository,
            conversationRepository = conversationRepository,
            database = database,
        )
    }.onSuccess {
        actionStatus.value = alnemexText("Spendenchat wurde angelegt.")
        onOpenChats()
    }.onFailure { error ->
        actionStatus.value = localizedUiError(error, "Spendenchat konnte nicht angelegt werden.")
    }
}
