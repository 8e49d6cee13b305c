/*
 * Copies the body on entry and again on each read, so no caller can change the stored bytes.
 */
package com.alnemex.android.protocol

sealed class PreparedDirectInviteRequest<T : Any> protected constructor(
    val request: T,
    bodyBytes: ByteArray
) {
    private val frozenBody = bodyBytes.copyOf()

    fun exactBodyBytes(): ByteArray = frozenBody.copyOf()
}
