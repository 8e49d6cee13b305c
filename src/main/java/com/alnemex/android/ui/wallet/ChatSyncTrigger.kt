/*
 * Declares the nine ChatSyncTrigger constants, which carry no data beyond name and ordinal.
 */
package com.alnemex.android.ui.wallet

enum class ChatSyncTrigger {
    Startup,
    Manual,
    PushReceived,
    PushSynced,
    PushFailed,
    Resume,
    ForegroundFallback,
    PeerOpened,
    RequestsOpened,
}
