/*
 * Sends an invite request, taking the alias and message from the dialog's shared state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.protocol.ContactInviteV2

class ContactInviteResultRequest(
    private val onSendInviteRequest: suspend (invite: ContactInviteV2, alias: String, message: String) -> String,
    private val alias: MutableState<String>,
    private val requestMessage: MutableState<String>,
) {
    /**
     * The state is read at call time, so the request carries the latest text the user typed.
     */
    suspend operator fun invoke(invite: ContactInviteV2): String =
        onSendInviteRequest(
            invite,
            alias.value,
            requestMessage.value,
        )
}
