/*
 * Pairs a message envelope with a flag for transient avatar control.
 */
package com.alnemex.android.fast

internal data class PreparedFastTextSend(
    val envelope: FastMessageEnvelope,
    val transientAvatarControl: Boolean,
)
