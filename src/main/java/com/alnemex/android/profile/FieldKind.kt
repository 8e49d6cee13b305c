package com.alnemex.android.profile

/** How a KNS profile field's value is shown and opened. */
enum class FieldKind {
    Text,
    Url,
    Email,
}
