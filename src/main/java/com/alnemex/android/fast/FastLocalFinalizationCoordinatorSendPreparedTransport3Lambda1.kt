/*
 * Wraps a stored suspend operation so each call runs it and returns its send result.
 */
package com.alnemex.android.fast

private class FastLocalFinalizationCoordinatorSendPreparedTransport3Lambda1(
    private val performHandoffOperation: suspend () -> FastSendResult,
) : suspend () -> FastSendResult {
    override suspend fun invoke(): FastSendResult = performHandoffOperation()
}
