/*
 * Lists per-contact compatibility choices, each with a display label.
 */
package com.alnemex.android.chat

enum class ContactCompatibilityOverride(val label: String) {
    Auto(label = "Automatisch"),
    AlneMex(label = "AlneMex"),
    Kasia(label = "Kasia")
}
