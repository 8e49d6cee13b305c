/*
 * Lists the categories a failed relay download is sorted into.
 */
package com.alnemex.android.chat

enum class RelayDownloadFailureKind {
    TransientRoute,
    MissingObject,
    Authentication,
    Integrity,
    Other,
}
