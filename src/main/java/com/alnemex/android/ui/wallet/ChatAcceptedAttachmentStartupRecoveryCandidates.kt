/*
 * Holds startup recovery manifests split into active and terminal lists.
 */
package com.alnemex.android.ui.wallet

data class ChatAcceptedAttachmentStartupRecoveryCandidates(
    val active: List<ChatAcceptedAttachmentRecoveryManifest>,
    val terminal: List<ChatAcceptedAttachmentRecoveryManifest>,
)
