/*
 * Adapts the wallet repository to DirectInviteRawUtf8Signer by returning signRawUtf8's result
 * unchanged.
 */
package com.alnemex.android.protocol

import com.alnemex.android.wallet.WalletRepository

internal class WalletRepositoryDirectInviteSigner(
    private val walletRepository: WalletRepository,
) : DirectInviteRawUtf8Signer {
    override fun sign(message: String): String? = walletRepository.signRawUtf8(message)
}
