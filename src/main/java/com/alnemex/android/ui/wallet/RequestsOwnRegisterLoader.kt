/*
 * Loads the wallet owner's own public contact register entry and copies it into the publish form
 * state that the caller supplies and its UI reads. A single call to load() sets the loading flag,
 * fetches the entry, applies either the result or an error text, then clears the flag. Because the
 * fetch runs inside runCatching, the flag is cleared on success and on failure.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.chat.PublicContactRegisterEntry
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletSummary

internal class RequestsOwnRegisterLoader(
    private val isOwnRegisterLoading: MutableState<Boolean>,
    private val publicRegisterClient: IndexerChatClient,
    private val wallet: WalletSummary,
    private val ownPublicRegisterEntry: MutableState<PublicContactRegisterEntry?>,
    private val publishDisplayName: MutableState<String>,
    private val publishBio: MutableState<String>,
    private val publishIsPublic: MutableState<Boolean>,
    private val publishDraftEdited: MutableState<Boolean>,
    private val publishStatus: MutableState<String>
) {
    suspend fun load() {
        requestsTabSetOwnRegisterLoading(isOwnRegisterLoading, true)
        // runCatching turns an exception from the fetch into a failed Result instead of leaving
        // load() early.
        val lookup = runCatching {
            publicRegisterClient.fetchPublicContactRegisterForOwner(wallet.address)
        }
        // A null entry is stored as well, which replaces any earlier entry. The draft fields are
        // overwritten only when a profile exists, so with no entry they keep their current text.
        lookup.onSuccess { entry ->
            requestsTabSetOwnPublicRegisterEntry(ownPublicRegisterEntry, entry)
            entry?.profile?.let { profile ->
                requestsTabSetPublishDisplayName(publishDisplayName, profile.displayName)
                // A missing bio becomes an empty string for the text field.
                requestsTabSetPublishBio(publishBio, profile.bio.orEmpty())
                requestsTabSetPublishIsPublic(publishIsPublic, profile.isPublic)
            }
            // Marks the loaded values as unedited, even when nothing was copied into the draft.
            requestsTabSetPublishDraftEdited(publishDraftEdited, false)
            // There are three outcomes. A public profile gives the findable text, a stored but
            // non-public profile gives the saved-but-not-findable text, and a null entry gives the
            // no-profile text.
            requestsTabSetPublishStatus(
                publishStatus,
                entry?.let {
                    if (it.profile.isPublic) {
                        alnemexText("Dein Profil ist auffindbar.")
                    } else {
                        alnemexText("Dein Profil ist gespeichert, aber nicht auffindbar.")
                    }
                } ?: alnemexText("Noch kein auffindbares Profil.")
            )
        }
        // On failure only the status text changes, and the stored entry and the draft fields keep
        // their previous values.
        lookup.exceptionOrNull()?.let {
            requestsTabSetPublishStatus(
                publishStatus,
                localizedUiError(it, "Profil konnte nicht geladen werden.")
            )
        }
        requestsTabSetOwnRegisterLoading(isOwnRegisterLoading, false)
    }
}
