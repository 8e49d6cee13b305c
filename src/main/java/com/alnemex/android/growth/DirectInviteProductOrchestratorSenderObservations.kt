/*
 * Inspects each sender identity's slug concurrently, limited by a semaphore, and collects a map
 * from record ID to remote observation.
 */
package com.alnemex.android.growth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private suspend fun CoroutineScope.senderObservations(
    identities: List<DirectInviteSenderRemoteIdentity>,
    limiter: Semaphore,
    orchestrator: DirectInviteProductOrchestrator
): Map<String, DirectInviteSenderRemoteObservation> {
    val deferred =
        identities.map { identity ->
            async {
                // The permit covers both the inspect call and the mapping, so no more inspections
                // run at once than the semaphore allows.
                limiter.withPermit {
                    identity.recordId to
                        orchestrator.senderRemoteObservation(
                            orchestrator.client.inspectExact(identity.slug)
                        )
                }
            }
        }

    // awaitAll throws if any inspection fails; a duplicate record ID keeps the later entry.
    return deferred.awaitAll().toMap()
}
