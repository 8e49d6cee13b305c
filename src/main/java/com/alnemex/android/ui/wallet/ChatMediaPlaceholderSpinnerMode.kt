/*
 * Names the three spinner states a media placeholder can show.
 */
package com.alnemex.android.ui.wallet

internal enum class ChatMediaPlaceholderSpinnerMode {
    None,
    Indeterminate,
    Determinate
}
