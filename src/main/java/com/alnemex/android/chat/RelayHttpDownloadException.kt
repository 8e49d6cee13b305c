/*
 * Signals a failed relay download, carrying the HTTP status code, which also appears in the
 * message.
 */
package com.alnemex.android.chat

class RelayHttpDownloadException(val statusCode: Int) :
    IllegalStateException("Relay Download fehlgeschlagen ($statusCode)")
