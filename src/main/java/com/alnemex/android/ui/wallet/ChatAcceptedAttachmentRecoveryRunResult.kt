/*
 * Lists the outcomes of one accepted-attachment recovery run: five fixed states, plus retryable
 * and final failures that each carry a failure class string.
 */
package com.alnemex.android.ui.wallet

internal sealed interface ChatAcceptedAttachmentRecoveryRunResult {
  data object Completed : ChatAcceptedAttachmentRecoveryRunResult
  data object Cancelled : ChatAcceptedAttachmentRecoveryRunResult
  data object Missing : ChatAcceptedAttachmentRecoveryRunResult
  data object WrongOwner : ChatAcceptedAttachmentRecoveryRunResult
  data object LockBusy : ChatAcceptedAttachmentRecoveryRunResult
  data class Retryable(val failureClass: String) : ChatAcceptedAttachmentRecoveryRunResult
  data class Failed(val failureClass: String) : ChatAcceptedAttachmentRecoveryRunResult
}
