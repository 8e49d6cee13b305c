/*
 * Validates KNS operation intents and turns them into a fixed JSON text and a tagged SHA-256
 * digest. validate checks the shared field rules and then a per-operation shape. canonicalJson and
 * intentSha256 both run validate first, so an invalid intent throws InvalidIntent before any text
 * or hash is produced. The JSON writes keys in one fixed alphabetical order, writes absent amounts
 * and target as null, and escapes strings through canonicalString, so intents with equal fields
 * give equal text and equal hashes.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType

import java.util.Locale

internal object WalletKnsOperationIntentCodec {
    /**
     * Folds every shared rule into one condition and throws InvalidIntent if any fails, returning
     * the same instance otherwise. Owner and funding routes must compare equal. payloadSha256 must
     * be exactly 64 lowercase hex characters. The lifetime must be positive and at most 300000 ms:
     * created 1000 with expires 301000 passes, while expires 301001 fails. A legacy route must
     * carry identity sequence 0.
     */
    fun validate(intent: WalletKnsOperationIntent): WalletKnsOperationIntent {
        val validRoute =
            intent.ownerRoute.isStrictKnsLegacyRoute() ||
                intent.ownerRoute.isStrictKnsCommunicationIdentityRoute()
        if (
            intent.version != 1 ||
                !isCanonicalUuid(intent.intentId) ||
                !isLowerHex(intent.payloadSha256, 64) ||
                intent.ownerRoute != intent.fundingRoute ||
                !validRoute ||
                intent.ownerRoute.network != intent.network ||
                intent.ownerRoute.account < 0 ||
                intent.ownerRoute.chain < 0 ||
                intent.ownerRoute.index < 0 ||
                intent.identitySequence < 0L ||
                intent.maxFeeSompi < 0L ||
                intent.commitSompi?.let { it < 0L } == true ||
                intent.revealSompi?.let { it < 0L } == true ||
                intent.createdAtMillis <= 0L ||
                intent.expiresAtMillis <= intent.createdAtMillis ||
                intent.expiresAtMillis - intent.createdAtMillis > 300_000L ||
                !intent.domainOrAsset.isCanonicalDomainOrAsset() ||
                (intent.ownerRoute.isStrictKnsLegacyRoute() && intent.identitySequence != 0L) ||
                !intent.hasValidOperationShape()
        ) {
            throw failure(WalletKnsOperationFailure.InvalidIntent)
        }
        return intent
    }

    /**
     * Runs the clock-free checks first, then passes the intent and nowMillis to
     * requireActiveIntent, so a malformed intent fails as InvalidIntent before any time check.
     */
    fun validate(intent: WalletKnsOperationIntent, nowMillis: Long): WalletKnsOperationIntent {
        validate(intent)
        requireActiveIntent(intent, nowMillis)
        return intent
    }

    /**
     * Key order comes from this list, which is sorted by key name, not from the intent's field
     * order. A new key must go in its sorted place, and any change to a key or its encoding
     * changes every intent hash. Route ints are widened to Long so they share the Integer
     * encoding.
     */
    fun canonicalJson(intent: WalletKnsOperationIntent): String {
        validate(intent)
        return canonicalObject(
            listOf(
                "commit_sompi" to intent.commitSompi.nullableInteger(),
                "created_at_millis" to CanonicalValue.Integer(intent.createdAtMillis),
                "domain_or_asset" to CanonicalValue.Text(intent.domainOrAsset),
                "expires_at_millis" to CanonicalValue.Integer(intent.expiresAtMillis),
                "funding_account" to CanonicalValue.Integer(intent.fundingRoute.account.toLong()),
                "funding_address" to CanonicalValue.Text(intent.fundingRoute.address),
                "funding_chain" to CanonicalValue.Integer(intent.fundingRoute.chain.toLong()),
                "funding_effective_context" to CanonicalValue.Text(intent.fundingRoute.effectiveContext.wireValue),
                "funding_index" to CanonicalValue.Integer(intent.fundingRoute.index.toLong()),
                "funding_public_key" to CanonicalValue.Text(intent.fundingRoute.publicKeyHex),
                "funding_requested_context" to CanonicalValue.Text(intent.fundingRoute.requestedContext.wireValue),
                "funding_source" to CanonicalValue.Text(intent.fundingRoute.source.wireValue),
                "identity_sequence" to CanonicalValue.Integer(intent.identitySequence),
                "intent_id" to CanonicalValue.Text(intent.intentId),
                "max_fee_sompi" to CanonicalValue.Integer(intent.maxFeeSompi),
                "network" to CanonicalValue.Text(intent.network.wireName),
                "operation" to CanonicalValue.Text(intent.operation.wireValue),
                "owner_account" to CanonicalValue.Integer(intent.ownerRoute.account.toLong()),
                "owner_address" to CanonicalValue.Text(intent.ownerRoute.address),
                "owner_chain" to CanonicalValue.Integer(intent.ownerRoute.chain.toLong()),
                "owner_effective_context" to CanonicalValue.Text(intent.ownerRoute.effectiveContext.wireValue),
                "owner_index" to CanonicalValue.Integer(intent.ownerRoute.index.toLong()),
                "owner_public_key" to CanonicalValue.Text(intent.ownerRoute.publicKeyHex),
                "owner_requested_context" to CanonicalValue.Text(intent.ownerRoute.requestedContext.wireValue),
                "owner_source" to CanonicalValue.Text(intent.ownerRoute.source.wireValue),
                "payload_sha256" to CanonicalValue.Text(intent.payloadSha256),
                "reveal_sompi" to intent.revealSompi.nullableInteger(),
                "target_address" to intent.targetAddress.nullableText(),
                "version" to CanonicalValue.Integer(intent.version.toLong()),
            ),
        )
    }

    /**
     * Prefixes the canonical JSON with a versioned tag and a newline before hashing, which keeps
     * this digest apart from a hash of the bare JSON text.
     */
    fun intentSha256(intent: WalletKnsOperationIntent): String =
        Hashing.sha256Hex("ALNEMEX_KNS_OPERATION_INTENT_V1\n" + canonicalJson(intent))

    /**
     * The ?: -1L defaults make a missing amount fail the > 0 and >= 0 tests. ProfileFieldUpdate's
     * ?: 0L likewise fails > 0. SetPrimaryDomain allows no amounts and a zero fee. DomainTransfer
     * needs reveal exactly 0 and a canonical target that differs from the owner address.
     */
    private fun WalletKnsOperationIntent.hasValidOperationShape(): Boolean = when (operation) {
        WalletKnsOperation.DomainInscribe ->
            (commitSompi ?: -1L) > 0L &&
                (revealSompi ?: -1L) >= 0L &&
                maxFeeSompi > 0L &&
                targetAddress == null
        WalletKnsOperation.SetPrimaryDomain ->
            commitSompi == null &&
                revealSompi == null &&
                maxFeeSompi == 0L &&
                targetAddress == null
        WalletKnsOperation.ProfileFieldUpdate ->
            (commitSompi ?: -1L) > 0L &&
                (revealSompi ?: 0L) > 0L &&
                maxFeeSompi > 0L &&
                targetAddress == null
        WalletKnsOperation.DomainTransfer ->
            (commitSompi ?: -1L) > 0L &&
                revealSompi == 0L &&
                maxFeeSompi > 0L &&
                targetAddress != null &&
                targetAddress != ownerRoute.address &&
                targetAddress.isCanonicalKaspaAddress(network)
    }

    /**
     * Decodes first, so an undecodable string fails at once. The text must already be trimmed and
     * lowercase, at most 256 UTF-8 bytes and free of control characters. The prefix must be
     * "kaspa" on Mainnet and "kaspatest" on any other network, with a PubKey type and a 32-byte
     * payload.
     */
    private fun String.isCanonicalKaspaAddress(network: CoreNetwork): Boolean {
        val decoded = KaspaAddress.decode(this) ?: return false
        val expectedHrp = if (network == CoreNetwork.Mainnet) "kaspa" else "kaspatest"
        return this == trim().lowercase(Locale.US) &&
            toByteArray(Charsets.UTF_8).size <= 256 &&
            all { !Character.isISOControl(it) } &&
            decoded.hrp == expectedHrp &&
            decoded.type == KaspaAddressType.PubKey &&
            decoded.payload.size == 32
    }

    /**
     * The string must have no surrounding whitespace, between 1 and 256 UTF-8 bytes (for example
     * "é" counts as 2), no control characters and no unpaired surrogates. Case is not changed, so
     * differently cased names hash differently.
     */
    private fun String.isCanonicalDomainOrAsset(): Boolean {
        val utf8Bytes = toByteArray(Charsets.UTF_8).size
        return this == trim() &&
            utf8Bytes in 1..256 &&
            all { !Character.isISOControl(it) } &&
            isWellFormedUnicode(this)
    }

    /**
     * Maps null to a JSON null instead of leaving the key out, so each key is present in every
     * encoding.
     */
    private fun Long?.nullableInteger(): CanonicalValue =
        this?.let(CanonicalValue::Integer) ?: CanonicalValue.Null

    private fun String?.nullableText(): CanonicalValue =
        this?.let(CanonicalValue::Text) ?: CanonicalValue.Null

    private fun canonicalObject(fields: List<Pair<String, CanonicalValue>>): String =
        fields.joinToString(prefix = "{", separator = ",", postfix = "}") { (name, value) ->
            "${canonicalString(name)}:${value.encoded}"
        }

    /**
     * Each value computes its encoded text once, at construction.
     */
    private interface CanonicalValue {
        val encoded: String

        data object Null : CanonicalValue {
            override val encoded: String = "null"
        }

        data class Integer(val value: Long) : CanonicalValue {
            override val encoded: String = value.toString()
        }

        data class Text(val value: String) : CanonicalValue {
            override val encoded: String = canonicalString(value)
        }
    }

    private fun canonicalString(value: String): String = buildString(value.length + 2) {
        append('"')
        var index = 0
        while (index < value.length) {
            val codePoint = value.codePointAt(index)
            when (codePoint) {
                '"'.code -> append("\\\"")
                '\\'.code -> append("\\\\")
                '\b'.code -> append("\\b")
                '\u000C'.code -> append("\\f")
                '\n'.code -> append("\\n")
                '\r'.code -> append("\\r")
                '\t'.code -> append("\\t")
                else -> when {
                    codePoint in 0..0x1F -> {
                        append("\\u")
                        append(codePoint.toString(16).padStart(4, '0'))
                    }
                    else -> appendCodePoint(codePoint)
                }
            }
            // Advances by two chars for a supplementary code point, so a surrogate pair is read
            // once and never split.
            index += Character.charCount(codePoint)
        }
        append('"')
    }

}

/**
 * Returns false for a high surrogate not followed by a low one, or for a low surrogate on its own.
 * An empty string passes.
 */
private fun isWellFormedUnicode(value: String): Boolean {
    var index = 0
    while (index < value.length) {
        val char = value[index]
        when {
            char.isHighSurrogate() -> {
                if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) return false
                index += 2
            }
            char.isLowSurrogate() -> return false
            else -> index += 1
        }
    }
    return true
}
