/*
 * Exception thrown for a coordinator failure; the failure's wire value becomes its message.
 */
package com.alnemex.android.wallet.kns

@SensitiveAndroidWallet
class WalletKnsMediaUploadCoordinatorException internal constructor(
    val failure: WalletKnsMediaUploadCoordinatorFailure,
) : IllegalStateException(failure.wireValue)
