/*
 * Parses, serializes and validates version-2 payment receipts. parseCanonicalSignedJson turns raw
 * text into a PaymentReceiptV2 and accepts it only if it is byte-identical to what canonicalJson
 * produces from the parsed fields, so an accepted receipt has exactly one text form. validate then
 * checks a parsed receipt: field formats first, then its binding to the given request by id,
 * network, recipient, amount and hash, then the payer identity against the expected values, and
 * finally the signature over signableMessage. Each failed check throws PaymentReceiptV2Exception
 * with its own reason.
 */
package com.alnemex.android.wallet

object PaymentReceiptV2Codec {
    fun parseCanonicalSignedJson(raw: String): PaymentReceiptV2 {
        try {
            // Size is counted in UTF-8 bytes, not chars, so 2000 three-byte characters make 6000
            // bytes and are rejected before parsing.
            if (raw.isEmpty() || raw.toByteArray(Charsets.UTF_8).size > 4096) {
                throw PaymentReceiptV2Exception(PaymentReceiptV2Error.InvalidSize)
            }
            val root = parseObject(raw)
            val fields =
                setOf(
                    "amount_sompi",
                    "network",
                    "paid_at_millis",
                    "payer_identity_address",
                    "payer_identity_signature",
                    "recipient_address",
                    "request_hash",
                    "request_id",
                    "tx_id",
                    "type",
                    "version",
                )
            // Extra keys would also fail the canonical comparison below, but checking them here
            // reports the more specific UnknownField.
            if (root.keys().asSequence().any { it !in fields }) {
                throw PaymentReceiptV2Exception(PaymentReceiptV2Error.UnknownField)
            }
            if (
                root.requireString("type") != PaymentReceiptV2.type ||
                    root.requireLong("version") != PaymentReceiptV2.version
            ) {
                throw PaymentReceiptV2Exception(PaymentReceiptV2Error.InvalidTypeOrVersion)
            }
            // An unrecognized network name is reported as InvalidTypeOrVersion, not as a separate
            // reason.
            val network =
                coreNetwork(root.requireString("network"))
                    ?: throw PaymentReceiptV2Exception(
                        PaymentReceiptV2Error.InvalidTypeOrVersion
                    )
            val receipt = PaymentReceiptV2(
                requestId = root.requireString("request_id"),
                requestHash = root.requireString("request_hash"),
                txId = root.requireString("tx_id"),
                network = network,
                recipientAddress = root.requireString("recipient_address"),
                amountSompi = root.requireLong("amount_sompi"),
                paidAtMillis = root.requireLong("paid_at_millis"),
                payerIdentityAddress = root.requireString("payer_identity_address"),
                payerIdentitySignature = root.requireString("payer_identity_signature"),
            )
            // The receipt is re-serialized and compared byte for byte with the input, so any
            // difference, such as reordered keys or different spacing, is rejected.
            if (receipt.canonicalSignedJson() != raw) {
                throw PaymentReceiptV2Exception(PaymentReceiptV2Error.NonCanonicalJson)
            }
            return receipt
        } catch (error: PaymentCanonicalJsonException) {
            throw PaymentReceiptV2Exception(
                when (error.reason) {
                    PaymentCanonicalJsonError.InvalidJson -> PaymentReceiptV2Error.InvalidJson
                    PaymentCanonicalJsonError.MissingOrInvalidField ->
                        PaymentReceiptV2Error.MissingOrInvalidField
                }
            )
        }
    }

    /**
     * The unsigned form leaves out payer_identity_signature, so signableMessage can be built
     * before a signature exists. type and version come from the constants, not from the receipt.
     */
    internal fun canonicalJson(
        value: PaymentReceiptV2,
        includeSignature: Boolean,
    ): String {
        val entries = buildList {
            add("amount_sompi" to CanonicalValue.Integer(value.amountSompi))
            add("network" to CanonicalValue.Text(value.network.wireName))
            add("paid_at_millis" to CanonicalValue.Integer(value.paidAtMillis))
            add(
                "payer_identity_address" to
                    CanonicalValue.Text(value.payerIdentityAddress)
            )
            add("recipient_address" to CanonicalValue.Text(value.recipientAddress))
            add("request_hash" to CanonicalValue.Text(value.requestHash))
            add("request_id" to CanonicalValue.Text(value.requestId))
            add("tx_id" to CanonicalValue.Text(value.txId))
            add("type" to CanonicalValue.Text(PaymentReceiptV2.type))
            add("version" to CanonicalValue.Integer(PaymentReceiptV2.version))
            if (includeSignature) {
                add(
                    "payer_identity_signature" to
                        CanonicalValue.Text(value.payerIdentitySignature)
                )
            }
        }
        return canonicalObject(entries)
    }

    /**
     * Returns normally only if every check passes. The order of the checks decides which reason a
     * caller sees: a malformed txId reports InvalidTransaction even when the signature is also
     * bad.
     */
    fun validate(
        receipt: PaymentReceiptV2,
        request: PaymentRequestV2,
        expectedPayerIdentityAddress: String,
        expectedPayerIdentityPublicKeyHex: String,
        crypto: PaymentRequestV2Crypto,
    ) {
        if (!receipt.requestId.isAsciiIdentifier(16, 128)) {
            throw PaymentReceiptV2Exception(PaymentReceiptV2Error.InvalidRequestId)
        }
        // Zero or negative timestamps and amounts are rejected here.
        if (
            !receipt.txId.isLowerHex(32) ||
            receipt.paidAtMillis <= 0 ||
            receipt.amountSompi <= 0
        ) {
            throw PaymentReceiptV2Exception(PaymentReceiptV2Error.InvalidTransaction)
        }
        val recipient = KaspaAddress.decode(receipt.recipientAddress)
        // The hash is recomputed from the request's signed JSON. If hashing throws, the value is
        // null, never equals the receipt's hash, and the binding check below fails.
        val requestHash =
            runCatching { crypto.blake2b256Utf8Hex(request.canonicalSignedJson()) }
                .getOrNull()
                ?.lowercase()
        // The recipient must decode as a pubkey address under the network's payment prefix and
        // must already be trimmed and lower-case. A leading space or upper-case letters fail even
        // when the address decodes.
        if (
            !receipt.requestHash.isLowerHex(32) ||
            recipient == null ||
            recipient.type != KaspaAddressType.PubKey ||
            recipient.hrp != receipt.network.paymentHrp ||
            receipt.recipientAddress != receipt.recipientAddress.trim() ||
            receipt.recipientAddress != receipt.recipientAddress.lowercase()
        ) {
            throw PaymentReceiptV2Exception(PaymentReceiptV2Error.InvalidRequestBinding)
        }
        // A request with a null amountSompi accepts any positive amount. Otherwise the amounts
        // must match exactly: request 500 against receipt 501 fails.
        if (
            receipt.requestId != request.requestId ||
            receipt.network != request.network ||
            receipt.recipientAddress != request.recipientAddress ||
            (request.amountSompi != null && request.amountSompi != receipt.amountSompi) ||
            requestHash != receipt.requestHash
        ) {
            throw PaymentReceiptV2Exception(PaymentReceiptV2Error.InvalidRequestBinding)
        }
        if (!receipt.payerIdentitySignature.isLowerHex(64)) {
            throw PaymentReceiptV2Exception(PaymentReceiptV2Error.InvalidSignature)
        }
        // The expected values are normalized here, but the receipt's address is not; it must
        // already equal the trimmed, lower-case form.
        val trustedAddress = expectedPayerIdentityAddress.trim().lowercase()
        val trustedPublicKey = expectedPayerIdentityPublicKeyHex.trim().lowercase()
        val payer = KaspaAddress.decode(receipt.payerIdentityAddress)
        // The decoded payload must equal the expected key, which ties the address to the public
        // key that verifies the signature.
        if (
            receipt.payerIdentityAddress != trustedAddress ||
            receipt.payerIdentityAddress != receipt.payerIdentityAddress.trim() ||
            receipt.payerIdentityAddress != receipt.payerIdentityAddress.lowercase() ||
            !trustedPublicKey.isLowerHex(32) ||
            payer == null ||
            payer.type != KaspaAddressType.PubKey ||
            payer.hrp != receipt.network.paymentHrp ||
            payer.payload.toHex() != trustedPublicKey
        ) {
            throw PaymentReceiptV2Exception(PaymentReceiptV2Error.WrongIdentity)
        }
        // An exception from the verifier counts as a failed verification instead of propagating.
        if (
            runCatching {
                crypto.verifyRawUtf8(
                    trustedPublicKey,
                    receipt.signableMessage(),
                    receipt.payerIdentitySignature,
                )
            }.getOrDefault(false).not()
        ) {
            throw PaymentReceiptV2Exception(PaymentReceiptV2Error.InvalidSignature)
        }
    }
}
