/*
 * Pairs a binding with its optional asset as one full-content change.
 */
package com.alnemex.android.db

data class TimelineFullContentMutation(
  val asset: TimelineFullContentAssetEntity?,
  val binding: TimelineFullContentBindingEntity,
)
