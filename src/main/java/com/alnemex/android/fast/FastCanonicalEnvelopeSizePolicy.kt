/*
 * Caps an envelope at 64 KiB (65,536 bytes), counting the UTF-8 bytes of its canonical JSON rather
 * than characters. The check returns the same envelope, so it can be used inline in a call chain.
 */
package com.alnemex.android.fast

internal object FastCanonicalEnvelopeSizePolicy {
    const val MaximumCanonicalEnvelopeBytes: Int = 64 * 1024

    fun sizeBytes(envelope: FastMessageEnvelope): Int =
        envelope.toCanonicalJson().toByteArray(Charsets.UTF_8).size

    fun requireWithinLimit(envelope: FastMessageEnvelope): FastMessageEnvelope {
        val actualBytes = sizeBytes(envelope)
        // A size of exactly 65,536 bytes passes. A size of 65,537 throws with both numbers
        // attached.
        if (actualBytes > MaximumCanonicalEnvelopeBytes) {
            throw FastPushPayloadTooLargeException(
                actualBytes = actualBytes,
                maximumBytes = MaximumCanonicalEnvelopeBytes
            )
        }
        return envelope
    }
}
