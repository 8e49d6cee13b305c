package com.alnemex.android.fast

import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.communication.WalletCommunicationSignature

/** Signs the signable through the wallet repository for the chat surface. */
internal suspend fun FastTextSendUseCase.signWalletCommunication(
    signable: String,
): WalletCommunicationSignature? = walletRepository.signWalletV2CommunicationRawUtf8(
    signable,
    WalletAddressSurface.Chat,
)
