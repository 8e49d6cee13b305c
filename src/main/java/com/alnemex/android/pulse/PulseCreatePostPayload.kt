/*
 * Fields of a new post or reply; the client sends null optionals as JSON null.
 */
package com.alnemex.android.pulse

data class PulseCreatePostPayload(
  val authorAddress: String,
  val authorDisplayName: String,
  val contentText: String,
  val createdAt: String,
  val clientGeneratedId: String,
  val network: String,
  val signature: String,
  val replyToPostId: String? = null,
  val primaryLinkUrl: String? = null,
)
