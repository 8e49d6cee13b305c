/*
 * Sends one request and returns a closeable response; failures surface as IOException.
 */
package com.alnemex.android.growth

import java.io.IOException

fun interface DirectInviteRecoveryV3RawHttpTransport {
    @Throws(IOException::class)
    fun execute(request: DirectInviteRecoveryV3RawHttpRequest): DirectInviteRecoveryV3RawHttpResponse
}
