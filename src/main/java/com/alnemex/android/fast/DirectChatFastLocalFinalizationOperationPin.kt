/*
 * Adapts a DirectChatLocalAuthorityOperationPin to FastLocalFinalizationOperationPin, forwarding
 * isCurrent and close straight to the wrapped pin.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin

internal class DirectChatFastLocalFinalizationOperationPin(
    private val delegate: DirectChatLocalAuthorityOperationPin,
) : FastLocalFinalizationOperationPin {
    override suspend fun isCurrent(): Boolean = delegate.isCurrent()

    override fun close() {
        delegate.close()
    }
}
