package com.alnemex.android.ui.wallet

// Ignores the bytes and always yields no thumbnail.
private object ThumbnailBytesDiscardTwo : (ByteArray) -> Nothing? {
    /**
     * The bytes argument is never read; null is the only possible value.
     */
    override fun invoke(p1: ByteArray): Nothing? = null

}
