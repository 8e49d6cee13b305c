/*
 * Lists ten private-send failure codes, each paired with its own snake_case string, so that string
 * can stand for a code apart from the constant's name or ordinal.
 */
package com.alnemex.android.wallet.send

enum class WalletPrivateSendFailureCode(val persistedValue: String) {
  InvalidRequest("invalid_request"),
  RefreshRequired("refresh_required"),
  InsufficientFunds("insufficient_funds"),
  ChangeUnavailable("change_unavailable"),
  FeeUnavailable("fee_unavailable"),
  StorageMassExceeded("storage_mass_exceeded"),
  MergeRequired("merge_required"),
  ApprovalMismatch("approval_mismatch"),
  ReplanRequired("replan_required"),
  SourceUnavailable("source_unavailable"),
}
