package com.alnemex.android.ui.wallet

/**
 * Headers get the compactAddress form of an address instead of the full string.
 */
private val headerAddressFormatter: (String) -> String = { address -> compactAddress(address) }
