/*
 * Declares local receipt operations keyed by fast message id; implementations must supply the
 * three mark methods, while the authority methods default to no authority, no pin and not current.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity

internal interface FastReceiptLocalStore {
    suspend fun markDelivered(fastMessageId: String): Int
    /**
     * readAtMillis defaults to the wall clock at call time, and expectedAuthority to none.
     */
    suspend fun markRead(
        fastMessageId: String,
        readAtMillis: Long = System.currentTimeMillis(),
        expectedAuthority: FastObservedReadAuthority? = null,
    ): Int
    suspend fun markRemoteRead(fastMessageId: String, readAtMillis: Long): Int

    fun observedAuthorityForStoredMessage(message: FastMessageEntity): FastObservedReadAuthority? = null

    suspend fun acquireObservedAuthorityPin(
        expectedAuthority: FastObservedReadAuthority,
    ): FastObservedReadOperationPin? = null

    suspend fun isObservedAuthorityCurrent(expectedAuthority: FastObservedReadAuthority): Boolean = false
}
