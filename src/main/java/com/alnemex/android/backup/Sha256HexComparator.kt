/*
 * Orders assets by their SHA-256 hex strings using natural string order.
 */
package com.alnemex.android.backup

internal class Sha256HexComparator : Comparator<AlneMexProfilePresentationBackupAsset> {
    override fun compare(
        left: AlneMexProfilePresentationBackupAsset,
        right: AlneMexProfilePresentationBackupAsset
    ): Int = compareValues(left.sha256Hex, right.sha256Hex)
}
