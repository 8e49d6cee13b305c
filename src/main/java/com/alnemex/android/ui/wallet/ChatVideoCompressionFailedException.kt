/*
 * Base IllegalStateException for video compression failures, with a fixed message and an optional
 * cause; it is open so subtypes can extend it.
 */
package com.alnemex.android.ui.wallet

internal open class ChatVideoCompressionFailedException(
  cause: Throwable? = null,
) : IllegalStateException("video_transcode_failed", cause)
