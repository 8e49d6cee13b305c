/*
 * A Compose panel for relay data-server settings. A form edits a local candidate copy, and a
 * button tests and saves it. Once the stored settings are verified, each contact gets a sharing
 * switch, and each active shared grant can be selected or released. A revision counter drives the
 * refresh: each action bumps it, and that makes the stored settings, grants and selection be read
 * again. The panel itself writes nothing to the store; saving happens through testRelayConnection
 * and the callbacks.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.AlneMexRelayConfig
import com.alnemex.android.chat.RelayDataServerSettings
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.chat.RelaySharedAccessGrantSettings
import com.alnemex.android.chat.sharedGrantKey
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.launch

/**
 * The own data server (entered, then tested and saved through [testRelayConnection]), its sharing
 * with contacts, and the relay grants that contacts shared with this wallet. What is shared and selected is read from the store; each change goes out through the
 * callbacks and the panel reads the store again after it.
 */
@Composable
internal fun RelayConfigPanel(
    contacts: List<ContactEntity>,
    onSetRelaySharing: (ContactEntity, Boolean) -> Unit,
    onSelectSharedRelayGrant: (RelaySharedAccessGrantSettings) -> Unit,
    onReleaseSharedRelayGrant: (RelaySharedAccessGrantSettings) -> Unit,
) {
    val context = LocalContext.current
    // The store is recreated only when the context changes.
    val store = remember(context) { RelayDataServerSettingsStore(context) }
    // Every change below increments this counter, and the three remembers keyed on it then load
    // from the store again.
    var revision by remember { mutableIntStateOf(0) }
    // Null when nothing is stored, which hides the sharing switches and gives the form empty
    // default settings.
    val own = remember(revision) { store.load() }
    // Inactive grants are dropped here, so they never get a row.
    val grants = remember(revision) { store.loadSharedGrants().filter { it.isActive } }
    val selected = remember(revision) { store.selectedSharedGrant() }
    val scope = rememberCoroutineScope()
    // These two states have no key, so they keep the values loaded in the first composition. They
    // are handed to testRelayConnection as mutable state.
    val savedSettings = remember { mutableStateOf(own) }
    val selectedSharedGrant = remember { mutableStateOf(selected) }
    // The draft is not keyed on revision, so a reload after a test or a toggle leaves the typed
    // fields as they are.
    var candidate by remember { mutableStateOf(own ?: RelayDataServerSettings()) }
    val isTesting = remember { mutableStateOf(false) }
    val testFailed = remember { mutableStateOf(false) }
    val testMessage = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(alnemexText("Datenserver"), color = Color.White, style = MaterialTheme.typography.labelLarge)
        OutlinedTextField(candidate.name, { candidate = candidate.copy(name = it) }, Modifier.fillMaxWidth(), label = { Text(alnemexText("Name")) })
        OutlinedTextField(candidate.baseUrl, { candidate = candidate.copy(baseUrl = it) }, Modifier.fillMaxWidth(), label = { Text("URL") })
        OutlinedTextField(candidate.username, { candidate = candidate.copy(username = it) }, Modifier.fillMaxWidth(), label = { Text(alnemexText("Benutzername")) })
        OutlinedTextField(
            candidate.password, { candidate = candidate.copy(password = it) }, Modifier.fillMaxWidth(),
            label = { Text(alnemexText("Passwort")) }, visualTransformation = PasswordVisualTransformation(),
        )
        // isTesting is set before the launch so that the button disables at once, in the same
        // frame as the tap.
        Button(onClick = {
            isTesting.value = true
            scope.launch {
                testRelayConnection(
                    candidate, AlneMexRelayConfig.fromBuildConfigOnly(), isTesting, store, savedSettings, selectedSharedGrant, testFailed, testMessage,
                )
                // Runs after the test returns, so that a newly verified server makes the sharing
                // section appear.
                revision++
            }
        }, enabled = !isTesting.value && candidate.baseUrl.isNotBlank()) { TestAndSaveLabel(isTesting) }
        // The message is drawn in the error colour only while testFailed is set.
        testMessage.value?.let { Text(it, color = if (testFailed.value) MaterialTheme.colorScheme.error else Color.White) }
        // Sharing depends on the stored settings, not the draft, so editing the URL does not hide
        // or show the switches until a save.
        if (own?.isVerified == true) {
            val shared = own.sharedContactAddresses
            contacts.forEach { contact ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The label falls back from alias to display name to the raw address.
                    Text(contact.alias ?: contact.displayName ?: contact.address, color = Color.White, modifier = Modifier.weight(1f))
                    // The contact's address is trimmed and lowercased before the lookup, so the
                    // stored set only matches entries kept in that form.
                    Switch(
                        checked = contact.address.trim().lowercase() in shared,
                        onCheckedChange = { enabled ->
                            onSetRelaySharing(contact, enabled)
                            revision++
                        },
                    )
                }
            }
        }
        grants.forEach { grant ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(grant.displayName, color = Color.White, modifier = Modifier.weight(1f))
                // The comparison uses the selection read from the store, not selectedSharedGrant,
                // so the button state follows the last reload.
                val active = selected?.sharedGrantKey == grant.sharedGrantKey
                // Select is disabled for the grant already in use, while release stays available
                // for every row.
                TextButton(onClick = { onSelectSharedRelayGrant(grant); revision++ }, enabled = !active) { SharedGrantLabel(active) }
                TextButton(onClick = { onReleaseSharedRelayGrant(grant); revision++ }) { Text(alnemexText("Freigeben")) }
            }
        }
    }
}
