/*
 * Holds one reported-post value and, when invoked from a coroutine, asks the controller to remove
 * it.
 */
package com.alnemex.android.pulse

import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName", "PropertyName")
internal class RemoveReportedPostAction(
    private val controller: PulseV2ManageCurationController,
    private val value: String,
) {
    public suspend fun invoke(scope: CoroutineScope) {
        controller.removeReportedPost(value)
    }
}
