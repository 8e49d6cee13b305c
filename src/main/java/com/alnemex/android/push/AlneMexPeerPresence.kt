/*
 * Holds a snapshot of a peer's presence: when it was last active, optional deadlines for typing,
 * voice recording and message beaming, and when each of those events arrived.
 */
package com.alnemex.android.push

data class AlneMexPeerPresence(
    val senderAddress: String,
    val lastActiveAtMillis: Long,
    val typingUntilMillis: Long? = null,
    val voiceRecordingUntilMillis: Long? = null,
    val messageBeamingUntilMillis: Long? = null,
    val typingEventAtMillis: Long = 0,
    val voiceRecordingEventAtMillis: Long = 0,
    val messageBeamingEventAtMillis: Long = 0,
) {
    /**
     * A state is active only while its deadline is strictly after now; a null deadline means
     * inactive, and deadline 5000 at now 5000 gives false.
     */
    fun isTyping(nowMillis: Long): Boolean = typingUntilMillis?.let { it > nowMillis } ?: false
    fun isRecordingVoice(nowMillis: Long): Boolean =
        voiceRecordingUntilMillis?.let { it > nowMillis } ?: false
    fun isMessageBeaming(nowMillis: Long): Boolean =
        messageBeamingUntilMillis?.let { it > nowMillis } ?: false
}
