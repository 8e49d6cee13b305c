package com.alnemex.android.wallet.kns

/** The eight bytes that open every PNG file. */
internal val AndroidPngSignature: ByteArray =
    byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
