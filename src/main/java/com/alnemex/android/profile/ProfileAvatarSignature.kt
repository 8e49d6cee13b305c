/*
 * Signs a preimage as raw UTF-8 through the repository, using the binding's route, and throws when
 * the repository returns null.
 */
package com.alnemex.android.profile

import com.alnemex.android.chat.ProcessOwnedSendAuthority
import com.alnemex.android.wallet.WalletProfileOutboundBinding
import com.alnemex.android.wallet.WalletRepository

internal suspend fun ProcessOwnedSendAuthority.signProfileAvatarPreimage(
    repository: WalletRepository,
    preimage: String,
    outboundBinding: WalletProfileOutboundBinding,
): String = repository.signWalletV2ProfileRawUtf8(preimage, outboundBinding.route)
    ?: throw IllegalStateException("Wallet fehlt.")
