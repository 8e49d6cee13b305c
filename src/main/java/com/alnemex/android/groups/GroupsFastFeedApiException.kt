/*
 * IOException that exposes the HTTP status and error code, which also appear in its message.
 */
package com.alnemex.android.groups

import java.io.IOException

class GroupsFastFeedApiException(
    val statusCode: Int,
    val code: String,
    message: String,
) : IOException("Groups Fast Feed API failed HTTP $statusCode [$code]: $message")
