/*
 * Sends one invite request and may throw IOException when sending fails.
 */
package com.alnemex.android.growth

import java.io.IOException

fun interface DirectInviteHttpTransport {
    @Throws(IOException::class)
    fun execute(request: DirectInviteHttpRequest): DirectInviteHttpResponse
}
