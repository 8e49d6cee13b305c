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

// Throws unless the stored wallet is still the one the attachment was accepted under.
private suspend fun requireChatAttachmentWalletProvenance(
    repository: WalletRepository,
    provenance: ChatWalletProvenance,
) {
    if (!provenance.matches(repository.loadStoredWallet())) throw ChatWalletProvenanceMismatchException()
}
