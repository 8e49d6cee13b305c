package com.alnemex.android.ui.wallet

/** How long the incremental chat sync waits on the peer a message is being sent to. */
internal const val SENDING_INCREMENTAL_CHAT_SYNC_PEER_TIMEOUT_MS = 8_000L
