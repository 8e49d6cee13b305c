/*
 * Wraps the revocation of one management item as a function object that passes its constructor
 * fields and the tapped item to revokeGrowthDirectInviteItem.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteSenderManagementItem
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the caller's generation counter, coroutine scope, dialog state and snapshot state, the
 * same kinds of shared objects the create and begin flows use, and passes them on unchanged on
 * every call.
 */
internal class RevokeGrowthDirectInviteItemAction(
    private val growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    private val growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    private val growthDirectOperationGeneration: AtomicLong,
    private val scope: CoroutineScope,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    private val growthSenderManagementSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>
) : (DirectInviteSenderManagementItem) -> Unit {
    /**
     * The item is passed through exactly as the caller supplied it; no lookup or check happens
     * here.
     */
    override fun invoke(item: DirectInviteSenderManagementItem) {
            revokeGrowthDirectInviteItem(
                growthDirectInviteCopy = growthDirectInviteCopy,
                growthDirectInviteOrchestrator = growthDirectInviteOrchestrator,
                growthDirectOperationGeneration = growthDirectOperationGeneration,
                scope = scope,
                growthDirectInviteDialogState = growthDirectInviteDialogState,
                growthSenderManagementSnapshot = growthSenderManagementSnapshot,
                item = item
            )
    }
}
