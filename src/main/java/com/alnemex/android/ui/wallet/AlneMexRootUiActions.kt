package com.alnemex.android.ui.wallet

/** Leaves the Pulse author view: its author, posts and status are dropped. */
internal fun closePulseAuthor(pulseUiState: AlneMexPulseUiState) {
    pulseUiState.selectedAuthor = null
    pulseUiState.authorPosts = emptyList()
    pulseUiState.authorStatus = null
}

/** Leaves the Pulse post detail view. */
internal fun closePulsePost(pulseUiState: AlneMexPulseUiState) {
    pulseUiState.selectedPostId = null
    pulseUiState.postDetail = null
    pulseUiState.detailStatus = null
}

internal fun updatePulseDraft(pulseUiState: AlneMexPulseUiState, value: String) {
    pulseUiState.draft = value
}

internal fun updatePulseReplyDraft(pulseUiState: AlneMexPulseUiState, value: String) {
    pulseUiState.replyDraft = value
}

/** Drops the auth link being shown, with its challenge, approval and status. */
internal fun dismissAuthLink(rootUiState: AlneMexRootUiState) {
    rootUiState.authLink = null
    rootUiState.gatewayChallenge = null
    rootUiState.approvalResult = null
    rootUiState.authStatus = null
}

internal fun toggleAuthQrScanner(rootUiState: AlneMexRootUiState) {
    rootUiState.isAuthQrScannerVisible = !rootUiState.isAuthQrScannerVisible
}

internal fun updateManualAuthLinkText(rootUiState: AlneMexRootUiState, value: String) {
    rootUiState.manualAuthLinkText = value
}

/** Opens the backup restore step; an earlier error is cleared. */
internal fun AlneMexWorkUiState.openBackupRestoreScreen(rootUiState: AlneMexRootUiState) {
    error = null
    rootUiState.screen = WalletScreen.RestoreBackup
}
