/*
 * Renders the body of the profile search: a fee hint, a query field, an optional loading row, an
 * optional error line, and then either an empty notice or one row per found register entry. Only
 * the query state is written here, from user input. The loading, status and entries states are
 * only read. Each listed entry is paired with a matching contact request from requests and with an
 * avatar looked up by normalized owner address.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.alnemexText

// Abschnitt „Profile finden" (öffentliches Register).
internal class RequestsTabPublicRegisterColumn(
    private val publicRegisterQueryState: androidx.compose.runtime.MutableState<String>,
    private val publicRegisterLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val publicRegisterStatusState: androidx.compose.runtime.MutableState<String?>,
    private val publicRegisterEntriesState: androidx.compose.runtime.MutableState<List<com.alnemex.android.chat.PublicContactRegisterEntry>>,
    private val wallet: com.alnemex.android.wallet.WalletSummary?,
    private val sqlRemoteAvatarsByAddress: Map<String, com.alnemex.android.db.ProfileAvatarPresentationRenderModel>,
    private val requests: List<com.alnemex.android.db.ContactRequestEntity>,
    private val isBusy: Boolean,
    private val actions: ContactRequestUiCallbacks,
) {
    /**
     * Children are emitted in source order into the column whose scope the caller passes in.
     * RequestsTabPublicRegisterItem passes its section's content receiver.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        RequestEmptyText(alnemexText("Fuer Kontaktanfragen an gefundene Profile ist KAS-Guthaben fuer die Netzwerkgebuehr erforderlich."))
    OutlinedTextField(
        value = publicRegisterQueryState.value,
        onValueChange = { publicRegisterQueryState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(alnemexText("Profil suchen")) },
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
        colors = alneMexGlassTextFieldColors(),
    )
    RequestEmptyText(alnemexText("Damit andere dich finden: Profil auffindbar machen."))

    // The loading row is shown in addition to any entries below it, not instead of them.
    if (publicRegisterLoadingState.value) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
            Text(
                text = alnemexText("Profile werden geladen..."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The error line appears only for a non-null, non-blank status. A status of "" or "  " shows
    // nothing.
    publicRegisterStatusState.value?.takeIf { it.isNotBlank() }?.let {
        Text(
            text = it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // The empty notice needs all three conditions: not loading, no entries, and a null status. A
    // blank but non-null status skips the notice, and the else branch then renders nothing for an
    // empty list.
    if (
        !publicRegisterLoadingState.value &&
        publicRegisterEntriesState.value.isEmpty() &&
        publicRegisterStatusState.value == null
    ) {
        RequestEmptyText(alnemexText("Keine Profile gefunden."))
    } else {
        // Entries whose owner equals the wallet address, ignoring case, are dropped. With no
        // wallet, equals(null) is false and nothing is dropped. The avatar key is the owner
        // address trimmed and lowercased with Locale.US, so " AbC " looks up "abc", and the map
        // must use keys in that form.
        publicRegisterEntriesState.value
            .filterNot { it.ownerAddress.equals(wallet?.address, ignoreCase = true) }
            .forEach { entry ->
                val remoteAvatar = sqlRemoteAvatarsByAddress[entry.ownerAddress.trim().lowercase(java.util.Locale.US)]
                // The emoji prefers row.avatarEmoji and falls back to row.emoji. Bitmap and emoji
                // are both null when no avatar is found for the address.
                PublicContactRegisterEntryRow(
                    entry = entry,
                    matchingRequest = matchingContactRequest(publicContactRegisterContact(entry), requests),
                    isBusy = isBusy,
                    actions = actions,
                    sqlRemoteAvatarBitmap = remoteAvatar?.avatarBitmap,
                    sqlRemoteAvatarEmoji = remoteAvatar?.row?.avatarEmoji ?: remoteAvatar?.row?.emoji,
                )
            }
    }
    }
}
