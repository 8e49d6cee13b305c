/*
 * Bundles MIME type, width and height; private, so visible only inside this file.
 */
package com.alnemex.android.db

private data class CompactImageDescriptor(
    val mimeType: String,
    val width: Int,
    val height: Int,
)
