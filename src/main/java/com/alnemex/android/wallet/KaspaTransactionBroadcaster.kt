/*
 * Declares a suspending operation that submits a signed contextual-message transaction and returns
 * a String.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeSignedContextualMessageTransaction

interface KaspaTransactionBroadcaster {
    suspend fun submitTransaction(transaction: NativeSignedContextualMessageTransaction): String
}
