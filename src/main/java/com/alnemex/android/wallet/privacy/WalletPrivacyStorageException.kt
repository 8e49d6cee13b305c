/*
 * Exception carrying a storage failure, with the failure's persisted value as its message.
 */
package com.alnemex.android.wallet.privacy

class WalletPrivacyStorageException(
    val failure: WalletPrivacyStorageFailure,
) : IllegalStateException(failure.persistedValue)
