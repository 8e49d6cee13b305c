/*
 * Holds a fixed reference payload and hands it to the suspending callback when invoked.
 */
package com.alnemex.android.fast

internal class FastReferencePayloadReadyLambda(
    private val onReferencePayloadReady: suspend (String) -> Unit,
    private val referencePayload: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        onReferencePayloadReady(referencePayload)
    }
}
