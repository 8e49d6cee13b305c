/*
 * Adapts a DirectChatLocalAuthorityOperationPin to ProcessOwnedSendAuthorityPin. It forwards
 * token, isCurrent, mutate (with rejected and block unchanged) and close straight to the delegate,
 * with no state of its own.
 */
package com.alnemex.android.chat

import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

internal class DirectChatProcessOwnedSendAuthorityPin(
    private val delegate: DirectChatLocalAuthorityOperationPin,
) : ProcessOwnedSendAuthorityPin {
    override val token: DirectChatLocalAuthorityToken
        get() = delegate.token

    override suspend fun isCurrent(): Boolean = delegate.isCurrent()

    override suspend fun <T> mutate(
        rejected: T,
        block: suspend () -> T,
    ): T = delegate.mutate(rejected = rejected, block = block)

    override fun close() = delegate.close()
}
