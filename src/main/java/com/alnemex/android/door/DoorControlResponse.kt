/*
 * Pairs a response status code with its unparsed body text.
 */
package com.alnemex.android.door

data class DoorControlResponse(
    val statusCode: Int,
    val body: String
)
