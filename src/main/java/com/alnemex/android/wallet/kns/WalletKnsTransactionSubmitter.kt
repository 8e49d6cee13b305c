package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction

/** Submits a signed transaction. */
interface WalletKnsTransactionSubmitter {
    /** Returns the transaction id plus acceptance evidence observed while submitting. */
    suspend fun submitTransaction(
        transaction: NativeSignedContextualMessageTransaction,
    ): WalletKnsTransactionSubmitResult
}
