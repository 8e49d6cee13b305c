/*
 * Holds one feed change: a post id, what to do with it, and an optional post.
 */
package com.alnemex.android.pulse

import java.util.Locale

data class PulseV2FeedChange(
    val postId: String,
    val operation: PulseV2FeedChangeOperation,
    val post: PulseV2Post? = null
) {
    /**
     * Lowercases both parts with Locale.US, so Upsert on "AbC" gives "upsert:abc".
     */
    val stableId: String = "${operation.name.lowercase(Locale.US)}:${postId.lowercase(Locale.US)}"
}
