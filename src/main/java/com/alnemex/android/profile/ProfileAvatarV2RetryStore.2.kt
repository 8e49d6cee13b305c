package com.alnemex.android.profile

/**
 * Higher counter wins. At equal counters a None kind sorts above any other kind, and otherwise
 * revision ids break the tie.
 */
private fun compareRevisionTuple(
    firstCounter: Long,
    firstId: String,
    firstKind: ProfileAvatarKindV2,
    secondCounter: Long,
    secondId: String,
    secondKind: ProfileAvatarKindV2,
): Int = when {
    firstCounter != secondCounter -> firstCounter.compareTo(secondCounter)
    firstKind == ProfileAvatarKindV2.None && secondKind != ProfileAvatarKindV2.None -> 1
    secondKind == ProfileAvatarKindV2.None && firstKind != ProfileAvatarKindV2.None -> -1
    else -> firstId.compareTo(secondId)
}
