/*
 * Three-way result of a direct-invite HTTP call: a raw success body, a service API error, or a
 * client-side failure reason.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteApiError

internal sealed interface HttpOutcome {
    data class Success(val body: ByteArray) : HttpOutcome
    data class ServiceFailure(val error: DirectInviteApiError) : HttpOutcome
    data class ClientFailure(val reason: DirectInviteClientResult.Reason) : HttpOutcome
}
