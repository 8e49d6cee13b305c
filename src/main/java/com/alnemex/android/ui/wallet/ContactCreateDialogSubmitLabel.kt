/*
 * Chooses the submit button text from the saving flag and the active invite, and saving takes
 * priority over mode. For example, saving with no invite shows AddressSaving, while saving with an
 * invite shows the generic saving text.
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

@Composable
private fun RowScope.ContactCreateDialogSubmitLabel(
    profileHubCopy: ContactProfileHubCopy,
    isSaving: MutableState<Boolean>,
    activeInvite: MutableState<ContactInviteV2?>,
) {
    val label = when {
        // This branch must come before the plain saving branch, or address saves would show the
        // generic saving text.
        readIsSaving(isSaving) && readActiveInvite(activeInvite) == null -> profileHubCopy.get(ContactProfileHubTextKey.AddressSaving)
        readIsSaving(isSaving) -> alnemexText("Speichern...")
        readActiveInvite(activeInvite) != null -> alnemexText("Anfrage senden")
        else -> profileHubCopy.get(ContactProfileHubTextKey.AddressSave)
    }
    Text(label)
}
