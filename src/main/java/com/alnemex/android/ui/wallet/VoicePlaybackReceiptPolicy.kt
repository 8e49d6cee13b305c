package com.alnemex.android.ui.wallet

/**
 * A listened receipt is due only once at least half of a known, positive
 * voice duration has elapsed.
 */
object VoicePlaybackReceiptPolicy {
    /**
     * Long math keeps position*2 from overflowing Int, and 5000 of 10000 ms qualifies.
     */
    fun shouldSendListenedReceipt(
        positionMillis: Int,
        durationMillis: Int,
    ): Boolean = positionMillis > 0 &&
        durationMillis > 0 &&
        positionMillis.toLong() * 2L >= durationMillis.toLong()
}
