/*
 * Submits the contact-create dialog in one of two ways. With no active invite, it creates a
 * contact from the entered address or domain and alias. With an invite, it passes the invite
 * through the consent dispatcher, whose send step calls onSendInviteRequest with the alias and
 * request message. The result then goes to one success path or one of three failure paths.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.ContactInviteV2

internal suspend fun ContactCreateDialogSave(
    activeInvite: MutableState<ContactInviteV2?>,
    onCreate: suspend (String, String) -> String,
    consentDispatcher: GrowthPublicContactConsentDispatcher,
    addressOrDomain: MutableState<String>,
    contactName: MutableState<String>,
    onSendInviteRequest: suspend (ContactInviteV2, String, String) -> String,
    requestMessage: MutableState<String>,
    isSaving: MutableState<Boolean>,
    onCreated: (String, ContactCreateCompletion) -> Unit,
    onKasBalanceBlocked: (ContactRequestKasBalanceState) -> Unit,
    profileHubCopy: ContactProfileHubCopy,
    statusMessage: MutableState<String?>,
) {
    runCatching {
        val invite = readActiveInvite(activeInvite)
        if (invite == null) {
            val id = onCreate(readAddressOrDomain(addressOrDomain), readAlias(contactName))
            GrowthPublicContactDispatchOutcome.Sent(id, ContactCreateCompletion.AddressOnly)
        } else {
            consentDispatcher.confirm(
                invite = invite,
                send = { consentedInvite ->
                    onSendInviteRequest(consentedInvite, readAlias(contactName), requestMessage.value)
                },
            )
        }
    }.also {
        // This runs whether the body succeeded or threw, so false is passed to setIsSaving before
        // onCreated, onKasBalanceBlocked or any status update.
        setIsSaving(isSaving, false)
    }.onSuccess { outcome ->
        if (outcome is GrowthPublicContactDispatchOutcome.Sent) {
            onCreated(outcome.conversationId, outcome.completion)
        }
    }.onFailure { error ->
        if (error is ContactRequestKasBalanceBlockedException) {
            // A blocked KAS balance goes to its own callback, and the status is cleared instead of
            // being shown as an error.
            onKasBalanceBlocked(error.state)
            setStatus(statusMessage, null)
        } else if (readActiveInvite(activeInvite) == null) {
            setStatus(statusMessage, profileHubCopy.get(ContactProfileHubTextKey.AddressInvalid))
        } else {
            setStatus(
                statusMessage,
                "${alnemexText("Fehler")}: ${error.localizedUiError("Kontakt konnte nicht gespeichert werden.")}",
            )
        }
    }
}
