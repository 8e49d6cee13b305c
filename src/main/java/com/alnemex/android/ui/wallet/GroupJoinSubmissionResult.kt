/*
 * Two possible join outcomes: a request was sent, or a group was opened by id.
 */
package com.alnemex.android.ui.wallet

sealed interface GroupJoinSubmissionResult {
    data object RequestSent : GroupJoinSubmissionResult

    data class Opened(val groupId: String) : GroupJoinSubmissionResult
}
