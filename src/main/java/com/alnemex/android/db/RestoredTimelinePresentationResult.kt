/*
 * Counts the rows, avatar rows, compact media bindings and terminal debt rows from a restored
 * timeline presentation.
 */
package com.alnemex.android.db

data class RestoredTimelinePresentationResult(
    val directRows: Int,
    val groupRows: Int,
    val fastRows: Int,
    val outboxRows: Int,
    val groupAvatarRows: Int,
    val compactMediaBindings: Int,
    val terminalMediaDebtRows: Int,
    val terminalGroupAvatarDebtRows: Int,
) {
    /**
     * Sums only the four row kinds, so 1, 2, 3 and 4 give 10.
     */
    val projectedRows: Int get() = directRows + groupRows + fastRows + outboxRows
}
