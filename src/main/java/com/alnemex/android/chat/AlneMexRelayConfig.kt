/*
 * Describes one relay setup. The constructor values are parsed into an endpoint list when the
 * object is built, and the upload endpoints and the isConfigured flag are derived from that list.
 * isConfigured is true only when at least one upload endpoint remains. Credentials for a URI are
 * resolved against the full endpoint list.
 */
package com.alnemex.android.chat

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import java.net.URI

data class AlneMexRelayConfig(
    val baseUrl: String,
    val baseUrls: String = "",
    val endpointsJson: String = "",
    val username: String,
    val password: String,
    val retentionDays: Long = 7,
    val expandOfficialTrialRelayRoutes: Boolean = true
) {
    /**
     * Computed once per instance in the class body, so it is not part of the data class equals or
     * hashCode. copy still rebuilds it from the new values.
     */
    val endpoints = parseRelayEndpoints(
        baseUrl = baseUrl,
        baseUrls = baseUrls,
        endpointsJson = endpointsJson,
        username = username,
        password = password
    ).let { parsed ->
        if (expandOfficialTrialRelayRoutes) parsed.withOfficialTrialRelayRoutes() else parsed
    }
    /**
     * With route expansion on, endpoints are kept by isUploadRoute; with it off, they are kept by
     * isUsable. The same endpoints can therefore give different upload sets in the two modes.
     */
    val uploadEndpoints = if (expandOfficialTrialRelayRoutes) {
        endpoints.filter { endpoint -> endpoint.isUploadRoute }
    } else {
        endpoints.filter { endpoint -> endpoint.isUsable }
    }
    val isConfigured: Boolean = uploadEndpoints.isNotEmpty()

    fun credentialsFor(uri: URI): Pair<String, String>? = relayCredentialsFor(uri, endpoints)

    companion object {
        // Build values pass through AlneMexRelayRuntimeSettings.activeConfig. fromBuildConfigOnly
        // skips that step.
        fun fromBuildConfig(): AlneMexRelayConfig =
            AlneMexRelayRuntimeSettings.activeConfig(fromBuildConfigOnly())

        fun fromBuildConfigOnly(): AlneMexRelayConfig = AlneMexRelayConfig(
            baseUrl = AlneMexRuntimeBuildConfig.relayBaseUrl,
            baseUrls = AlneMexRuntimeBuildConfig.relayBaseUrls,
            endpointsJson = AlneMexRuntimeBuildConfig.relayEndpointsJson,
            username = AlneMexRuntimeBuildConfig.relayUsername,
            password = AlneMexRuntimeBuildConfig.relayPassword,
            retentionDays = AlneMexRuntimeBuildConfig.relayRetentionDays.toLong()
        )
    }
}
