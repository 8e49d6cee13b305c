/*
 * Holds row counts from one upgrade pass and whether rows remain pending.
 */
package com.alnemex.android.profile

data class ProfilePresentationUpgradeReport(
    val inspectedRows: Int,
    val appliedRows: Int,
    val terminalDebtRows: Int,
    val hasPendingRows: Boolean = false,
)
