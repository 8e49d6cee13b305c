/*
 * Holds one pinned-post value and, when invoked from a coroutine, asks the controller to remove
 * it.
 */
package com.alnemex.android.pulse

import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName", "PropertyName")
internal class RemovePinnedPostAction(
    private val controller: PulseV2ManageCurationController,
    private val value: String,
) {
    suspend fun invoke(scope: CoroutineScope) {
        controller.removePinnedPost(value)
    }
}
