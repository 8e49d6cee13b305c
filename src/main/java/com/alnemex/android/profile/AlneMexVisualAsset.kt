/*
 * Immutable description of a stored visual asset file, tied to a wallet scope and presented owner.
 */
package com.alnemex.android.profile

import java.io.File

data class AlneMexVisualAsset(
    val walletScope: String,
    val presentedOwner: String,
    val assetId: String,
    val sha256Hex: String,
    val file: File,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int
)
