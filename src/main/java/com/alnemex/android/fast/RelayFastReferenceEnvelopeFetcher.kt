/*
 * Fetches an envelope reference's bytes through a relay media client.
 */
package com.alnemex.android.fast

import com.alnemex.android.chat.AlneMexRelayMediaClient

internal class RelayFastReferenceEnvelopeFetcher(
    private val mediaClientFactory: () -> AlneMexRelayMediaClient = { AlneMexRelayMediaClient() },
) : FastReferenceEnvelopeFetcher {
    // Each fetch builds a new client from the factory.
    override suspend fun fetchEnvelope(envelopeRef: String): ByteArray =
        mediaClientFactory().downloadFastEnvelopeReference(envelopeRef)
}
