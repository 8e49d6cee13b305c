/*
 * One feed page; pass nextCursor back as cursor to fetch the next page.
 */
package com.alnemex.android.pulse

data class PulseFeedPage(
  val items: List<PulsePost>,
  val nextCursor: String?,
  val serverTime: String?,
  val feedRevision: String?,
)
