/*
 * Three outcomes for a restored visual: bound, terminal debt, or not required.
 */
package com.alnemex.android.db

internal enum class RestoredVisualPostimage {
    Bound,
    TerminalDebt,
    NotRequired,
}
