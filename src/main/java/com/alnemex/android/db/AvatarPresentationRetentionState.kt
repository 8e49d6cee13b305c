package com.alnemex.android.db

/** Retention states of a presentation asset row; only Visible rows are read for presentation. */
object AvatarPresentationRetentionState {
    const val Visible = "visible"
}
