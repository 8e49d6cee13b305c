package com.alnemex.android.backup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlneMexAutoBackupChangeStateStoreTest {
    @Test
    fun changesDuringABackupStayPendingAndOnlyTheFirstChangeSchedules() {
        val store = AlneMexAutoBackupChangeStateStore(RuntimeEnvironment.getApplication())
        // Existing data counts as not backed up the first time tracking starts.
        assertTrue(store.initializeTracking().becamePending)
        assertFalse(store.initializeTracking().becamePending)
        assertFalse(store.markRelevantDataChanged().becamePending)

        val captured = store.load().revision
        val duringExport = store.markRelevantDataChangedDurably()
        assertFalse(duringExport.becamePending)
        assertTrue(store.markBackedUpThrough(captured).hasPendingChanges)

        // A receipt naming a revision never recorded is clamped, not trusted.
        val done = store.markBackedUpThrough(captured + 100L)
        assertEquals(duringExport.state.revision, done.backedUpRevision)
        assertFalse(done.hasPendingChanges)
        assertTrue(store.markRelevantDataChanged().becamePending)
    }
}
