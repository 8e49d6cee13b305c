package com.alnemex.android.ui.wallet

/**
 * Same mapping as ChatScreenDaySeparator; both call formatDaySeparator.
 */
private val TimelineDaySeparator = { timestampMs: Long -> formatDaySeparator(timestampMs) }
