/*
 * Fetches a controller's capability JSON with an HTTP GET keyed by wallet address and maps it into
 * DoorControlCapabilities. fetch builds the query URL, checks the status and passes the body to
 * parse. parse fills gaps from alternative keys and fixed defaults. Any connection, status or
 * parsing failure makes fetch return null, so callers get either a result or nothing.
 */
package com.alnemex.android.door

import com.alnemex.android.i18n.alnemexText
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class DoorControlCapabilityClient(
    private val capabilitiesUrl: String = "https://door-hub.example/api/door-control/v1/capabilities"
) {
    fun fetch(walletAddress: String): DoorControlCapabilities? {
        val endpoint = capabilitiesUrl.trim()
        if (endpoint.isEmpty()) return null
        // A URL that already has a query gets "&", so "…/capabilities?v=1" becomes
        // "…/capabilities?v=1&address=…".
        val separator = if (endpoint.contains("?")) "&" else "?"
        // The address is trimmed and lowercased before URL-encoding, so mixed-case input produces
        // the same query.
        val finalUrl = endpoint + separator + "address=" + URLEncoder.encode(walletAddress.trim().lowercase(), Charsets.UTF_8.name())
        val connection = URL(finalUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.setRequestProperty("accept", "application/json")
        // Any failure while talking to the controller yields null instead of an exception.
        return try {
            val statusCode = connection.responseCode
            // A status outside 2xx returns null without reading the body.
            if (statusCode !in 200..299) {
                null
            } else {
                val raw = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                parse(JSONObject(raw))
            }
        } catch (_: Throwable) {
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(root: JSONObject): DoorControlCapabilities {
        val devicesArray = root.optJSONArray("devices")
        val devices = mutableListOf<DoorControlDevice>()
        if (devicesArray != null) {
            for (index in 0 until devicesArray.length()) {
                // Entries that are not JSON objects are skipped, and devices with a blank id are
                // removed by the filter below.
                val item = devicesArray.optJSONObject(index) ?: continue
                devices += DoorControlDevice(
                    id = item.optString("id").trim(),
                    title = item.optString("title").ifBlank { item.optString("label") }.ifBlank { alnemexText("Tuer") },
                    subtitle = item.optString("subtitle").ifBlank { item.optString("description") },
                    kind = item.optString("kind").ifBlank { item.optString("type") }.ifBlank { alnemexText("Tuer") }
                )
            }
        }
        // A blank controllerId or endpoint falls back to a fixed default. Authorization reads
        // "authorized" first, then "isAuthorized", and defaults to false.
        return DoorControlCapabilities(
            controllerId = root.optString("controllerId").ifBlank { "front-door-pi5-bridge" },
            endpointUrl = root.optString("endpointUrl").ifBlank { root.optString("openEndpointUrl") }.ifBlank { "https://door-hub.example/api/door-control/v1/open" },
            devices = devices.filter { it.id.isNotBlank() },
            isAuthorized = root.optBoolean("authorized", root.optBoolean("isAuthorized", false)),
            source = "controller"
        )
    }

    private companion object {
        const val timeoutMillis = 3500
    }
}
