/*
 * Outcomes of materializing an inbound direct message: either a stored message, or one of three
 * objects that carry no data.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity

internal sealed interface FastInboundDirectMaterializationResult {
    /**
     * The only outcome that carries data: the persisted entity and the read authority tied to it.
     */
    data class Stored(
        val message: FastMessageEntity,
        val authority: FastObservedReadAuthority,
    ) : FastInboundDirectMaterializationResult

    data object AuthorityRejected : FastInboundDirectMaterializationResult

    data object DeletedPeerRequest : FastInboundDirectMaterializationResult

    data object UnknownPeerRequest : FastInboundDirectMaterializationResult
}
