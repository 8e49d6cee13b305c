package com.alnemex.android.ui.wallet

internal fun startupRecoveryJobIds(
    candidates: ChatAcceptedAttachmentStartupRecoveryCandidates,
    ownerMatched: List<ChatAcceptedAttachmentRecoveryManifest>,
    maximumTerminalReplayJobs: Int = 8
): List<String> = ownerActivationRecoveryJobIds(candidates, ownerMatched, maximumTerminalReplayJobs)

internal fun ownerActivationRecoveryJobIds(
    candidates: ChatAcceptedAttachmentStartupRecoveryCandidates,
    ownerMatched: List<ChatAcceptedAttachmentRecoveryManifest>,
    maximumTerminalReplayJobs: Int = 8
): List<String> {
    require(maximumTerminalReplayJobs >= 0)
    val matchedJobIds = ownerMatched.map { it.jobId }.toSet()
    // Active matches are all kept, while terminal matches are capped in candidate order. For
    // example, 3 active plus 10 terminal give 11 ids at the default 8. Active ids come first, and
    // distinct drops repeats.
    return buildList {
        candidates.active
            .filter { it.jobId in matchedJobIds }
            .forEach { add(it.jobId) }
        candidates.terminal
            .filter { it.jobId in matchedJobIds }
            .asSequence()
            .take(maximumTerminalReplayJobs)
            .forEach { add(it.jobId) }
    }.distinct()
}
