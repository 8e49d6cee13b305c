/*
 * Groups a nullable path, a resolving flag and a nullable error, and data class equality compares
 * all three.
 */
package com.alnemex.android.ui.wallet

data class ReplyAttachmentStateSignature(
    val localPath: String?,
    val isResolving: Boolean,
    val error: String?
)
