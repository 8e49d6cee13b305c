/*
 * Abstracts held authority: a token, a currency check, and a mutate that returns rejected instead
 * of running the block.
 */
package com.alnemex.android.chat

import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import java.io.Closeable

interface ProcessOwnedSendAuthorityPin : Closeable {
    val token: DirectChatLocalAuthorityToken

    suspend fun isCurrent(): Boolean

    suspend fun <T> mutate(
        rejected: T,
        block: suspend () -> T,
    ): T
}
