package com.alnemex.android.fast

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.StoredWallet

/** Schnorr-signs the signable with the stored wallet's private key. */
internal suspend fun FastTextSendUseCase.signSignableWithWallet(
    storedWallet: StoredWallet,
    signable: String,
): String = NativeAlneMexCore.signRawUtf8Schnorr(storedWallet.privateKeyHex, signable)
