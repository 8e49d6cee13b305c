/*
 * Places the relay configuration panel in a column and passes the contact list and all three relay
 * callbacks through unchanged. Per-contact relay sharing and shared grant selection or release are
 * therefore handled by the caller.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.alnemex.android.chat.RelaySharedAccessGrantSettings
import com.alnemex.android.db.ContactEntity

@Composable
fun ColumnScope.RelaySettingsSection(
    contacts: List<ContactEntity>,
    onSetRelaySharing: (ContactEntity, Boolean) -> Unit,
    onSelectSharedRelayGrant: (RelaySharedAccessGrantSettings) -> Unit,
    onReleaseSharedRelayGrant: (RelaySharedAccessGrantSettings) -> Unit,
) {
    RelayConfigPanel(
        contacts = contacts,
        onSetRelaySharing = onSetRelaySharing,
        onSelectSharedRelayGrant = onSelectSharedRelayGrant,
        onReleaseSharedRelayGrant = onReleaseSharedRelayGrant,
    )
}
