/*
 * Waits up to one second for the channel to terminate, capturing any thrown exception in a Result
 * instead of propagating it.
 */
package com.alnemex.android.wallet

import io.grpc.ManagedChannel
import java.util.concurrent.TimeUnit

private suspend fun ManagedChannel.awaitTerminationQuietly() = runCatching {
    awaitTermination(1, TimeUnit.SECONDS)
}
