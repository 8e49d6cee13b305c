/*
 * Holds a decoded HTTP result: a value, a service-reported error or a client failure reason;
 * failures are typed Nothing, so they fit any T.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteApiError

internal sealed interface DecodedHttpOutcome<out T> {
    data class Success<T>(val value: T) : DecodedHttpOutcome<T>

    data class ServiceFailure(val error: DirectInviteApiError) : DecodedHttpOutcome<Nothing>

    data class ClientFailure(val reason: DirectInviteClientResult.Reason) : DecodedHttpOutcome<Nothing>
}
