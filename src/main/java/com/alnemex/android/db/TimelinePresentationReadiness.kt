package com.alnemex.android.db

/** Display status of a timeline presentation. */
enum class TimelinePresentationReadiness {
    Pending,
    Ready,
    Failed,
}
