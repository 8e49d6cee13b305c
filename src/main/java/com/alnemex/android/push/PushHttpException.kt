/*
 * An IOException for a failed push API call, carrying status, method, path and response excerpt.
 */
package com.alnemex.android.push

import java.io.IOException

class PushHttpException(
    val statusCode: Int,
    val method: String,
    val path: String,
    val responseExcerpt: String,
) : IOException("Push API $method $path failed with HTTP $statusCode: $responseExcerpt")
