/*
 * Holds process-wide callback slots that tests can fill to observe or replace steps by name. Each
 * slot is null until it is assigned. reset sets all nine slots back to null, so hooks left by one
 * test do not carry over into the next.
 */
package com.alnemex.android.chat

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import com.alnemex.android.data.StoredWallet

internal object AlneMexOutboxBackgroundDrainWorkerTestHooks {
    @Volatile
    var beforeReplaceFenceRead: (suspend (String) -> Unit)? = null

    @Volatile
    var loadStoredWallet: (() -> StoredWallet?)? = null

    @Volatile
    var beforeFastFinalizationScan: (suspend (String) -> Unit)? = null

    @Volatile
    var afterFastFinalizationScanRegistration: ((String, Boolean) -> Unit)? = null

    @Volatile
    var afterFastFinalizationScan: (suspend (String, Boolean) -> Unit)? = null

    @Volatile
    var beforePostScanTerminalResult: (suspend (String) -> Unit)? = null

    @Volatile
    var afterDelayedEnqueueDecision: ((String, ExistingWorkPolicy) -> Unit)? = null

    @Volatile
    var afterDelayedEnqueueResolution: ((String, Boolean) -> Unit)? = null

    @Volatile
    var enqueueUniqueWork: ((Context, String, ExistingWorkPolicy, OneTimeWorkRequest) -> Operation)? = null

    fun reset() {
        beforeReplaceFenceRead = null
        loadStoredWallet = null
        beforeFastFinalizationScan = null
        afterFastFinalizationScanRegistration = null
        afterFastFinalizationScan = null
        beforePostScanTerminalResult = null
        afterDelayedEnqueueDecision = null
        afterDelayedEnqueueResolution = null
        enqueueUniqueWork = null
    }
}
