/*
 * Renders a text button labelled with the copy's revoke text that, when clicked, hands the
 * sender-active value held in a RevokeError dialog state to onRevoke.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy

@Composable
private fun GrowthDirectInviteDialogRevokeButton(
    copy: ContactGrowthDirectInviteCopy,
    state: GrowthDirectInviteDialogState,
    onRevoke: (DirectInviteProductResult.SenderActive) -> Unit,
) {
    // Keyed on onRevoke and state so the lambda is rebuilt when either changes; the cast runs only
    // on click, so state must be RevokeError then.
    val handleRevokeClick = remember(onRevoke, state) {
        { onRevoke((state as GrowthDirectInviteDialogState.RevokeError).value) }
    }
    TextButton(onClick = handleRevokeClick) {
        Text(copy.revoke)
    }
}
