/*
 * Abstracts posting a JSON body to a URL and returning the response.
 */
package com.alnemex.android.door

import java.net.MalformedURLException
import java.net.ProtocolException

interface DoorControlTransport {
    @Throws(MalformedURLException::class, ProtocolException::class)
    fun postJson(url: String, body: String): DoorControlResponse
}
