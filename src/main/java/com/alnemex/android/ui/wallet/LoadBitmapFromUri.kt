/*
 * Decodes a bitmap from a content URI and returns null for a null URI or for any failure while
 * opening or decoding the stream.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal fun loadBitmapFromUri(uri: Uri?, context: Context): Bitmap? =
    runCatching { uri?.let { context.contentResolver.openInputStream(it) }?.use { input -> BitmapFactory.decodeStream(input) } }.getOrNull()
