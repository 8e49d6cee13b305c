/*
 * Binds one join request to its reject callback, yielding a no-argument function that calls it.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary

internal class RejectRequestAction(
    private val onReject: (GroupsFastFeedJoinRequestSummary) -> Unit,
    private val request: GroupsFastFeedJoinRequestSummary,
) : () -> Unit {
    override fun invoke() {
        onReject(request)
    }
}
