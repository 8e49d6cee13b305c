/*
 * Holds the switches a user picks for what a backup includes.
 */
package com.alnemex.android.backup

data class AlneMexBackupOptions(
    val includeThumbnails: Boolean = true,
    val includeOriginalMedia: Boolean = true,
    val includeWalletSecrets: Boolean = true,
)
