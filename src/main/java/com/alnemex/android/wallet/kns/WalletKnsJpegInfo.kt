/*
 * Pixel width and height read from a JPEG frame header.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsJpegInfo(val width: Int, val height: Int)
