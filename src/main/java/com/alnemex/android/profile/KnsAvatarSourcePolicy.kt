package com.alnemex.android.profile

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.util.Locale

private val ipv4Literal = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
private val dnsLabel = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")
private val nonPublicSuffixes = listOf("localhost", "local", "internal", "home.arpa", "invalid", "test")

/**
 * A KNS avatar may come only from a public host: a DNS name with a public-looking suffix, or an IP
 * literal that is itself public. Checked on syntax alone, before any lookup.
 */
internal fun isAcceptedKnsAvatarSourceHost(host: String): Boolean {
    val normalized = host.trim().removePrefix("[").removeSuffix("]").lowercase(Locale.US).removeSuffix(".")
    if (normalized.isEmpty() || normalized.length > 253) return false
    if (normalized.contains(':') || ipv4Literal.matches(normalized)) {
        if (normalized.any { it !in "0123456789abcdef:." }) return false
        val literal = runCatching { InetAddress.getByName(normalized) }.getOrNull() ?: return false
        return literal.isPublicKnsAvatarAddress()
    }
    val labels = normalized.split('.')
    if (labels.size < 2 || labels.any { !dnsLabel.matches(it) } || labels.last().all(Char::isDigit)) return false
    return nonPublicSuffixes.none { normalized == it || normalized.endsWith(".$it") }
}

/** True only when there is at least one address and every one is public. */
internal fun List<InetAddress>.resolvedKnsAvatarAddressesArePublic(): Boolean =
    isNotEmpty() && all { it.isPublicKnsAvatarAddress() }

/** The canonical https form of a KNS avatar URL on an accepted host, or null. */
internal fun validatedPublicKnsAvatarUri(raw: String): URI? =
    canonicalKnsAvatarHttpsUrl(raw)?.let { runCatching { URI(it) }.getOrNull() }

private fun InetAddress.isPublicKnsAvatarAddress(): Boolean {
    if (isAnyLocalAddress || isLoopbackAddress || isLinkLocalAddress || isSiteLocalAddress || isMulticastAddress) return false
    val bytes = address.map { it.toInt() and 0xff }
    return when (this) {
        // 0.0.0.0/8, 100.64.0.0/10 (carrier NAT), 192.0.0.0/24, 198.18.0.0/15 and 240.0.0.0/4 are not public.
        is Inet4Address -> !(
            bytes[0] == 0 ||
                (bytes[0] == 100 && bytes[1] in 64..127) ||
                (bytes[0] == 192 && bytes[1] == 0 && bytes[2] == 0) ||
                (bytes[0] == 198 && bytes[1] in 18..19) ||
                bytes[0] >= 240
            )
        // fc00::/7 holds unique local addresses.
        is Inet6Address -> (bytes[0] and 0xfe) != 0xfc
        else -> false
    }
}
