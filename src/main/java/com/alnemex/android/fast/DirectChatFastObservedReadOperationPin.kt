/*
 * Adapts a DirectChatLocalAuthorityOperationPin to FastObservedReadOperationPin, forwarding
 * isCurrent and close straight to the wrapped pin.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin

internal class DirectChatFastObservedReadOperationPin(
    private val delegate: DirectChatLocalAuthorityOperationPin,
) : FastObservedReadOperationPin {
    override suspend fun isCurrent(): Boolean = delegate.isCurrent()

    override fun close() {
        delegate.close()
    }
}
