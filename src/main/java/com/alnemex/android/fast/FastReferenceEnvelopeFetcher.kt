/*
 * Loads the raw envelope bytes that an envelope reference points to.
 */
package com.alnemex.android.fast

interface FastReferenceEnvelopeFetcher {
    suspend fun fetchEnvelope(envelopeRef: String): ByteArray
}
