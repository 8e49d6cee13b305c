/*
 * Holds the newest visible inbound normal and fast message times; null means none qualified.
 */
package com.alnemex.android.push

data class AlneMexPeerActivityMessageEvidence(
    val latestNormalMessageAtMillis: Long?,
    val latestFastMessageAtMillis: Long?,
)
