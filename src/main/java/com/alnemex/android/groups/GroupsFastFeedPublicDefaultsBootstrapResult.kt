/*
 * Holds a bootstrap outcome, defaulting to zero groups, no skip reason and not completed.
 */
package com.alnemex.android.groups

data class GroupsFastFeedPublicDefaultsBootstrapResult(
  val bootstrappedGroups: Int = 0,
  val skippedReason: String? = null,
  val completedSuccessfully: Boolean = false
)
