/*
 * Thrown when a journal binary writer refuses a value, such as an oversized string.
 */
package com.alnemex.android.wallet.kns

@SensitiveAndroidWallet
internal class WalletKnsMediaUploadJournalCodecException : IllegalArgumentException()
