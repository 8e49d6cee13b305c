/*
 * Wraps ContactInviteFirstActionLabel in an outlined button. The button's test tag comes from the
 * action id, and its accessibility description is set apart from the visible label, so screen
 * readers get the full description even when the label is cut off with an ellipsis.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
internal fun ContactInviteFirstActionButton(
    modifier: Modifier,
    actionId: ContactProfileHubActionId,
    description: String,
    onClick: () -> Unit,
    enabled: Boolean,
    label: String,
    style: TextStyle,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 82.dp)
            .testTag(actionId.testTag)
            .semantics { contentDescription = description },
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    ) {
        ContactInviteFirstActionLabel(label = label, style = style)
    }
}
