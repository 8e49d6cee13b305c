package com.alnemex.android.ui.wallet

// Ignores the bytes and always yields no thumbnail.
private object ThumbnailBytesDiscardOne : (ByteArray) -> Nothing? {
    /**
     * Nothing? admits only null, so this fits any nullable thumbnail result type.
     */
    override fun invoke(p1: ByteArray): Nothing? = null

}
