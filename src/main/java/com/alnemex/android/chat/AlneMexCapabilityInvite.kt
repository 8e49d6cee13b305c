/*
 * Builds and checks AlneMex invite messages. The sender signs a normalized text that ties both
 * addresses to a timestamp, and the invite carries only that timestamp and the signature. The
 * receiver parses them back and rebuilds the same text for a verifier supplied by the caller.
 */
package com.alnemex.android.chat

import java.util.Locale

object AlneMexCapabilityInvite {
    private const val domain = "alnemex-chain-invite:v1"
    private const val websiteUrl = "https://messenger.example"
    private val inviteCodeRegex = Regex(
        pattern = """AlneMex code(?: for automatic detection)?:\s*kb1\.([0-9]{10,17})\.([0-9a-fA-F]{128})""",
        options = setOf(RegexOption.IGNORE_CASE)
    )
    // Older invites carried the code in the URL fragment instead of a separate line.
    private val legacyInviteUrlRegex = Regex(
        """https://messenger\.example/#kb=([0-9]{10,17})\.([0-9a-fA-F]{128})"""
    )

    fun buildSignableMessage(
        senderAddress: String,
        recipientAddress: String,
        sentAtMillis: Long,
    ): String {
        // Addresses are trimmed and lowercased with a fixed locale so that signer and verifier
        // build identical text. Changing the field order or separators would stop signatures made
        // with the old layout from verifying.
        return listOf(
            "domain=${domain}",
            "sender_address=${senderAddress.trim().lowercase(Locale.US)}",
            "recipient_address=${recipientAddress.trim().lowercase(Locale.US)}",
            "sent_at_ms=$sentAtMillis",
            "site=${websiteUrl}",
        ).joinToString("\n")
    }

    fun buildInvitationText(
        senderAddress: String,
        recipientAddress: String,
        sentAtMillis: Long,
        signer: (String) -> String?,
    ): String? {
        // If the signer returns null, or text that is not exactly 128 hex characters after
        // trimming and lowercasing, the whole invite is null.
        val signatureHex = signer(
            buildSignableMessage(
                senderAddress = senderAddress,
                recipientAddress = recipientAddress,
                sentAtMillis = sentAtMillis,
            )
        )?.trim()?.lowercase(Locale.US)
            ?.takeIf { Regex("^[0-9a-f]{128}$").matches(it) }
            ?: return null

        // For example, a timestamp of 1234567890123 gives kb1.1234567890123.<signature>. The
        // addresses are not embedded and must be supplied again at verification.
        val codePayload = "kb1.$sentAtMillis.$signatureHex"
        return listOf(
            "I use AlneMex. With AlneMex you can send photos, videos, voice messages and files:",
            websiteUrl,
            "",
            "AlneMex code for automatic detection: $codePayload",
        ).joinToString("\n")
    }

    fun parse(text: String?): ParsedAlneMexCapabilityInvite? {
        val source = text?.trim().orEmpty()
        // Text without the website address is rejected before any regex runs, even if it holds a
        // well-formed code.
        if (!source.contains(websiteUrl, ignoreCase = true)) return null
        // The current code line is preferred, and the fragment format is tried only when it is
        // absent. Only the first match counts.
        val match = inviteCodeRegex
            .find(source)
            ?: legacyInviteUrlRegex.find(source)
            ?: return null
        val sentAtMillis = match.groupValues[1].toLongOrNull() ?: return null
        // Lowercasing matches the form that signer output was normalized to when the invite was
        // built.
        val signatureHex = match.groupValues[2].lowercase(Locale.US)
        return ParsedAlneMexCapabilityInvite(
            sentAtMillis = sentAtMillis,
            signatureHex = signatureHex,
        )
    }

    fun isVerified(
        text: String?,
        senderAddress: String,
        recipientAddress: String,
        verifier: (message: String, signatureHex: String) -> Boolean,
    ): Boolean {
        // Unparseable text returns false. The result depends on the caller passing the same sender
        // and recipient the invite was signed for.
        val parsed = parse(text) ?: return false
        return verifier(
            buildSignableMessage(
                senderAddress = senderAddress,
                recipientAddress = recipientAddress,
                sentAtMillis = parsed.sentAtMillis,
            ),
            parsed.signatureHex,
        )
    }
}
