/*
 * Describes a post or reply to submit. It derives trimmed text, reply id and link, and attachments
 * ordered by sortIndex with ties broken by normalizedId.
 */
package com.alnemex.android.pulse

import kotlin.comparisons.compareBy

data class PulseV2PostMutation(
  val contentText: String,
  val replyToPostId: String? = null,
  val attachments: List<PulseV2Attachment> = emptyList(),
  val primaryLinkUrl: String? = null,
  val linkPreview: PulseV2LinkPreview? = null,
) {
  val normalizedContentText: String = contentText.trim()
  val safeReplyToPostId: String? = replyToPostId.trimOrNull()
  val orderedAttachments: List<PulseV2Attachment> =
    attachments.sortedWith(compareBy<PulseV2Attachment> { it.sortIndex }.thenBy { it.normalizedId })
  val safePrimaryLinkUrl: String? = primaryLinkUrl.trimOrNull()
  /**
   * Text that is only whitespace fails this check, as does text longer than 4000 characters after
   * trimming.
   */
  val canSubmit: Boolean =
    normalizedContentText.isNotEmpty() && normalizedContentText.length <= 4000
}
