/*
 * Private suspend extension that passes the handoff straight to completeTransportFailure, with no
 * checks of its own.
 */
package com.alnemex.android.fast

private suspend fun FastLocalFinalizationCoordinator.completeClaimedTransportFailure(handoff: FastLocalFinalizationHandoff) {
	completeTransportFailure(handoff)
}
