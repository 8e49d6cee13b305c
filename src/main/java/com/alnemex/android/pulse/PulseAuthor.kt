/*
 * Author of a Pulse post; parsing fills displayName from address when the name is blank.
 */
package com.alnemex.android.pulse

data class PulseAuthor(
  val address: String,
  val displayName: String,
)
