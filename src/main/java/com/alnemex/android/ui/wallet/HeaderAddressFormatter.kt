package com.alnemex.android.ui.wallet

/**
 * Headers get the compactAddress form of an address instead of the full string.
 */
internal val headerAddressFormatter: (String) -> String = { address -> compactAddress(address) }

/** Drops the kaspa: prefix and shortens a long address to its first 8 and last 6 characters. */
internal fun compactAddress(address: String): String {
    val clean = address.removePrefix("kaspa:")
    return if (clean.length <= 18) clean else clean.take(8) + "..." + clean.takeLast(6)
}
