/*
 * Holds a single string constant for a timeline full-content role.
 */
package com.alnemex.android.db

object AlneMexTimelineFullContentRole {
    const val InlineAttachment = "inline_attachment"
}
