/*
 * Chooses the check button text from two pieces of shared state. With no active invite, the text
 * is the hub's checking or check text, depending on isChecking; with an invite, it is a fixed
 * translated string.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2

class ContactCreateDialogCheckButtonLabel(
    private val profileHubCopy: ContactProfileHubCopy,
    private val activeInvite: MutableState<ContactInviteV2?>,
    private val isChecking: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(outlinedButton: RowScope) {
        // This is recomposed when activeInvite or isChecking changes, so the text switches as soon
        // as ContactCheckAddress clears the flag.
        Text(
            if (activeInvite.value ==
                null &&
                isChecking.value
            ) {
                profileHubCopy.get(ContactProfileHubTextKey.AddressChecking)
            } else if (activeInvite.value == null) {
                profileHubCopy.get(ContactProfileHubTextKey.AddressCheck)
            } else {
                alnemexText("Pruefen")
            },
        )
    }

}
