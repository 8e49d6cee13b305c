/*
 * Resolves a pending invite's preview by inspecting its opaque slug through the direct-invite
 * client on the IO dispatcher, then mapping the result; with no client it stays unresolved.
 */
package com.alnemex.android.growth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DirectInviteGrowthPendingInvitePreviewResolver : GrowthPendingInvitePreviewResolver {
    override suspend fun resolve(pending: GrowthPendingInvite): GrowthPendingPreviewResolution {
        val client =
            GrowthAppGateBridge.directInviteClient()
                ?: return GrowthPendingPreviewResolution.unresolved
        return withContext(Dispatchers.IO) {
            // Any exception from inspect becomes a Transport client failure, which the mapper
            // treats as transient.
            val result =
                runCatching { client.inspect(pending.opaqueSlug) }
                    .getOrElse {
                        DirectInviteClientResult.ClientFailure(
                            DirectInviteClientResult.Reason.Transport,
                        )
                    }
            DirectInviteGrowthPendingPreviewResultMapper.map(result)
        }
    }
}
