/*
 * Applies a prepared write through applyInTransaction and returns its result unchanged.
 */
package com.alnemex.android.wallet.inactivity

internal suspend fun RoomInactivityLifecycleStore.applyWrite(
    write: RoomInactivityLifecycleStore.PreparedWrite,
): InactivityLifecycleWriteResult = applyInTransaction(write)
