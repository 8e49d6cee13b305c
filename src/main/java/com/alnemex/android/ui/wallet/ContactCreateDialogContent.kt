/*
 * Renders the contact-creation form as a composable extension on ColumnScope, switching copy and
 * test tags between address-only mode and invite mode by whether activeInvite holds an invite. All
 * form state sits in MutableState holders handed in by the caller, so writes here recompose the
 * caller's view and the other way round. Typing in the address field clears the status and the
 * resolved preview. The check button launches ContactCheckAddress on the given scope, the scan
 * button only raises scannerVisible, and the save button launches ContactCreateDialogSave with the
 * callbacks. isSaving and isChecking gate which buttons are enabled.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.ui.theme.AlneMexGlass
import com.alnemex.android.ui.theme.AlneMexMintGlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the contact creation dialog: address entry, optional invite request message and the save actions.
internal class ContactCreateDialogContent(
    private val profileHubCopy: ContactProfileHubCopy,
    private val identityName: String,
    private val avatarSqlBitmap: SqlCompactBitmap?,
    private val avatarEmoji: String,
    private val formScrollState: ScrollState,
    private val activeInvite: MutableState<ContactInviteV2?>,
    private val addressOrDomain: MutableState<String>,
    private val status: MutableState<String?>,
    private val resolvedPreview: MutableState<String?>,
    private val alias: MutableState<String>,
    private val requestMessage: MutableState<String>,
    private val isChecking: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val scannerVisible: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onCreate: suspend (String, String) -> String,
    private val consentDispatcher: GrowthPublicContactConsentDispatcher,
    private val onSendInviteRequest: suspend (ContactInviteV2, String, String) -> String,
    private val onCreated: (String, ContactCreateCompletion) -> Unit,
    private val onKasBalanceBlocked: (ContactRequestKasBalanceState) -> Unit,
) {
    /**
     * Declared as an operator extension on ColumnScope so the caller runs it as a call inside its
     * own Column; the ColumnScope receiver is what makes Modifier.weight available below.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // A null activeInvite is the address-only route. Only that route uses the profile hub copy
        // and test tags; invite mode uses fixed alnemexText strings and no tags.
        if (activeInvite.value == null) {
            // The identity chip sits above the scrolling area, so it stays in place while the form
            // scrolls.
            ContactProfileIdentityChip(
                profileHubCopy,
                identityName,
                avatarSqlBitmap,
                avatarEmoji,
                Modifier.testTag(ContactProfileHubRoute.AddressOnly.testTag),
            )
        }
        // weight(1f) makes the scrolling form take the height left over, which keeps the action
        // row at the bottom visible however long the form grows.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(formScrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (activeInvite.value == null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = AlneMexGlass,
                ) {
                    Column(Modifier.padding(horizontal = 13.dp, vertical = 10.dp)) {
                        // The onboarding title and body come from the profile hub copy, matching
                        // the address-only route.
                        Text(profileHubCopy.get(ContactProfileHubTextKey.OnboardingTitle), style = MaterialTheme.typography.titleSmall)
                        Text(profileHubCopy.get(ContactProfileHubTextKey.OnboardingBody), style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                // In invite mode a short hint line takes the place of the onboarding card.
                Text(
                    alnemexText("Kaspa-Adresse, KNS-Domain oder QR-Code."),
                    color = Color.White.copy(alpha = 0.74f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Every edit clears status and resolvedPreview, so a check result or error never stays
            // on screen for text that no longer matches it.
            OutlinedTextField(
                value = addressOrDomain.value,
                onValueChange = {
                    addressOrDomain.value = it
                    status.value = null
                    resolvedPreview.value = null
                },
                modifier = Modifier.fillMaxWidth().then(
                    if (activeInvite.value == null) Modifier.testTag(ContactProfileHubActionId.EnterAddressKns.testTag) else Modifier
                ),
                label = {
                    Text(
                        if (activeInvite.value == null) profileHubCopy.get(ContactProfileHubTextKey.AddressLabel)
                        else alnemexText("Adresse oder KNS-Domain")
                    )
                },
                placeholder = { Text(alnemexText("kaspa:... oder name.kas")) },
                singleLine = true,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Status and preview are set before the launch so the checking message shows at
                // once. Trimming for the enabled check means an address of only spaces, such as "
                // ", keeps the button disabled. No code here sets isChecking back to false; that
                // is left to ContactCheckAddress, which receives the holder.
                OutlinedButton(
                    onClick = {
                        isChecking.value = true
                        status.value = if (activeInvite.value == null) profileHubCopy.get(ContactProfileHubTextKey.AddressChecking)
                        else alnemexText("Adresse wird geprueft...")
                        resolvedPreview.value = null
                        scope.launch {
                            // The trailing () invokes the constructed instance; the check writes
                            // its outcome into the shared state holders passed to it.
                            ContactCheckAddress(context, addressOrDomain, resolvedPreview, status, profileHubCopy, activeInvite, isChecking)()
                        }
                    },
                    modifier = Modifier.weight(1f).then(
                        if (activeInvite.value == null) Modifier.testTag(ContactProfileHubActionId.CheckAddress.testTag) else Modifier
                    ),
                    enabled = !isSaving.value && !isChecking.value && addressOrDomain.value.trim().isNotEmpty(),
                ) {
                    Text(
                        when {
                            // isChecking is tested first, so "Pruefe..." shows during a check in
                            // both modes.
                            isChecking.value -> alnemexText("Pruefe...")
                            activeInvite.value == null -> profileHubCopy.get(ContactProfileHubTextKey.CtaCheckAddress)
                            else -> alnemexText("Pruefen")
                        }
                    )
                }
                // Scanning only shows the scanner. It is blocked by saving but not by a running
                // check.
                OutlinedButton(
                    onClick = { scannerVisible.value = true },
                    modifier = Modifier.weight(1f).then(
                        if (activeInvite.value == null) Modifier.testTag(ContactProfileHubActionId.ScanAddressQr.testTag) else Modifier
                    ),
                    enabled = !isSaving.value,
                ) {
                    Text(
                        if (activeInvite.value == null) profileHubCopy.get(ContactProfileHubTextKey.CtaScanQr)
                        else alnemexText("QR-Code scannen")
                    )
                }
            }
            // Editing the alias clears status but leaves resolvedPreview, since the preview
            // depends only on the address.
            OutlinedTextField(
                value = alias.value,
                onValueChange = {
                    alias.value = it
                    status.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(alnemexText("Name")) },
                placeholder = { Text(alnemexText("Optional")) },
                singleLine = true,
            )
            if (activeInvite.value != null) {
                // Shown only in invite mode. take(500) caps the message, so pasting 600 characters
                // keeps the first 500.
                OutlinedTextField(
                    value = requestMessage.value,
                    onValueChange = { requestMessage.value = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(alnemexText("Nachricht")) },
                    placeholder = { Text(alnemexText("Optional")) },
                    minLines = 2,
                )
            }
            // The verified address is shortened through compactAddress and cut to one line with an
            // ellipsis.
            resolvedPreview.value?.let { preview ->
                Text(
                    if (activeInvite.value == null) profileHubCopy.format(ContactProfileHubTextKey.AddressVerified, compactAddress(preview))
                    else alnemexText("Ermittelte Adresse: %s", compactAddress(preview)),
                    color = AlneMexMintGlow,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Status messages such as the checking or saving text fall through to the muted
            // colour. Only a message starting with the translated "Fehler" text, or equal to the
            // address-invalid copy, gets the error colour.
            status.value?.let { message ->
                val style = MaterialTheme.typography.bodySmall
                // Errors and invalid addresses are shown in the error colour.
                val color = if (message.startsWith(alnemexText("Fehler")) || message == profileHubCopy.get(ContactProfileHubTextKey.AddressInvalid)) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(message, color = color, style = style)
            }
        }
        // The action row sits outside the scrolling column, so cancel and save stay reachable.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel is disabled while a save runs.
            TextButton(onClick = onDismiss, enabled = !isSaving.value) {
                Text(alnemexText("Abbrechen"))
            }
            // isSaving and the status are set before launching, which disables the save, cancel,
            // check and scan buttons at once. Save needs only a non-blank address and no running
            // save. It is not gated by isChecking or by a resolved preview, so it can start while
            // a check is still running.
            Button(
                onClick = {
                    isSaving.value = true
                    status.value = if (activeInvite.value == null) profileHubCopy.get(ContactProfileHubTextKey.AddressSaving)
                    else alnemexText("Kontaktanfrage wird gesendet...")
                    scope.launch {
                        // The save gets the callbacks for both routes along with the shared status
                        // and isSaving holders, and reports back through those holders and
                        // callbacks.
                        ContactCreateDialogSave(
                            activeInvite, onCreate, consentDispatcher, addressOrDomain, alias, onSendInviteRequest,
                            requestMessage, isSaving, onCreated, onKasBalanceBlocked, profileHubCopy, status,
                        )
                    }
                },
                modifier = if (activeInvite.value == null) Modifier.testTag(ContactProfileHubActionId.SaveAddressOnly.testTag) else Modifier,
                enabled = !isSaving.value && addressOrDomain.value.trim().isNotEmpty(),
            ) {
                // The send-request label appears only in invite mode and only while no save is
                // running; in every other case the button shows the save copy. Unlike the other
                // invite-mode labels, both options come from the profile hub copy.
                Text(
                    if (!isSaving.value && activeInvite.value != null) profileHubCopy.get(ContactProfileHubTextKey.CtaSendRequest)
                    else profileHubCopy.get(ContactProfileHubTextKey.CtaSave),
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
