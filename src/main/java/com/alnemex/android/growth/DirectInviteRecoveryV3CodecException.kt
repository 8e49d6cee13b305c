/*
 * Signals a codec rejection, carrying a failure code alongside its message.
 */
package com.alnemex.android.growth

class DirectInviteRecoveryV3CodecException(
    val failure: DirectInviteRecoveryV3CodecFailure,
    message: String,
) : IllegalArgumentException(message)
