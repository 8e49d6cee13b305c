/*
 * Pairs an enqueued contact request action with one boolean flag about the accepted peer's
 * publication.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedContactRequestAction

internal data class ContactRequestActionDispatch(
    val enqueued: EnqueuedContactRequestAction,
    val acceptedPeerPublishedUnderPinnedFastScope: Boolean,
)
