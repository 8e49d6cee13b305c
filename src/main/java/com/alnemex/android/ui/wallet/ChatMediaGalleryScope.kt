package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

enum class ChatMediaGalleryScope {
    CurrentChat,
    AllChats,
    DeviceArchive;

    /**
     * Computed on every read, so the alnemexText lookup runs again each time.
     */
    val label: String
        get() = when (this) {
            CurrentChat -> "Dieser Chat".alnemexText()
            AllChats -> "Alle Chats".alnemexText()
            DeviceArchive -> "Geraetearchiv".alnemexText()
        }
}
