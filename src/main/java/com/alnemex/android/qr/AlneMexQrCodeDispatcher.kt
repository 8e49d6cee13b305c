/*
 * Sorts a scanned QR string into one AlneMexQrCodeScanResult by trying recognizers in a fixed
 * order and returning the first match, so each later check only sees input that every earlier one
 * passed over. Direct invites are tried on the untouched string. After that, surrounding
 * whitespace makes the result Unknown, and an open-url wrapper is unwrapped and dispatched again.
 * Flags in AlneMexRuntimeBuildConfig gate direct, install and contact invites. The last resort
 * takes a kaspa: or kaspatest: address from the string itself or from its address, wallet or
 * recipient query parameter.
 */
package com.alnemex.android.qr

import com.alnemex.android.auth.AuthLink
import com.alnemex.android.auth.AuthLinkSource
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.deeplink.GeneralInstallInviteDeepLink
import com.alnemex.android.deeplink.AlneMexOpenUrlDeepLink
import com.alnemex.android.groups.GroupsFastFeedJoinCodeParser
import com.alnemex.android.growth.GrowthDirectInviteLink
import com.alnemex.android.protocol.ContactInviteLinkClient
import com.alnemex.android.protocol.ContactInviteV2
import java.net.URI
import java.net.URLDecoder

internal object AlneMexQrCodeDispatcher {
    fun dispatch(raw: String): AlneMexQrCodeScanResult {
        if (AlneMexRuntimeBuildConfig.inviteEnabled) {
            GrowthDirectInviteLink.parse(raw)
                ?.let { return AlneMexQrCodeScanResult.DirectInvite(it) }
        }

        // A reserved-namespace string that did not parse as a direct invite, or that arrives while
        // invites are off, ends here as Unknown and never reaches the other recognizers.
        if (GrowthDirectInviteLink.isReservedNamespaceCandidate(raw)) {
            return AlneMexQrCodeScanResult.Unknown(raw)
        }

        val normalized = raw.trim()
        // Any leading or trailing whitespace makes the result Unknown, so "kaspa:qq… " with a
        // trailing space is not a ContactAddress, even though contactAddress would trim it.
        if (normalized != raw) {
            return AlneMexQrCodeScanResult.Unknown(raw)
        }

        if (normalized.isEmpty()) return AlneMexQrCodeScanResult.Unknown(raw)
        if (AlneMexOpenUrlDeepLink.isReservedNamespaceCandidate(normalized)) {
            // When the wrapper unwraps, the inner value's own dispatch result is returned; when it
            // does not, the whole input is Unknown.
            AlneMexOpenUrlDeepLink.unwrap(normalized)
                ?.let(::dispatch)
                ?.let { return it }
            return AlneMexQrCodeScanResult.Unknown(raw)
        }
        if (GeneralInstallInviteDeepLink.matches(normalized)) {
            return if (AlneMexRuntimeBuildConfig.inviteEnabled) {
                AlneMexQrCodeScanResult.InstallInvite
            } else {
                AlneMexQrCodeScanResult.Unknown(raw)
            }
        }

        ContactInviteV2.parseDeepLink(normalized)?.let { invite ->
            return if (AlneMexRuntimeBuildConfig.contactInviteV2Enabled) {
                AlneMexQrCodeScanResult.ContactInvite(invite)
            } else {
                // Normalized equals raw at this point, so this Unknown carries the scanned text
                // unchanged.
                AlneMexQrCodeScanResult.Unknown(normalized)
            }
        }

        GroupsFastFeedJoinCodeParser.normalizedDeepLinkCode(normalized)?.let { joinCode ->
            return AlneMexQrCodeScanResult.GroupJoin(
                raw = normalized,
                code = joinCode,
            )
        }

        if (ContactInviteLinkClient.isGroupInviteLink(normalized)) {
            // A group invite link has no separate code, so the whole link is used as the code.
            return AlneMexQrCodeScanResult.GroupJoin(
                raw = normalized,
                code = normalized,
            )
        }

        // With contact invite V2 off, contact invite links are not returned here and fall through
        // to the auth and address checks.
        if (AlneMexRuntimeBuildConfig.contactInviteV2Enabled &&
            ContactInviteLinkClient.isContactInviteLink(normalized)
        ) {
            return AlneMexQrCodeScanResult.ContactInviteLink(normalized)
        }

        // Only a recognized auth link is returned; an unrecognized one falls through to the
        // address check.
        AuthLink.fromRaw(normalized, source = AuthLinkSource.QrCode)
            .takeIf { it.isRecognized }
            ?.let { return AlneMexQrCodeScanResult.Auth(it) }

        return contactAddress(normalized)?.let(AlneMexQrCodeScanResult::ContactAddress)
            ?: AlneMexQrCodeScanResult.Unknown(normalized)
    }

    fun contactAddress(raw: String): String? {
        val normalized = raw.trim()
        if (normalized.startsWith("kaspa:", ignoreCase = true) ||
            normalized.startsWith("kaspatest:", ignoreCase = true)
        ) return normalized

        return parseQuery(runCatching { URI(normalized).rawQuery }.getOrNull())
            .asSequence()
            .filter { it.key in contactAddressQueryKeys }
            .map { it.value.trim() }
            .firstOrNull { value ->
                value.startsWith("kaspa:", ignoreCase = true) ||
                    value.startsWith("kaspatest:", ignoreCase = true)
            }
    }

    /**
     * All or nothing: a pair without '=' or with '=' first, an undecodable or blank key or value,
     * or a key repeated after decoding empties the whole map. "a=1&a=2" gives an empty map.
     */
    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()

        val result = linkedMapOf<String, String>()
        rawQuery.split('&').forEach { pair ->
            val separator = pair.indexOf('=')
            if (separator <= 0) return emptyMap()
            val key = urlDecodeOrNull(pair.substring(0, separator))
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return emptyMap()
            val value = urlDecodeOrNull(pair.substring(separator + 1))
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return emptyMap()
            if (result.put(key, value) != null) return emptyMap()
        }
        return result
    }

    private fun urlDecodeOrNull(value: String): String? =
        runCatching {
            // URLDecoder throws on a malformed % escape, and runCatching turns that into null. A
            // '+' decodes to a space.
            URLDecoder.decode(value, Charsets.UTF_8.name())
        }.getOrNull()

    /**
     * Keys are matched exactly, after decoding and trimming.
     */
    private val contactAddressQueryKeys = setOf("address", "wallet", "recipient")
}
