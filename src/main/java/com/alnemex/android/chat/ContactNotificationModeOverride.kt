/*
 * Lists per-contact notification choices, each with a German display label.
 */
package com.alnemex.android.chat

enum class ContactNotificationModeOverride(val label: String) {
    Default(label = "Standard"),
    Off(label = "Aus"),
    NoSound(label = "Ohne Klingelton"),
    Sound(label = "Mit Klingelton")
}
