package com.alnemex.android.push

/**
 * Stage reported by each AlneMexPushSyncEvent published for a push.
 */
enum class AlneMexPushSyncPhase {
    Received,
    Synced,
    Failed,
}
