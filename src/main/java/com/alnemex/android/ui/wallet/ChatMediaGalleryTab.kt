package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

enum class ChatMediaGalleryTab {
    Media,
    Links,
    Files;

    /**
     * Computed on every read, so the alnemexText lookup runs again each time.
     */
    val label: String
        get() = when (this) {
            Media -> "Medien".alnemexText()
            Links -> "Links".alnemexText()
            Files -> "Dateien".alnemexText()
        }
}
