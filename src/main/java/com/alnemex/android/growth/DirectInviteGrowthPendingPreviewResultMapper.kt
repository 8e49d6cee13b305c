/*
 * Turns a direct-invite inspect result into a pending-preview resolution. A read success is ready,
 * failures split into transient or terminal ones, and a gate that is off leaves the invite
 * unresolved. Neither when has an else branch, so each result kind and client reason must be
 * handled here.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteErrorCode
import com.alnemex.android.protocol.DirectInviteInspectResponseV1

object DirectInviteGrowthPendingPreviewResultMapper {
    fun map(
        result: DirectInviteClientResult<DirectInviteInspectResponseV1>,
    ): GrowthPendingPreviewResolution {
        return when (result) {
            is DirectInviteClientResult.ReadSuccess -> GrowthPendingPreviewResolution.ready
            is DirectInviteClientResult.ServiceFailure ->
                when (result.error.code) {
                    // Expired, revoked and already-claimed invites get their own terminal errors,
                    // with AlreadyClaimed reported as Consumed.
                    DirectInviteErrorCode.Expired ->
                        terminal(GrowthPendingPreviewError.Expired)

                    DirectInviteErrorCode.Revoked ->
                        terminal(GrowthPendingPreviewError.Revoked)

                    DirectInviteErrorCode.AlreadyClaimed ->
                        terminal(GrowthPendingPreviewError.Consumed)

                    else ->
                        if (result.error.code.retryable) {
                            GrowthPendingPreviewResolution.transientFailure
                        } else {
                            terminal(GrowthPendingPreviewError.Unknown)
                        }
                }

            is DirectInviteClientResult.ClientFailure ->
                when (result.reason) {
                    // Transport problems, including ambiguous mutation transport, are retried; bad
                    // input or a protocol violation is terminal.
                    DirectInviteClientResult.Reason.Transport,
                    DirectInviteClientResult.Reason.MutationTransportAmbiguous ->
                        GrowthPendingPreviewResolution.transientFailure

                    DirectInviteClientResult.Reason.InvalidInput,
                    DirectInviteClientResult.Reason.ProtocolViolation ->
                        terminal(GrowthPendingPreviewError.Unknown)
                }

            // A gate that is off gives unresolved, as a missing client does in the resolver; a
            // mutation success maps to terminal Unknown.
            DirectInviteClientResult.GateOff ->
                GrowthPendingPreviewResolution.unresolved

            is DirectInviteClientResult.MutationSuccess ->
                terminal(GrowthPendingPreviewError.Unknown)
        }
    }

    private fun terminal(error: GrowthPendingPreviewError): GrowthPendingPreviewResolution {
        return GrowthPendingPreviewResolution.terminal(error)
    }
}
