/*
 * Saves a contact's name and chat preferences on the IO dispatcher, then reports the outcome
 * through the given states and callbacks. The name is written both as the contact's display name
 * and as the conversation alias; a blank name writes null to both. On success, isSaving is
 * cleared, then onSaved and onDismiss run in that order. On failure, isSaving is cleared and
 * status gets a localized message. This function never sets isSaving to true.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveContactSettings(
    context: Context,
    peerAddress: String,
    name: String,
    conversationId: String,
    store: ContactChatPreferencesStore,
    savedPreferences: ContactChatPreferences,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
    status: MutableState<String?>
) {
    // Any exception thrown by the block ends up in onFailure.
    runCatching {
        withContext(Dispatchers.IO) {
            val database = AlneMexDatabaseProvider.get(context.applicationContext)
            // The writes run in sequence. If a later write throws, earlier ones are not undone.
            ContactRepository(database).setManualDisplayName(
                peerAddress,
                name.ifBlank { null }
            )
            ConversationRepository(database).setManualAlias(
                id = conversationId,
                peerAddress = peerAddress,
                alias = name.ifBlank { null }
            )
            store.save(peerAddress, savedPreferences)
        }
    }.onSuccess {
        // These callbacks run after withContext returns, in the caller's context.
        isSaving.value = false
        onSaved()
        onDismiss()
    }.onFailure { error ->
        isSaving.value = false
        status.value = (localizedUiError(error, "Einstellungen konnten nicht gespeichert werden."))
    }
}
