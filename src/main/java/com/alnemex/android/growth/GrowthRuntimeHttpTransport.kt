/*
 * Performs HTTP requests; execute may throw IOException when the transport fails.
 */
package com.alnemex.android.growth

import java.io.IOException

interface GrowthRuntimeHttpTransport {
    @Throws(IOException::class)
    fun execute(request: GrowthRuntimeHttpRequest): GrowthRuntimeHttpResponse
}
