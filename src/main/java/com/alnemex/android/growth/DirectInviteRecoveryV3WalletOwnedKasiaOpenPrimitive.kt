/*
 * Declares one decryption call taking a guard handle, an intent and hex ciphertext, and returning
 * a typed open result.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal interface DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive {
    fun decryptUtf8Hex(
        expectedHandle: ActiveWalletGuardHandle,
        intent: DirectInviteRecoveryV3KasiaOpenIntent,
        encryptedHex: String,
    ): DirectInviteRecoveryV3WalletOwnedKasiaOpenResult
}
