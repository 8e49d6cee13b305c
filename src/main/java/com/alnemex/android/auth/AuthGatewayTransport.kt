/*
 * Abstracts posting a JSON string body to a URL, returning status and body or throwing
 * IOException.
 */
package com.alnemex.android.auth

import java.io.IOException

interface AuthGatewayTransport {
  @Throws(IOException::class)
  fun postJson(url: String, body: String): AuthGatewayResponse
}
