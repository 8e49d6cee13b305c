/*
 * Per-contact vibration choice of default, off or on, each with a display label.
 */
package com.alnemex.android.chat

enum class ContactVibrationOverride(val label: String) {
    Default("Standard"),
    Off("Aus"),
    On("An"),
}
