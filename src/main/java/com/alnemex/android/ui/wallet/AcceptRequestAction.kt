/*
 * Binds one join request to its accept callback, yielding a no-argument function that calls it.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary

internal class AcceptRequestAction(
    private val onAccept: (GroupsFastFeedJoinRequestSummary) -> Unit,
    private val request: GroupsFastFeedJoinRequestSummary,
) : () -> Unit {
    override fun invoke() {
        onAccept(request)
    }
}
