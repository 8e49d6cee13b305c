package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository

/**
 * Runs the chat attachment wallet provenance requirement only when invoked.
 */
private class WalletProvenanceRequest(
    private val repository: WalletRepository,
    private val provenance: ChatWalletProvenance,
) : suspend () -> Unit {
    override suspend fun invoke() {
        requireChatAttachmentWalletProvenance(repository, provenance)
    }
}
