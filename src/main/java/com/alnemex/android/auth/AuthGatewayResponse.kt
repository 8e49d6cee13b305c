/*
 * Immutable pairing of a numeric status code with the raw response body text, returned by
 * AuthGatewayTransport.postJson.
 */
package com.alnemex.android.auth

data class AuthGatewayResponse(
  val statusCode: Int,
  val body: String
)
