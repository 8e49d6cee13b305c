/*
 * Carries one journal failure kind and uses its wire value as the exception message.
 */
package com.alnemex.android.wallet.kns

class WalletKnsMediaUploadJournalException(
    val failure: WalletKnsMediaUploadJournalFailure,
) : IllegalStateException(failure.wireValue)
