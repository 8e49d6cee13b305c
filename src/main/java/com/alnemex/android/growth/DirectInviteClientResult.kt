/*
 * Sums up a direct-invite client call as one of five outcomes: a read success with a value, a
 * mutation success with a value, a service error, a client failure with a reason, or a closed
 * gate.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteApiError

sealed interface DirectInviteClientResult<out T> {
    data class ReadSuccess<T>(val value: T) : DirectInviteClientResult<T>

    data class MutationSuccess<T>(
        val value: T,
        val disposition: Disposition,
    ) : DirectInviteClientResult<T> {
        enum class Disposition { Continue, RecoveryRequired }
    }

    /**
     * Failures use Nothing as T, so a single failure instance fits any result type.
     */
    data class ServiceFailure(val error: DirectInviteApiError) : DirectInviteClientResult<Nothing>

    data class ClientFailure(val reason: Reason) : DirectInviteClientResult<Nothing>

    data object GateOff : DirectInviteClientResult<Nothing>

    enum class Reason {
        InvalidInput,
        Transport,
        MutationTransportAmbiguous,
        ProtocolViolation,
    }
}
