package com.alnemex.android.chat

/**
 * Categories used to sort a failed relay download.
 */
internal enum class RelayDownloadFailureKind {
    TransientRoute,
    MissingObject,
    Authentication,
    Integrity,
    Other,
}
