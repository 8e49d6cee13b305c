/*
 * Renders one settings row for a group conversation: a notification icon, a label and a switch.
 * The switch position comes from a MutableState the caller owns. Flipping it writes the new value
 * into that state, hands it to the store under the entity's groupId, plays a long-press haptic
 * pulse and then launches a coroutine that shows a short toast.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.groups.GroupNotificationPreferencesStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing the composable function type lets an instance stand in for a no-argument composable
 * lambda. All inputs are fixed at construction, so it always acts on the group, store and state it
 * was built with.
 */
private class GroupNotificationsToggle(
    private val notificationsEnabled: MutableState<Boolean>,
    private val store: GroupNotificationPreferencesStore,
    private val entity: GroupConversationEntity,
    private val feedback: HapticFeedback,
    private val scope: CoroutineScope,
    private val context: Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Notifications,
                null,
                modifier = Modifier.size(22.dp),
                tint = AlneMexMintGlow
            )
            // Modifier.weight(1f) gives the label all the width left after the 22dp icon and the
            // 12dp gaps, which pushes the switch to the row's end.
            Text(
                "Benachrichtigungen".alnemexText(),
                Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium
            )
            // checked is read from the shared state on every recomposition, so the thumb only
            // stays in the new position because the callback writes that state first.
            Switch(
                checked = notificationsEnabled.value,
                onCheckedChange = { enabled ->
                    // Persist the per-group preference, then give feedback
                    notificationsEnabled.value = enabled
                    store.setEnabled(entity.groupId, enabled)
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    scope.launch {
                        // The toast runs inside the given scope, on whatever dispatcher that scope
                        // uses, after the state, store and haptic steps have already run.
                        context.sendNotificationsChangedNotice()
                    }
                }
            )
        }
    }
}

/** Confirms the saved switch position with a short toast. */
private fun Context.sendNotificationsChangedNotice() {
    // The message goes through alnemexText, the same call the row label uses, before Toast shows
    // it.
    Toast.makeText(this, alnemexText("Benachrichtigungen gespeichert"), Toast.LENGTH_SHORT).show()
}
