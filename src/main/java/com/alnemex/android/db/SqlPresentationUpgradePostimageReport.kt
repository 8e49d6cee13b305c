/*
 * Holds the counts from one presentation upgrade pass. Only alreadyReady must be given, and every
 * counter defaults to zero. remainingProjectionRows defaults to null, so leaving it unset differs
 * from reporting zero.
 */
package com.alnemex.android.db

data class SqlPresentationUpgradePostimageReport(
	val alreadyReady: Boolean,
	val projectedRows: Int = 0,
	val fullContentRowsProcessed: Int = 0,
	val fullContentReadyRows: Int = 0,
	val fullContentTerminalDebtRows: Int = 0,
	val legacySnapshotAssets: Int = 0,
	val materializedFileAssets: Int = 0,
	val avatarRowsApplied: Int = 0,
	val avatarTerminalDebtRows: Int = 0,
	val profileRowsInspected: Int = 0,
	val profileRowsApplied: Int = 0,
	val profileTerminalDebtRows: Int = 0,
	val remainingProjectionRows: Int? = null,
	val deferredPostFirstFrameMaintenance: Boolean = false
)
