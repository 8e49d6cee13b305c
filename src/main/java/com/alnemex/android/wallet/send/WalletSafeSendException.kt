/*
 * Exception holding a failure code; message is its wire value.
 */
package com.alnemex.android.wallet.send

class WalletSafeSendException(
    val code: WalletSafeSendFailureCode,
) : IllegalArgumentException(code.wireValue)
