package com.alnemex.android.ui.wallet

/** A display name the user gives a new contact; it may not be blank. */
@JvmInline
internal value class DisplayName(val value: String) {
    init {
        require(value.isNotBlank()) { "display_name_required" }
    }
}
