/*
 * Throws a coordinator exception for the given failure; the Nothing return type lets callers use
 * it inside expressions.
 */
@file:JvmName("WalletKnsMediaUploadCoordinatorKt")

package com.alnemex.android.wallet.kns

@SensitiveAndroidWallet
internal fun coordinatorFail(
    failure: WalletKnsMediaUploadCoordinatorFailure,
): Nothing = throw WalletKnsMediaUploadCoordinatorException(failure)
