/*
 * Holds the three presence toggles, each defaulting to true.
 */
package com.alnemex.android.push

data class AlneMexPresenceSettings(
    val sendActivityStatus: Boolean = true,
    val sendTypingStatus: Boolean = true,
    val showTypingStatus: Boolean = true,
)
