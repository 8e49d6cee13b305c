package com.alnemex.android.ui.wallet

import java.util.Locale

/**
 * Drops blank and "group:" entries, dedupes ignoring case keeping the first spelling, returns at
 * most two.
 */
internal fun normalizedNoPushDirectPeers(peerAddresses: List<String>): List<String> =
    peerAddresses
        .asSequence()
        .map { peerAddress -> peerAddress.trim() }
        .filter { peerAddress ->
            peerAddress.isNotEmpty() && !peerAddress.startsWith("group:", ignoreCase = true)
        }
        .distinctBy { peerAddress -> peerAddress.lowercase(Locale.US) }
        .take(2)
        .toList()
