/*
 * Gates fast tombstone publication. After dispatch, it needs Accepted delivery, a current session
 * and a matching wallet scope. Before dispatch, deleted revival is allowed only for accepts that
 * are not of fast origin.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.fast.FastContactInviteDeliveryDisposition

internal object ContactRequestFastTombstonePublicationPolicy {
    fun canPublishAfterDispatch(
        disposition: FastContactInviteDeliveryDisposition,
        sessionIsCurrent: Boolean,
        exactWalletScopeMatches: Boolean,
    ): Boolean = disposition == FastContactInviteDeliveryDisposition.Accepted &&
        sessionIsCurrent && exactWalletScopeMatches

    fun allowsDeletedRevivalBeforeDispatch(
        isAccept: Boolean,
        isFastOrigin: Boolean,
    ): Boolean = isAccept && !isFastOrigin
}
