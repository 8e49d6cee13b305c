/*
 * Exception carrying a storage failure, with the failure's wire value as its message.
 */
package com.alnemex.android.wallet.identity

class WalletIdentityStorageException(
    val failure: WalletIdentityStorageFailure
) : IllegalStateException(failure.wireValue)
