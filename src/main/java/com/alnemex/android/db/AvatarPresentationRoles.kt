package com.alnemex.android.db

/** Binding roles of the compact timeline images. */
object AvatarPresentationRoles {
    const val TimelineCompact = "quote_thumbnail"
    const val TimelineMediaCompact = "media"
}
