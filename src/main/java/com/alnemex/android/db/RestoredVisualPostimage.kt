package com.alnemex.android.db

/**
 * Private to this file, so no other file can refer to these states.
 */
private enum class RestoredVisualPostimage {
    Bound,
    TerminalDebt,
    NotRequired,
}
