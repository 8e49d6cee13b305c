package com.alnemex.android.chat

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.Security
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import net.schmizz.sshj.AndroidConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

const val alneMexRelayUsDirectHost = "us-direct.relay.example"

const val alneMexRelayLogicalStorage2Host = "logical-eu.relay.example"

const val alneMexRelayEuBypassHost = "eu-bypass.relay.example"

private const val trialRelayUsHost = alneMexRelayUsDirectHost

private const val trialRelayEuHost = alneMexRelayLogicalStorage2Host

private const val trialRelayEuBypassHost = alneMexRelayEuBypassHost

internal val trialRelayEuBypassHosts = setOf(trialRelayEuBypassHost)

private val officialTrialRelayHosts = setOf(trialRelayUsHost, trialRelayEuHost, trialRelayEuBypassHost)

private fun isEuropeanTrialRelay(config: AlneMexRelayEndpointConfig): Boolean {
    val region = config.region.trim().lowercase()
    val routeKind = config.routeKind.trim().lowercase()
    val host = config.uri?.host?.lowercase().orEmpty()
    return host == trialRelayEuHost ||
        host == trialRelayEuBypassHost ||
        (config.usesTrialRelay && (
            region == "eu" ||
                region == "europe" ||
                routeKind.contains("eu") ||
                routeKind.contains("europe")
            ))
}

internal fun runtimeRelayClientConfigs(): AlneMexRelayClientConfigs {
    val buildConfig = AlneMexRelayConfig.fromBuildConfigOnly()
    val snapshot = AlneMexRelayRuntimeSettings.routePolicy(buildConfig)
    return AlneMexRelayClientConfigs(
        uploadConfigs = AlneMexRelayRuntimeSettings.uploadConfigs(buildConfig),
        downloadConfigs = AlneMexRelayRuntimeSettings.credentialConfigs(buildConfig),
        allowDefaultFallback = snapshot.source == RelayUploadRouteSource.AutomaticPool
    )
}

internal fun requireRelayReferenceUrlWithoutUserInfo(rawUrl: String): String {
    val uri = runCatching { URI(rawUrl.trim()) }.getOrElse {
        throw IllegalArgumentException("Relay reference URL is invalid.")
    }
    if (uri.rawUserInfo != null) {
        throw IllegalArgumentException("Relay reference URL must not contain embedded credentials.")
    }
    return rawUrl
}

internal fun relayCredentialsFor(
    uri: URI,
    endpoints: List<AlneMexRelayEndpointConfig>
): Pair<String, String>? {
    val host = uri.host?.lowercase().orEmpty()
    val cacheKey = host
        .takeIf { it.isNotEmpty() }
        ?.let { "$it:${uri.port.takeIf { value -> value > 0 } ?: defaultPort(uri.scheme)}" }
        .orEmpty()
    val endpoint = endpoints.firstOrNull { it.cacheKey == cacheKey }
        ?: endpoints.firstOrNull { it.uri?.host?.lowercase() == host && host.isNotEmpty() }
        ?: endpoints.firstOrNull { host in setOf(trialRelayEuHost, trialRelayEuBypassHost) && isEuropeanTrialRelay(it) }
        ?: return null
    val username = endpoint.username.trim()
    if (username.isEmpty()) return null
    return username to endpoint.password.trim()
}

internal fun parseRelayEndpoints(
    baseUrl: String,
    baseUrls: String,
    endpointsJson: String,
    username: String,
    password: String
): List<AlneMexRelayEndpointConfig> {
    val endpointsFromJson = parseRelayEndpointsJson(endpointsJson)
    if (endpointsFromJson.isNotEmpty()) return endpointsFromJson

    return buildList {
        baseUrl.trim().takeIf { it.isNotEmpty() }?.let(::add)
        baseUrls
            .split(',', ';', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach(::add)
    }
        .distinct()
        .map {
            AlneMexRelayEndpointConfig(
                baseUrl = it,
                username = username,
                password = password
            )
        }
        .filter { it.isUsable }
}

internal fun List<AlneMexRelayEndpointConfig>.withOfficialTrialRelayRoutes(): List<AlneMexRelayEndpointConfig> {
    if (isEmpty()) return this
    val uniqueEndpoints = fold(mutableListOf<AlneMexRelayEndpointConfig>()) { result, endpoint ->
        if (result.none { it.cacheKey == endpoint.cacheKey }) {
            result += endpoint
        }
        result
    }
    val officialEndpoints = uniqueEndpoints.filter { endpoint ->
        endpoint.uri?.host?.lowercase() in officialTrialRelayHosts
    }
    if (officialEndpoints.isEmpty()) return uniqueEndpoints
    val euProtocolTemplate = officialEndpoints.firstOrNull { endpoint ->
        endpoint.uri?.host?.lowercase() in setOf(trialRelayEuHost, trialRelayEuBypassHost)
    } ?: officialEndpoints.first()
    val usProtocolTemplate = officialEndpoints.firstOrNull { endpoint ->
        endpoint.uri?.host?.lowercase() == trialRelayUsHost
    }

    val missingOfficialRoutes = listOfNotNull(
        officialTrialRelayEndpoint(
            template = usProtocolTemplate ?: officialEndpoints.first(),
            host = trialRelayUsHost,
            region = "us",
            routeKind = "trial-us"
        ),
        officialTrialRelayEndpoint(
            template = euProtocolTemplate,
            host = trialRelayEuBypassHost,
            region = "eu",
            routeKind = "trial-eu-bypass"
        )
    ).filter { endpoint -> uniqueEndpoints.none { it.cacheKey == endpoint.cacheKey } }

    return uniqueEndpoints + missingOfficialRoutes
}

private fun officialTrialRelayEndpoint(
    template: AlneMexRelayEndpointConfig,
    host: String,
    region: String,
    routeKind: String
): AlneMexRelayEndpointConfig? {
    val uri = template.uri ?: return null
    if (uri.rawUserInfo != null) return null
    val replacementUri = runCatching {
        URI(uri.scheme, null, host, uri.port, uri.path, uri.query, uri.fragment)
    }.getOrElse { return null }
    return template.copy(
        baseUrl = replacementUri.toString(),
        region = region,
        routeKind = routeKind,
        usesTrialRelay = true
    )
}

private fun parseRelayEndpointsJson(rawJson: String): List<AlneMexRelayEndpointConfig> {
    val trimmed = rawJson.trim()
    if (trimmed.isEmpty()) return emptyList()

    return runCatching {
        val entries = if (trimmed.startsWith("[")) {
            JSONArray(trimmed)
        } else {
            JSONObject(trimmed).optJSONArray("endpoints") ?: JSONArray()
        }
        buildList {
            for (index in 0 until entries.length()) {
                val json = entries.optJSONObject(index) ?: continue
                val endpoint = AlneMexRelayEndpointConfig(
                    baseUrl = json.optString("baseUrl").ifBlank { json.optString("url") }.trim(),
                    username = json.optString("username").ifBlank { json.optString("user") },
                    password = json.optString("password").ifBlank { json.optString("pass") },
                    region = json.optString("region"),
                    routeKind = json.optString("routeKind").ifBlank { json.optString("kind") },
                    usesTrialRelay = json.optBoolean("usesTrialRelay", json.optBoolean("trial", false))
                )
                if (endpoint.isUsable && none { it.cacheKey == endpoint.cacheKey }) {
                    add(endpoint)
                }
            }
        }
    }.getOrElse { emptyList() }
}

/**
 * Downloads one exact Relay URL.
 *
 * A failed attempt is retried only for the same URL.
 */
suspend fun <T> runExactRelayDownloadWithRetry(
    downloadUrl: String,
    waitBeforeRetry: suspend (Long) -> Unit = { delay(it) },
    fetch: suspend (String) -> T
): T {
    val exactUrl = AlneMexRelayDownloadRetryPolicy.exactAttemptUrls(downloadUrl).single()
    var lastError: Throwable? = null
    repeat(2) { zeroBasedAttempt ->
        val attemptNumber = zeroBasedAttempt + 1
        try {
            return fetch(exactUrl)
        } catch (error: Throwable) {
            error.throwIfCancellation()
            lastError = error
            if (!AlneMexRelayDownloadRetryPolicy.shouldRetry(error, attemptNumber)) throw error
            waitBeforeRetry(250L)
        }
    }
    throw requireNotNull(lastError)
}

suspend fun <T> runExactRelayDownloadOnce(
    downloadUrl: String,
    fetch: suspend (String) -> T
): T {
    return fetch(AlneMexRelayDownloadRetryPolicy.exactAttemptUrls(downloadUrl).single())
}

internal fun String?.containsAnyIgnoreCase(vararg needles: String): Boolean {
    if (this == null) return false
    return needles.any { contains(it, ignoreCase = true) }
}

fun relayRouteFingerprint(cacheKey: String): String {
    return MessageDigest.getInstance("SHA-256")
        .digest(cacheKey.trim().lowercase().toByteArray())
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Measures how long an authenticated HEAD request (HTTP) or a stat of the route path (SFTP)
 * takes on the given relay route. Returns null when the route cannot be reached.
 */
internal suspend fun measureAuthenticatedRelayRouteLatency(
    endpoint: AlneMexRelayEndpointConfig
): Double? {
    val uri = endpoint.uri ?: return null
    val started = System.nanoTime()
    return try {
        when (uri.scheme?.lowercase()) {
            "http", "https" -> {
                val connection = (uri.toURL().openConnection() as HttpURLConnection)
                val handle = coroutineContext[Job]?.invokeOnCompletion {
                    if (it is CancellationException) {
                        connection.disconnect()
                    }
                }
                try {
                    connection.requestMethod = "HEAD"
                    connection.connectTimeout = 3_000
                    connection.readTimeout = 4_000
                    val username = endpoint.username.trim()
                    if (username.isNotEmpty()) {
                        connection.setRequestProperty(
                            "Authorization",
                            "Basic ${Base64.getEncoder().encodeToString("$username:${endpoint.password.trim()}".toByteArray())}"
                        )
                    }
                    connection.connect()
                    if (connection.responseCode !in 200..299) error("Check failed.")
                } finally {
                    handle?.dispose()
                    connection.disconnect()
                }
                coroutineContext.ensureActive()
                (System.nanoTime() - started) / 1_000_000.0
            }
            "sftp", "ssh" -> {
                withSftpClient(
                    uri = uri,
                    username = endpoint.username,
                    password = endpoint.password,
                    byteCount = null,
                    cancellationContext = coroutineContext,
                    connectTimeoutMillis = 3_000,
                    socketTimeoutMillis = 4_000
                ) { sftp ->
                    sftp.stat(uri.path?.takeIf { it.isNotBlank() } ?: "/")
                }
                coroutineContext.ensureActive()
                (System.nanoTime() - started) / 1_000_000.0
            }
            else -> error("unsupported relay probe scheme")
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Throwable) {
        null
    }
}

private fun <T> withSftpClient(
    uri: URI,
    username: String,
    password: String,
    byteCount: Long? = null,
    cancellationContext: CoroutineContext? = null,
    connectTimeoutMillis: Int = 15_000,
    socketTimeoutMillis: Int = 30_000,
    block: (SFTPClient) -> T
): T {
    cancellationContext?.ensureActive()
    val host = uri.host?.trim().orEmpty().ifEmpty {
        throw IllegalArgumentException("SFTP Relay Host fehlt.")
    }
    val endpointUsername = username.trim().ifEmpty {
        uri.userInfo?.substringBefore(':')?.let(::decodeUrlComponent).orEmpty()
    }.ifEmpty {
        throw IllegalArgumentException("SFTP Relay Username fehlt.")
    }
    val endpointPassword = password.trim().ifEmpty {
        uri.userInfo?.substringAfter(':', "")?.let(::decodeUrlComponent).orEmpty()
    }
    val port = uri.port.takeIf { it > 0 } ?: 22
    ensureModernBouncyCastleProvider()
    val client = SSHClient(androidSshConfig())
    val contextHandle = cancellationContext?.get(Job)?.invokeOnCompletion { cause ->
        if (cause is CancellationException) {
            runCatching { client.disconnect() }
            runCatching { client.close() }
        }
    }
    client.addHostKeyVerifier(PromiscuousVerifier())
    client.connectTimeout = connectTimeoutMillis
    client.timeout = socketTimeoutMillis
    return try {
        cancellationContext?.ensureActive()
        val connectStarted = System.nanoTime()
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                event = "sftp_connect_start",
                transport = uri.scheme?.lowercase().orEmpty(),
                host = host,
                relayHost = "",
                byteCount = byteCount,
                cache = true
            )
        )
        cancellationContext?.ensureActive()
        client.connect(host, port)
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                event = "sftp_connect_done",
                transport = uri.scheme?.lowercase().orEmpty(),
                host = host,
                relayHost = "",
                byteCount = byteCount,
                durationMs = (System.nanoTime() - connectStarted) / 1_000_000.0,
                cache = true
            )
        )
        val authStarted = System.nanoTime()
        cancellationContext?.ensureActive()
        client.authPassword(endpointUsername, endpointPassword)
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                event = "sftp_auth_done",
                transport = uri.scheme?.lowercase().orEmpty(),
                host = host,
                relayHost = "",
                byteCount = byteCount,
                durationMs = (System.nanoTime() - authStarted) / 1_000_000.0,
                cache = true
            )
        )
        val sessionStarted = System.nanoTime()
        client.newSFTPClient().use { sftp ->
            AlneMexRelayTimingLogger.log(
                AlneMexRelayTimingEvent(
                    event = "sftp_session_done",
                    transport = uri.scheme?.lowercase().orEmpty(),
                    host = host,
                    relayHost = "",
                    byteCount = byteCount,
                    durationMs = (System.nanoTime() - sessionStarted) / 1_000_000.0,
                    cache = true
                )
            )
            block(sftp)
        }
    } catch (error: Throwable) {
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                event = "sftp_client_failed",
                transport = uri.scheme?.lowercase().orEmpty(),
                host = host,
                relayHost = "",
                byteCount = byteCount,
                cache = false,
                error = error.message
                    ?.lineSequence()
                    ?.firstOrNull()
                    ?.take(180)
                    ?: error.javaClass.simpleName
            )
        )
        throw error
    } finally {
        contextHandle?.dispose()
        runCatching { client.disconnect() }
        runCatching { client.close() }
        cancellationContext?.ensureActive()
    }
}

@Throws(IOException::class)
fun copyRelayDownloadStreamCooperatively(
    input: InputStream,
    output: OutputStream,
    cancellationContext: CoroutineContext,
    onProgress: (Long) -> Unit = {}
): Long {
    val buffer = ByteArray(64 * 1024)
    var totalBytes = 0L
    while (true) {
        cancellationContext.ensureActive()
        val bytesRead = input.read(buffer)
        if (bytesRead < 0) break
        cancellationContext.ensureActive()
        output.write(buffer, 0, bytesRead)
        totalBytes += bytesRead
        onProgress(totalBytes)
    }
    cancellationContext.ensureActive()
    return totalBytes
}

/**
 * Runs [block] on a temporary download file and deletes that file when the block throws.
 */
fun <T> runWithRelayOwnedTemporaryFile(
    temporaryFile: File,
    block: (File) -> T
): T {
    return try {
        block(temporaryFile)
    } catch (cause: Throwable) {
        temporaryFile.delete()
        throw cause
    }
}

/**
 * Moves a completed temporary file to [target].
 *
 * An existing target with the expected length and hash is kept and the temporary file is
 * removed. When renaming fails and no target exists, the file is copied and the temporary
 * file is deleted afterwards.
 */
fun publishRelayOwnedTemporaryFile(
    temporaryFile: File,
    target: File,
    expectedLength: Long,
    expectedSha256: String,
    replaceExisting: Boolean
) {
    if (!temporaryFile.isFile || temporaryFile.length() != expectedLength) {
        throw IllegalStateException("Relay-Anhang Temporaerdatei ist unvollstaendig.")
    }
    if (target.exists()) {
        val sameVerifiedFile = target.isFile &&
            target.length() == expectedLength &&
            relayFileSha256Hex(target) == expectedSha256
        if (sameVerifiedFile) {
            if (!temporaryFile.delete() && temporaryFile.exists()) {
                throw IllegalStateException("Relay-Anhang Temporaerdatei konnte nicht bereinigt werden.")
            }
            return
        }
        if (!replaceExisting || !temporaryFile.renameTo(target)) {
            throw IllegalStateException("Relay-Anhang Zielkonflikt.")
        }
        return
    }
    if (!temporaryFile.renameTo(target)) {
        temporaryFile.copyTo(target, overwrite = false)
        if (!temporaryFile.delete() && temporaryFile.exists()) {
            throw IllegalStateException("Relay-Anhang Temporaerdatei konnte nicht bereinigt werden.")
        }
    }
}

fun relayFileSha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
}

private fun androidSshConfig(): AndroidConfig = AndroidConfig()

private fun ensureModernBouncyCastleProvider() {
    val existing = Security.getProvider("BC")?.javaClass?.name
    if (existing == BouncyCastleProvider::class.java.name) return
    synchronized(BouncyCastleProvider::class.java) {
        val refreshed = Security.getProvider("BC")?.javaClass?.name
        if (refreshed == BouncyCastleProvider::class.java.name) return
        if (refreshed != null) {
            // Replace a different provider registered under "BC".
            Security.removeProvider("BC")
        }
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }
}

internal fun remotePathCandidates(uri: URI): List<String> {
    val rawPath = uri.rawPath
        ?.takeIf { it.isNotBlank() && it != "/" }
        ?: throw IllegalArgumentException("SFTP Relay Dateipfad fehlt.")
    val decodedPath = decodeUrlComponent(rawPath).trim()
    return buildList {
        if (decodedPath.startsWith("/")) {
            add(decodedPath)
            add(decodedPath.trimStart('/'))
        } else {
            add(decodedPath)
            add("/$decodedPath")
        }
    }.distinct()
}

private fun decodeUrlComponent(value: String): String {
    return URLDecoder.decode(value, Charsets.UTF_8.name())
}

internal fun Throwable?.throwIfCancellation() {
    var current: Throwable? = this
    while (current != null) {
        if (current is CancellationException) throw current
        if (current.cause === current) break
        current = current.cause
    }
}

internal fun defaultPort(scheme: String?): Int {
    return when (scheme?.lowercase()) {
        "http" -> 80
        "https" -> 443
        "ftp" -> 21
        "ftps" -> 990
        else -> 22
    }
}
