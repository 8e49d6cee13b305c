/*
 * Reports a gateway failure with a message; as an IOException, it can be caught alongside
 * transport I/O errors.
 */
package com.alnemex.android.auth

import java.io.IOException

class AuthGatewayException(message: String) : IOException(message)
