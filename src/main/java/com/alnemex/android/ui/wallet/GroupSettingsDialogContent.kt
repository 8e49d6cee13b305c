/*
 * Renders the scrollable body of the group settings dialog and switches the group's notifications
 * on or off. GroupSettingsDialogContent lays out a header with the avatar, title and facts, then
 * an optional translation section, a notification switch, an optional members row and a done
 * button, using the private row and avatar composables below. The caller owns the open/close flags
 * and the notification flag as MutableState, so taps here write straight into that state. The
 * notification switch launches a coroutine in the caller's scope that calls
 * GroupServiceCoordinator. The coordinator stores the choice, runs the registration refresh on the
 * IO dispatcher and rolls the stored choice back if the refresh throws; the result then sets the
 * switch and picks a toast.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.chat.TranslationLanguageCatalog
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.groups.GroupNotificationPreferencesStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexChromeGlass
import com.alnemex.android.ui.theme.AlneMexMintGlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Scrollable body of the group settings dialog; the dialog owns the state passed in. */
@Composable
internal fun GroupSettingsDialogContent(
    group: GroupConversationEntity,
    canManageGroup: Boolean,
    participantCount: Int,
    participantPresentationIsVisible: Boolean,
    groupTitle: String,
    dialogMaxHeight: Dp,
    creatorIdentity: String?,
    avatarSqlBitmap: SqlCompactBitmap?,
    avatarLabel: String?,
    canUseGroupTranslation: Boolean,
    preferences: GroupTranslationPreferences,
    onPreferencesChange: (GroupTranslationPreferences) -> Unit,
    showLanguagePickerState: MutableState<Boolean>,
    showAvatarEditorState: MutableState<Boolean>,
    notificationsEnabledState: MutableState<Boolean>,
    groupNotificationStore: GroupNotificationPreferencesStore,
    hapticFeedback: HapticFeedback,
    scope: CoroutineScope,
    context: Context,
    onDismiss: () -> Unit,
    onShowMembers: () -> Unit,
) {
    // The locals delegate to the passed MutableState objects. Reading them subscribes this
    // composable to the caller's state, and assigning them writes back into it, so the caller sees
    // every change to the switch value and the picker and editor flags.
    var notificationsEnabled by notificationsEnabledState
    var showLanguagePicker by showLanguagePickerState
    var showAvatarEditor by showAvatarEditorState
    // heightIn caps the column at dialogMaxHeight before verticalScroll, so taller content scrolls
    // inside that bound. The padding comes after the scroll modifier and therefore scrolls with
    // the content.
    Column(
        modifier = Modifier
            .heightIn(max = dialogMaxHeight)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // The close button sits over the top-right corner of the header box. The header column
            // below is padded 38dp on each side, so the centered avatar and title stay clear of
            // this 34dp button.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(34.dp),
            ) {
                Icon(Icons.Filled.Close, contentDescription = alnemexText("Schließen"))
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 38.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // BottomEnd alignment places the edit badge over the lower right of the 112dp
                // avatar.
                Box(contentAlignment = Alignment.BottomEnd) {
                    // The avatar opens the editor only when canManageGroup is true and
                    // isPublicAlneMexGroupIdForRoute is false for the group id. The badge and the
                    // caption below repeat this condition, so all three must change together.
                    GroupAvatarPreview(
                        sqlBitmap = avatarSqlBitmap,
                        fallbackLabel = avatarLabel.orEmpty(),
                        modifier = Modifier
                            .size(112.dp)
                            .then(
                                if (canManageGroup && !isPublicAlneMexGroupIdForRoute(group.groupId)) {
                                    // A tap only sets the caller's avatar-editor flag; nothing
                                    // else happens here.
                                    Modifier.clickable { showAvatarEditor = true }
                                } else {
                                    Modifier
                                },
                            ),
                    )
                    // This uses the same condition as the avatar's click, so the pencil badge
                    // appears only when the avatar is tappable.
                    if (canManageGroup && !isPublicAlneMexGroupIdForRoute(group.groupId)) {
                        Surface(
                            modifier = Modifier
                                .size(34.dp)
                                .clickable { showAvatarEditor = true },
                            shape = CircleShape,
                            color = AlneMexMintGlow,
                            border = BorderStroke(2.dp, AlneMexChromeGlass),
                        ) {
                            Icon(
                                Icons.Filled.Edit,
                                contentDescription = alnemexText("Gruppenbild"),
                                tint = Color.White,
                                modifier = Modifier.padding(7.dp),
                            )
                        }
                    }
                }
                // Long titles wrap to two lines and then end in an ellipsis.
                Text(
                    text = groupTitle,
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The caption adds the edit label only under the manage-and-not-public condition,
                // so the caption matches whether tapping the picture does anything.
                Text(
                    text = if (canManageGroup && !isPublicAlneMexGroupIdForRoute(group.groupId)) {
                        alnemexText("Gruppenbild") + " · " + alnemexText("Bearbeiten")
                    } else {
                        alnemexText("Gruppenbild")
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White.copy(alpha = 0.64f),
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The member count fact appears only when participantPresentationIsVisible is
                    // true; the same flag hides the members row further down.
                    if (participantPresentationIsVisible) {
                        GroupSettingsHeroFact(
                            icon = Icons.Filled.GroupAdd,
                            text = "$participantCount ${alnemexText("Mitglieder")}",
                        )
                    }
                    // The group id is always listed, with no visibility condition.
                    GroupSettingsHeroFact(
                        icon = Icons.Filled.QrCode2,
                        text = group.groupId,
                    )
                    // A null, empty or whitespace-only creator skips this line. Otherwise the
                    // creator is passed as the argument for the %s in the text.
                    creatorIdentity?.takeIf { it.isNotBlank() }?.let { creator ->
                        GroupSettingsHeroFact(
                            icon = Icons.Filled.Person,
                            text = alnemexText("%s hat die Gruppe erstellt.", creator),
                        )
                    }
                }
            }
        }

        // Both the target-language row and the translation switches below appear only when
        // canUseGroupTranslation is true.
        if (canUseGroupTranslation) {
            // The value comes from TranslationLanguageCatalog.displayName applied to
            // preferences.targetLanguageCode. A tap only sets the language-picker flag.
            GroupSettingsDisclosureRow(
                title = alnemexText("Zielsprache"),
                value = TranslationLanguageCatalog.displayName(preferences.targetLanguageCode),
                icon = Icons.Filled.Translate,
                onClick = { showLanguagePicker = true },
            )
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White.copy(alpha = 0.06f),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    GroupSettingsLanguageSummary(
                        preferences = preferences,
                        onPreferencesChange = onPreferencesChange,
                    )
                }
            }
        }

        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White.copy(alpha = 0.06f),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        Icons.Filled.NotificationsNone,
                        contentDescription = null,
                        tint = Color.White.copy(alpha = 0.82f),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            alnemexText("Benachrichtigungen"),
                            color = Color.White,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            alnemexText("Aktiviere Benachrichtigungen für neue KChat-Nachrichten dieser Gruppe."),
                            color = Color.White.copy(alpha = 0.64f),
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 2,
                        )
                    }
                    // checked follows notificationsEnabled alone, and a tap does not flip it at
                    // once. The switch keeps its old position until the launched coroutine writes
                    // the outcome.
                    Switch(
                        checked = notificationsEnabled,
                        onCheckedChange = { enabled ->
                            scope.launch {
                                // When turning on, success sets the switch on, shows a toast with
                                // the returned text or the default, and plays a long-press haptic.
                                // Failure sets the switch off and shows the exception message or a
                                // generic failure text.
                                if (enabled) {
                                    val result = GroupServiceCoordinator.enableGroupNotifications(context, group)
                                    if (result.isSuccess) {
                                        notificationsEnabled = true
                                        // GroupServiceCoordinator returns null on success, so the
                                        // default text is the one that appears.
                                        showAlneMexToastSuccess(context, result.getOrNull() ?: alnemexText("Benachrichtigungen aktiviert"))
                                        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                    } else {
                                        notificationsEnabled = false
                                        showAlneMexToastError(context, result.exceptionOrNull()?.message ?: alnemexText("Aktion fehlgeschlagen"))
                                    }
                                } else {
                                    val result = GroupServiceCoordinator.disableGroupNotifications(context, group)
                                    // After turning off, a failed call keeps the switch on
                                    // whatever the store reports. On success the switch shows the
                                    // passed store's current value for this group id. Example:
                                    // success with the store now false gives false || false =
                                    // false; failure gives true through result.isFailure.
                                    notificationsEnabled = groupNotificationStore.isEnabled(group.groupId) || result.isFailure
                                    if (result.isSuccess) {
                                        showAlneMexToastInfo(context, result.getOrNull() ?: alnemexText("Benachrichtigungen deaktiviert"))
                                        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                    } else {
                                        showAlneMexToastError(context, result.exceptionOrNull()?.message ?: alnemexText("Aktion fehlgeschlagen"))
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }

        // A tap hands off to onShowMembers. The value repeats the count beside the members label.
        if (participantPresentationIsVisible) {
            GroupSettingsDisclosureRow(
                title = alnemexText("Mitglieder"),
                value = "$participantCount · ${alnemexText("Mitglieder")}",
                icon = Icons.Filled.GroupAdd,
                onClick = onShowMembers,
            )
        }

        // The Done button and the close icon both call onDismiss.
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(alnemexText("Fertig"))
        }
    }
}

/** The group picture in a circle, or its label (else "#") when there is no picture. */
@Composable
private fun GroupAvatarPreview(sqlBitmap: SqlCompactBitmap?, fallbackLabel: String, modifier: Modifier = Modifier) {
    // clip comes before background, so the glass color is painted only inside the circle, and the
    // cropped image is clipped the same way.
    Box(
        modifier = modifier.clip(CircleShape).background(AlneMexChromeGlass),
        contentAlignment = Alignment.Center,
    ) {
        // When a bitmap exists, its Android bitmap is converted with asImageBitmap and cropped to
        // fill the whole circle.
        if (sqlBitmap != null) {
            Image(
                bitmap = sqlBitmap.bitmap.asImageBitmap(),
                contentDescription = alnemexText("Gruppenbild"),
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The label is trimmed, and an empty result falls back to "#". For example, "  " shows
            // "#" and " AB " shows "AB". A null label from the caller arrives here as empty
            // through orEmpty.
            Text(
                text = fallbackLabel.trim().ifEmpty { "#" },
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
                maxLines = 1,
            )
        }
    }
}

/** One icon-led fact line under the group title. */
@Composable
private fun GroupSettingsHeroFact(icon: ImageVector, text: String) {
    // The 18dp mint icon is decorative, with no content description; the text carries the fact and
    // ends in an ellipsis after two lines.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, contentDescription = null, tint = AlneMexMintGlow, modifier = Modifier.size(18.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = Color.White.copy(alpha = 0.82f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A tappable settings row showing a title, its current value and a chevron. */
@Composable
private fun GroupSettingsDisclosureRow(title: String, value: String, icon: ImageVector, onClick: () -> Unit) {
    // The whole rounded surface is clickable, so a tap anywhere on the row calls onClick.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.06f),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(icon, contentDescription = null, tint = Color.White.copy(alpha = 0.82f))
            // weight(1f) gives the text column the width left after both icons, which keeps the
            // chevron at the right edge. The value line ends in an ellipsis after one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Color.White, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(value, color = Color.White.copy(alpha = 0.64f), style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White.copy(alpha = 0.64f))
        }
    }
}

/** The translation switches of the group: outgoing auto-translation and showing the original. */
@Composable
private fun GroupSettingsLanguageSummary(
    preferences: GroupTranslationPreferences,
    onPreferencesChange: (GroupTranslationPreferences) -> Unit,
) {
    // GroupSettingsRowContent returns a composable lambda that is invoked at once with these
    // preferences, so its content renders above the show-original row in the caller's column.
    GroupSettingsRowContent(preferences, onPreferencesChange)()
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = alnemexText("Original anzeigen"),
            modifier = Modifier.weight(1f),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The switch is disabled while no target language is set. A change passes a copy of
        // preferences with only showOriginalAlongsideTranslation replaced. The displayed state
        // changes only when the caller feeds the new preferences back.
        Switch(
            checked = preferences.showOriginalAlongsideTranslation,
            onCheckedChange = { enabled -> onPreferencesChange(preferences.copy(showOriginalAlongsideTranslation = enabled)) },
            enabled = preferences.targetLanguageCode != null,
        )
    }
}

/**
 * Turns a group's notifications on and off: the local choice, then the groups feed registration
 * that carries each group's choice. The success value is the text to show.
 */
internal object GroupServiceCoordinator {
    /**
     * Both public entry points delegate to setGroupNotifications and differ only in the enabled
     * flag.
     */
    suspend fun enableGroupNotifications(context: Context, group: GroupConversationEntity): Result<String?> =
        setGroupNotifications(context, group, enabled = true)

    suspend fun disableGroupNotifications(context: Context, group: GroupConversationEntity): Result<String?> =
        setGroupNotifications(context, group, enabled = false)

    /**
     * runCatching turns any throw, including the rethrow below, into a failed Result. The success
     * value is always null, so callers fall back to their own texts.
     */
    private suspend fun setGroupNotifications(context: Context, group: GroupConversationEntity, enabled: Boolean): Result<String?> =
        runCatching {
            // The new choice is written to a store built from the context before the refresh, so
            // the refresh runs with that choice already stored.
            val store = GroupNotificationPreferencesStore(context)
            // previous is read before the write so it can be restored if the refresh fails.
            val previous = store.isEnabled(group.groupId)
            store.setEnabled(group.groupId, enabled)
            try {
                // The registration refresh runs on the IO dispatcher. If it throws, the stored
                // value goes back to previous and the error is rethrown. Example: turning off a
                // group that was on stores false, the refresh fails, true is stored again and the
                // caller gets a failure.
                withContext(Dispatchers.IO) { refreshGroupsFcmRegistration(context) }
            } catch (e: Throwable) {
                store.setEnabled(group.groupId, previous)
                throw e
            }
            null
        }
}

/**
 * Success and info toasts both use the short duration.
 */
private fun showAlneMexToastSuccess(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

private fun showAlneMexToastInfo(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * Error toasts use the long duration, so failures stay on screen longer than the other two kinds.
 */
private fun showAlneMexToastError(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
