/*
 * Wraps the discard of a handoff's prepared intent as a suspend function of a coroutine scope.
 */
package com.alnemex.android.fast

import kotlinx.coroutines.CoroutineScope

internal class FastLocalFinalizationCoordinatorDiscardPreparedIntent2(
    private val handoff: FastLocalFinalizationHandoff,
    private val coordinator: FastLocalFinalizationCoordinator,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope argument is unused; the Boolean is whatever withHandoffOperation returns after
     * running discardPreparedIntent for this handoff's authority and fast message id.
     */
    override suspend operator fun invoke(
        scope: CoroutineScope,
    ): Boolean = FastLocalFinalizationRuntime.withHandoffOperation(
        authority = handoff.authority,
        fastMessageId = handoff.fastMessageId,
        block = { discardPreparedIntent(handoff, coordinator) },
    )
}
