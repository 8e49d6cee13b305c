/*
 * Carries the HTTP status of a failed Fast Push call; method, path and response excerpt go into
 * the message.
 */
package com.alnemex.android.fast

import java.io.IOException

internal class FastPushHttpException(
    val statusCode: Int,
    method: String,
    path: String,
    responseExcerpt: String,
) : IOException("Fast Push API $method $path failed with HTTP $statusCode: $responseExcerpt")
