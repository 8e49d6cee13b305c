/*
 * Renders the body of a group invite dialog in Jetpack Compose. It shows a header with the group
 * title and join mode, two chips that switch the join admission mode, the invite QR code with
 * share, scanner and short-link actions, and a status line. The class holds no state of its own:
 * everything it shows or changes arrives through constructor values, MutableState holders owned by
 * the caller, and callbacks. Actions write progress and outcome text into the shared status state,
 * which the last element of invoke reads, so each write recomposes that line. The displayed mode
 * changes only when the caller builds this object again with a new normalizedMode.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import com.alnemex.android.ui.theme.AlneMexMintGlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the invite data and shared state for one composition of the dialog. The QR section needs
 * both normalizedInvite and qrBitmap. normalizedMode is compared against the wireValue strings of
 * AlneMexGroupsV2JoinAdmissionMode, so it must be spelled exactly like those values.
 */
internal class GroupInviteDialogContent(
    private val normalizedInvite: String?,
    private val qrBitmap: Bitmap?,
    private val fullscreenQrValue: MutableState<String?>,
    private val hapticFeedback: HapticFeedback,
    private val isCreatingShortLink: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val scope: CoroutineScope,
    private val group: GroupConversationEntity,
    private val groupTitle: String,
    private val context: Context,
    private val onRefresh: () -> Unit,
    private val onDismiss: () -> Unit,
    private val normalizedMode: String,
    private val onChangeMode: (
        mode: AlneMexGroupsV2JoinAdmissionMode,
        onResult: (Boolean) -> Unit
    ) -> Unit,
    private val onOpenScanner: () -> Unit
) {
    /**
     * As an operator invoke, an instance is called like a composable function, e.g.
     * GroupInviteDialogContent(...)(). It emits one padded Column whose children are spaced 12 dp
     * apart.
     */
    @Composable
    operator fun invoke() {
        Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The inner Column takes weight 1f, so the title area absorbs the leftover width
                // and the close button keeps its 34 dp slot at the end.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.QrCode2, contentDescription = null, tint = AlneMexMintGlow)
                    Column(modifier = Modifier.weight(1f)) {
                        // A long title is cut to one line with an ellipsis instead of making the
                        // header taller.
                        Text(
                            text = groupTitle,
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The subtitle comes from groupInviteModeLabel applied to normalizedMode,
                        // so it follows whatever mode the caller passed in.
                        Text(
                            text = groupInviteModeLabel(normalizedMode),
                            color = Color.White.copy(alpha = 0.65f),
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1
                        )
                    }
                    // Closing is left entirely to onDismiss. Nothing here is reset, so status and
                    // isCreatingShortLink keep their values if the caller reuses the same states.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(34.dp)) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = alnemexText("Schließen"),
                            tint = Color.White.copy(alpha = 0.72f)
                        )
                    }
                }
                // Join mode section: a one-line caption above two FilterChips placed side by side.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = alnemexText("Beitritt"),
                        color = Color.White.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // A tap acts only when the current mode is not already the open link.
                        // Status first gets an updating message, then onChangeMode reports success
                        // or failure through its callback, which overwrites that message. The
                        // selected test and the click guard compare against different wire values.
                        // So a mode that matches neither value shows this chip as selected, yet a
                        // tap still requests OpenLink.
                        FilterChip(
                            // Every mode other than request counts as the open link.
                            selected = normalizedMode != AlneMexGroupsV2JoinAdmissionMode.Request.wireValue,
                            onClick = {
                                if (normalizedMode != AlneMexGroupsV2JoinAdmissionMode.OpenLink.wireValue) {
                                    status.value = alnemexText("Einladungscode wird aktualisiert...")
                                    onChangeMode(AlneMexGroupsV2JoinAdmissionMode.OpenLink) { success ->
                                        status.value =
                                            if (success) {
                                                alnemexText("Offener Gruppenlink")
                                            } else {
                                                alnemexText("Einladungscode konnte nicht aktualisiert werden.")
                                            }
                                    }
                                }
                            },
                            label = { Text(alnemexText("Mitglieder")) },
                            leadingIcon = {
                                Icon(
                                    Icons.Default.PersonAdd,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp)
                                )
                            }
                        )
                        // This chip mirrors the first one for Request. Its selected test and its
                        // guard use the same value, so a tap while already in request mode does
                        // nothing. Neither chip changes its look on tap; selection moves only once
                        // the caller supplies a new normalizedMode.
                        FilterChip(
                            selected = normalizedMode == AlneMexGroupsV2JoinAdmissionMode.Request.wireValue,
                            onClick = {
                                if (normalizedMode != AlneMexGroupsV2JoinAdmissionMode.Request.wireValue) {
                                    status.value = alnemexText("Einladungscode wird aktualisiert...")
                                    onChangeMode(AlneMexGroupsV2JoinAdmissionMode.Request) { success ->
                                        status.value =
                                            if (success) {
                                                alnemexText("Admin-Freigabe erforderlich")
                                            } else {
                                                alnemexText("Einladungscode konnte nicht aktualisiert werden.")
                                            }
                                    }
                                }
                            },
                            label = { Text(alnemexText("Anfrage")) },
                            leadingIcon = {
                                Icon(
                                    Icons.Default.HowToReg,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp)
                                )
                            }
                        )
                    }
                }

                // Both values must be non-null for the QR part. Because they are private vals,
                // these checks smart-cast them to non-null inside the lambdas below. If either is
                // missing, the else branch offers a reload instead.
                if (normalizedInvite != null && qrBitmap != null) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Writes the invite string into the caller's fullscreenQrValue
                                // state. This class never clears it again.
                                fullscreenQrValue.value = normalizedInvite
                            },
                        shape = RoundedCornerShape(18.dp),
                        color = Color.White
                    ) {
                        QrBitmapContent(image = qrBitmap)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Both action buttons take weight 1f, so they share the row width equally.
                        // This one gives a long-press haptic pulse, then passes context, invite
                        // and title to shareQrCodeImage.
                        OutlinedButton(
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                shareQrCodeImage(context, normalizedInvite, groupTitle)
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Icon(
                                Icons.Default.Share,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(alnemexText("QR senden"))
                        }
                        // After the same haptic pulse, opening the scanner is delegated entirely
                        // to onOpenScanner.
                        OutlinedButton(
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                onOpenScanner()
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Icon(
                                Icons.Default.CameraAlt,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(alnemexText("Kamera"))
                        }
                    }
                    // The flag and the progress message are set synchronously before the coroutine
                    // starts. The recomposition that follows disables the button, so a second tap
                    // cannot launch a parallel request. createShortGroupLink runs in the caller's
                    // scope and receives both states. The button stays disabled until something
                    // sets isCreatingShortLink back to false.
                    OutlinedButton(
                        onClick = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            isCreatingShortLink.value = true
                            status.value = alnemexText("Gruppenlink wird erstellt...")
                            scope.launch {
                                createShortGroupLink(
                                    inviteLink = normalizedInvite,
                                    group = group,
                                    groupTitle = groupTitle,
                                    context = context,
                                    status = status,
                                    isCreatingShortLink = isCreatingShortLink
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreatingShortLink.value
                    ) {
                        // The label reads the same flag as enabled, so the progress display and
                        // the disabled state always agree within one composition.
                        ShortLinkButtonLabel(showProgress = isCreatingShortLink.value)
                    }
                } else {
                    Text(
                        text = alnemexText("Gruppe"),
                        color = Color.White.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Reloading is delegated to onRefresh. The QR section appears only once the
                    // caller passes a non-null invite and bitmap.
                    OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
                        Text(alnemexText("Einladungscode neu laden"))
                    }
                }

                // When status is null, nothing is shown. Otherwise the latest message from a mode
                // change or a short-link request appears, limited to two lines. For example, the
                // updating text is replaced by the success or failure text once onChangeMode calls
                // back.
                status.value?.let {
                    Text(
                        text = it,
                        color = AlneMexMintGlow,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 2
                    )
                }
            }
    }
}
