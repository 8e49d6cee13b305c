/*
 * Predicate returning a manifest's isTerminal flag, the same check as CandidateTerminalFlag.
 */
package com.alnemex.android.ui.wallet

internal object CandidateTerminal : (ChatAcceptedAttachmentRecoveryManifest) -> Boolean {
    override fun invoke(manifest: ChatAcceptedAttachmentRecoveryManifest): Boolean =
        manifest.isTerminal
}
