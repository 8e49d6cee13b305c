/*
 * Two display modes for the voice mini player: Expanded or Compact.
 */
package com.alnemex.android.ui.wallet

internal enum class VoiceMiniPlayerMode {
    Expanded,
    Compact,
}
