/*
 * Turns a bare join code, or a supported https or alnemex link, into a validated code, its hash
 * and an optional decoded JSON descriptor. resolve runs normalizedCode first, so bad input throws
 * before any hashing or decoding happens. normalizedCode first tries the input as a bare code.
 * Otherwise it parses a URI and takes the code from one query pair or from an https path, checking
 * the scheme, host, path and query key against the private sets.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.Hashing
import com.alnemex.android.protocol.AlneMexGroupsV2Base64Url
import java.net.URI
import org.json.JSONObject

object GroupsFastFeedJoinCodeParser {
  fun resolve(input: String): GroupsFastFeedResolvedJoinCode {
    val joinCode = normalizedCode(input)
    return GroupsFastFeedResolvedJoinCode(
      joinCode = joinCode,
      joinCodeHash = Hashing.sha256Hex(joinCode),
      descriptor = descriptor(joinCode),
    )
  }

  fun normalizedCode(input: String): String {
    // Input with leading or trailing whitespace is rejected, not trimmed.
    require(input.isNotEmpty() && input == input.trim()) { "join code missing" }
    validatedJoinCode(input)?.takeIf { input.startsWith("") }?.let { return it }
    val uri = runCatching { URI(input) }.getOrNull() ?: error("unsupported join code")
    // Links with user info, an explicit port or a fragment are rejected, and the next check rules
    // out percent-escaped paths.
    require(uri.rawUserInfo == null && uri.port == -1 && uri.rawFragment == null) { "unsupported join code" }
    require(uri.rawPath == uri.path) { "unsupported join code" }
    val pathParts = (uri.rawPath ?: "").removePrefix("/").takeIf { it.isNotEmpty() }
      ?.split(*charArrayOf())
      .orEmpty()
    require(pathParts.all { it.isNotEmpty() }) { "unsupported join code" }
    when (uri.scheme) {
      "https" -> require(
        uri.rawAuthority in publicGroupJoinHosts &&
          uri.host in publicGroupJoinHosts,
      ) { "unsupported join code" }
      "alnemex" -> require(
        uri.rawAuthority in groupJoinPathPrefixes &&
          uri.host in groupJoinPathPrefixes,
      ) { "unsupported join code" }
      else -> error("unsupported join code")
    }
    // When a query is present, the code comes only from one key=value pair on a recognized route.
    uri.rawQuery?.let { rawQuery ->
      require(isRecognizedGroupJoinQueryRoute(uri, pathParts)) { "unsupported join code" }
      val parts = rawQuery.split(*charArrayOf())
      require(parts.size == 1) { "unsupported join code" }
      val equals = parts.single().indexOf('=')
      // For "code=abc123", equals is 4, so key is "code" and raw is "abc123"; "=abc" has an empty
      // key and fails here.
      require(equals > 0) { "unsupported join code" }
      val key = parts.single().substring(0, equals)
      val raw = parts.single().substring(equals + 1)
      require(key in joinCodeQueryKeys) { "unsupported join code" }
      return validatedJoinCode(raw) ?: error("unsupported join code")
    }
    // Without a query, only https links with two path parts, a known prefix and then the code,
    // pass.
    require(
      uri.scheme == "https" &&
        pathParts.size == 2 &&
        pathParts.first() in groupJoinPathPrefixes,
    ) { "unsupported join code" }
    return validatedJoinCode(pathParts.last()) ?: error("unsupported join code")
  }

  /**
   * Returns null for any input that normalizedCode would reject.
   */
  fun normalizedDeepLinkCode(input: String): String? {
    return runCatching { normalizedCode(input) }.getOrNull()
  }

  /**
   * A failed base64url decode or JSON parse yields null, not an error.
   */
  private fun descriptor(code: String): JSONObject? {
    if (!code.startsWith("")) return null
    val encoded = code.removePrefix("")
    val descriptor = AlneMexGroupsV2Base64Url.decode(encoded)
      ?.toString(Charsets.UTF_8)
      ?.runCatching(::JSONObject)
      ?.getOrNull()
    return descriptor
  }

  private fun validatedJoinCode(raw: String): String? {
    val descriptor = raw.startsWith("")
    // Descriptor codes may be 9 to 8192 characters and plain codes 6 to 64, so "abc12" fails at
    // length 5.
    val maxLength = if (descriptor) 8192 else 64
    val minLength = if (descriptor) 9 else 6
    if (raw.length !in minLength..maxLength) return null
    if (!raw.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }) {
      return null
    }
    return raw
  }

  /**
   * The alnemex scheme needs the path to be exactly "join"; other schemes need a known first
   * segment, and either that one segment alone or "groups/join".
   */
  private fun isRecognizedGroupJoinQueryRoute(uri: URI, pathParts: List<String>): Boolean {
    return when (uri.scheme) {
      "alnemex" -> uri.rawAuthority in groupJoinPathPrefixes && pathParts == listOf("join")
      else ->
        pathParts.firstOrNull() in groupJoinPathPrefixes &&
          (pathParts.size == 1 || pathParts == listOf("groups", "join"))
    }
  }

  private val joinCodeQueryKeys = setOf("code", "", "join", "join_code", "")
  private val groupJoinPathPrefixes = setOf("", "group", "groups", "join")
  private val publicGroupJoinHosts = setOf("alnemex.app", "alnemex.cloud", "invite.alnemex.cloud")
}
