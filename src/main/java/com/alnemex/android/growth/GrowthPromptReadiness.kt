/*
 * Two-state marker for whether a growth prompt's value has been presented.
 */
package com.alnemex.android.growth

enum class GrowthPromptReadiness {
    WaitingForValue,
    ValuePresented,
}
