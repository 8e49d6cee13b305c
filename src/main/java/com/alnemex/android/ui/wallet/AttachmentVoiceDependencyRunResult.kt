/*
 * A closed set of five singleton results, so a when over them can be exhaustive without an else
 * branch.
 */
package com.alnemex.android.ui.wallet

/**
 * Outcomes of a voice dependency run.
 */
internal sealed interface AttachmentVoiceDependencyRunResult {
    data object Completed : AttachmentVoiceDependencyRunResult
    data object Missing : AttachmentVoiceDependencyRunResult
    data object Waiting : AttachmentVoiceDependencyRunResult
    data object Failed : AttachmentVoiceDependencyRunResult
    data object WrongOwner : AttachmentVoiceDependencyRunResult
}
