/*
 * Converts a direct-invite recovery vault between canonical JSON bytes and typed payloads, and
 * decodes the encrypted envelope and plaintext wrapper that travel with it. decodeVault parses the
 * root and hands each record to decodeRecord, which passes nested objects to small decode helpers.
 * encodeVault runs the matching encode helpers, enforces the same count and byte caps, and then
 * decodes its own output before returning it. Fields are checked against exact key sets, fixed
 * constant strings, regex patterns, numeric ranges and SHA-256 cross-checks. Every rejection is
 * thrown as DirectInviteRecoveryV3CodecException tagged InvalidValue, InputTooLarge or
 * DecodedValueTooLarge. The object holds only immutable regexes, key sets and one constant, so
 * calls share no mutable state.
 */
package com.alnemex.android.growth

internal object DirectInviteRecoveryV3ModelCodec {
    private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    /**
     * record_id must be 1 to 192 characters drawn from ASCII letters, digits and the four marks .
     * _ : -; Regex.matches already demands a whole-string match, so the anchors only restate that.
     */
    private val identifierPattern = Regex("^[A-Za-z0-9._:-]{1,192}$")
    /**
     * Applied to both expected_full_alias and observed_full_alias: a fixed prefix, exactly 16
     * lowercase hex digits and a fixed suffix, 27 characters in all.
     */
    private val aliasPattern = Regex("^crin_[0-9a-f]{16}__kbs1$")
    /**
     * transfer_id is the 13-character prefix followed by exactly 64 lowercase hex digits, 77
     * characters in total.
     */
    private val transferIdPattern = Regex("^b06-transfer-[0-9a-f]{64}$")
    /**
     * A slug is exactly 24 base64url-alphabet characters with no padding; validateSlug adds a
     * decode check on top of this pattern.
     */
    private val slugPattern = Regex("^[A-Za-z0-9_-]{24}$")
    /**
     * The only optional record key, named once so that decodeRecord and encodeRecord cannot
     * disagree on its spelling.
     */
    private const val senderRecipientLabelField = "sender_recipient_label"

    /**
     * The vault root must carry exactly these three keys; decodeVault rejects a root with a
     * missing or extra key.
     */
    private val vaultFields = setOf(
        "format_id",
        "vault_revision",
        "records",
    )

    /**
     * All 25 keys are passed as required on every record, so nullable values must appear as
     * explicit JSON null rather than be left out. encodeRecord writes the same 25 names, so adding
     * a field means changing this set, decodeRecord and encodeRecord together.
     */
    private val recordFields = setOf(
        "record_id",
        "role",
        "wallet_binding_hash",
        "wallet_revision",
        "wallet_session_epoch_hash",
        "record_revision",
        "pause_reason",
        "flow_phase",
        "claimant_flow_phase",
        "handoff_delivery_status",
        "peer_binding_hash",
        "prepared_requests",
        "authenticated_responses",
        "bootstrap_ciphertext",
        "owner_handoff",
        "handoff_transport",
        "receipt_verification",
        "materialization",
        "security_terminal_reason_code",
        "security_evidence",
        "legacy_transfer",
        "created_at_epoch_ms",
        "updated_at_epoch_ms",
        "invite_slug",
        "inspect_recovery",
    )

    /**
     * The 27 keys of handoff_transport. Five of them carry fixed values: three constant strings
     * plus recovery_only (true) and signed_transaction_byte_replay_required (false). These are
     * checked on decode and written as literals on encode.
     */
    private val handoffFields = setOf(
        "expected_full_alias",
        "observed_full_alias",
        "route_observation",
        "route_alias_sha256",
        "authenticated_contextual_sender_binding_hash",
        "inner_payload_b64url",
        "inner_payload_sha256",
        "inner_payload_decoded_bytes",
        "plaintext_wrapper",
        "plaintext_wrapper_decoded_bytes",
        "outer_payload_wire",
        "outer_payload_decoded_bytes",
        "encryption_state",
        "enqueued_at_epoch_ms",
        "expires_at_epoch_ms",
        "prepared_tx_id",
        "submitted_tx_id",
        "observed_tx_id",
        "observed_payload_sha256",
        "dedupe_revision",
        "attempt_count",
        "next_attempt_at_epoch_ms",
        "last_transport_result",
        "recovery_only",
        "ambiguous_recovery",
        "definite_nonacceptance_repost",
        "signed_transaction_byte_replay_required",
    )

    /**
     * Order matters here: the byte cap and root shape are checked first, then the record count,
     * then each record, and only then the ordering across records. A malformed record therefore
     * fails with its own records[i] message before any ordering complaint.
     */
    fun decodeVault(bytes: ByteArray): DirectInviteRecoveryV3VaultPayload {
        // The raw input is capped at 1048576 bytes before parsing, the same cap encodeVault
        // applies to its output.
        val root = DirectInviteRecoveryV3CanonicalJson
            .decodeCanonical(bytes, 1048576)
            .requireObject("recovery vault")
        root.requireExactFields(vaultFields, "recovery vault")
        root.requireConstant("format_id", "alnemex-contact-growth-direct-invite-recovery-v3")
        // vault_revision may be zero but not negative, matching the check in encodeVault.
        val vaultRevision = root.nonNegativeLong("vault_revision")
        val records = root.required("records").requireArray("records")
            .let { array ->
                if (array.size > 64) {
                    invalid("too many records")
                }
                // The index is threaded into each error context, so a failure in the third element
                // reports records[2].
                array.mapIndexed { index, value ->
                    decodeRecord(value.requireObject("records[$index]"), index)
                }
            }
        // Runs on the decoded list, so record_id has already matched identifierPattern when the
        // ordering is compared.
        records.requireSortedUniqueRecords()
        return DirectInviteRecoveryV3VaultPayload(vaultRevision, records)
    }

    /**
     * Mirrors every decodeVault rule it can check before producing bytes. The caller must already
     * supply records in strictly ascending record_id order, because nothing here sorts them.
     */
    fun encodeVault(value: DirectInviteRecoveryV3VaultPayload): ByteArray {
        // Rejects a negative revision up front instead of emitting bytes that decodeVault would
        // refuse.
        if (value.vaultRevision < 0) invalid("vault_revision must be non-negative")
        if (value.records.size > 64) {
            invalid("too many records")
        }
        // With 0 or 1 record this passes trivially. Duplicate ids or a descending pair throw
        // InvalidValue.
        value.records.requireSortedUniqueRecords()
        // Each record object is encoded to bytes here only to measure it. The object itself is
        // kept for the outer array, so each record gets serialized once more inside the vault.
        val encoded = value.records.mapIndexed { index, record ->
            val recordObject = encodeRecord(record)
            val bytes = DirectInviteRecoveryV3CanonicalJson.encode(recordObject)
            // This is the same 131072-byte per-record limit that decodeRecord enforces on its
            // canonical re-encoding, so a record that passes here fits on decode too.
            if (bytes.size > 131072) {
                throw DirectInviteRecoveryV3CodecException(
                    DirectInviteRecoveryV3CodecFailure.InputTooLarge,
                    "records[$index] exceeds the record byte limit",
                )
            }
            recordObject
        }
        // The keys are listed in ascending order, and format_id repeats the exact literal that
        // decodeVault requires.
        val output = DirectInviteRecoveryV3CanonicalJson.encode(
            DirectInviteRecoveryV3CanonicalJson.objectValue(
                "format_id" to DirectInviteRecoveryV3JsonString("alnemex-contact-growth-direct-invite-recovery-v3"),
                "records" to DirectInviteRecoveryV3CanonicalJson.arrayValue(encoded),
                "vault_revision" to DirectInviteRecoveryV3JsonLong(value.vaultRevision),
            ),
        )
        // The total cap equals the input cap that decodeVault passes to decodeCanonical, so any
        // output that survives this check can be read back.
        if (output.size > 1048576) {
            throw DirectInviteRecoveryV3CodecException(
                DirectInviteRecoveryV3CodecFailure.InputTooLarge,
                "encoded vault exceeds the byte limit",
            )
        }
        // The encoded vault must decode again under the same rules.
        decodeVault(output)
        // The round-trip result is discarded; only its exceptions matter. encodeRecord does not
        // check rules such as identifierPattern on record_id, the hash formats or validateSlug, so
        // a record that breaks one of those fails here and no bytes are returned.
        return output
    }

    /**
     * Serializes one record with the same 131072-byte cap. Unlike encodeVault it runs no decode
     * round trip and no ordering check, so only the sender label check inside encodeRecord and the
     * size limit apply.
     */
    internal fun encodeCanonicalRecord(value: DirectInviteRecoveryV3Record): ByteArray {
        val output = DirectInviteRecoveryV3CanonicalJson.encode(encodeRecord(value))
        if (output.size > 131072) {
            throw DirectInviteRecoveryV3CodecException(
                DirectInviteRecoveryV3CodecFailure.InputTooLarge,
                "record exceeds the byte limit",
            )
        }
        return output
    }

    /**
     * Parses the outer encrypted envelope without decrypting it. The input is capped at 1398224
     * bytes, exactly four keys are required, algorithm must be A256GCM and envelope_version must
     * be 3.
     */
    fun decodeEnvelope(bytes: ByteArray): DirectInviteRecoveryV3EncryptedEnvelope {
        val root = DirectInviteRecoveryV3CanonicalJson
            .decodeCanonical(bytes, 1398224)
            .requireObject("encrypted envelope")
        root.requireExactFields(
            setOf("algorithm", "ciphertext_b64url", "envelope_version", "nonce_b64url"),
            "encrypted envelope",
        )
        root.requireConstant("algorithm", "A256GCM")
        // requireLong fails on a non-integer value first. Any other integer, such as 2 or 4, is
        // then rejected with its own message.
        if (root.required("envelope_version").requireLong("envelope_version") != 3L) {
            invalid("envelope_version must be 3")
        }
        val ciphertextValue = root.string("ciphertext_b64url")
        // The ciphertext is decoded with a cap of 1048592 bytes, 16 more than the vault byte
        // limit.
        val ciphertext = DirectInviteRecoveryV3Base64Url.decodeCanonical(
            ciphertextValue,
            1048592,
        )
        // Both lengths are tested. Sixteen bytes need ceil(16 × 4 / 3) = 22 unpadded base64url
        // characters, so anything shorter cannot hold a 16-byte tag.
        if (ciphertextValue.length < 22 || ciphertext.size < 16) invalid("ciphertext must contain a GCM tag")
        val nonceValue = root.string("nonce_b64url")
        // The nonce is decoded with a cap of 12 bytes.
        val nonce = DirectInviteRecoveryV3Base64Url.decodeCanonical(
            nonceValue,
            12,
        )
        // Twelve bytes encode to exactly 12 / 3 × 4 = 16 characters with no padding, so a valid
        // nonce satisfies both tests at once. A 15- or 17-character string fails.
        if (nonceValue.length != 16 || nonce.size != 12) {
            invalid("nonce must be exactly 12 bytes")
        }
        // Only raw ciphertext and nonce bytes are returned; authentication and decryption happen
        // elsewhere.
        return DirectInviteRecoveryV3EncryptedEnvelope(ciphertext, nonce)
    }

    /**
     * Parses the decrypted plaintext wrapper with a 43781-byte input cap and exactly three keys.
     * content_type and protocol_version are pinned, and the payload goes through
     * decodeHandoffPayload so its size limits apply.
     */
    fun decodePlaintextWrapper(bytes: ByteArray): DirectInviteRecoveryV3PlaintextWrapper {
        val root = DirectInviteRecoveryV3CanonicalJson
            .decodeCanonical(bytes, 43781)
            .requireObject("plaintext wrapper")
        root.requireExactFields(
            setOf("content_type", "payload_b64url", "protocol_version"),
            "plaintext wrapper",
        )
        root.requireConstant("content_type", "kasia/direct-invite-handoff-v1")
        if (root.required("protocol_version").requireLong("protocol_version") != 1L) {
            invalid("protocol_version must be 1")
        }
        return DirectInviteRecoveryV3PlaintextWrapper(
            decodeHandoffPayload(root.string("payload_b64url")),
        )
    }

    /**
     * Shared with other code through internal visibility so every caller gets the same bounds. At
     * most 32768 bytes are allowed, which take ceil(32768 × 4 / 3) = 43691 unpadded characters.
     * The character check runs before decoding, so a 43692-character string fails with
     * DecodedValueTooLarge without any decoding work.
     */
    internal fun decodeHandoffPayload(value: String): ByteArray {
        if (value.length > 43691) {
            throw DirectInviteRecoveryV3CodecException(
                DirectInviteRecoveryV3CodecFailure.DecodedValueTooLarge,
                "handoff payload exceeds the base64url character limit",
            )
        }
        return DirectInviteRecoveryV3Base64Url.decodeCanonical(
            value,
            32768,
        )
    }

    // Stored handoff payloads are only bounded by the record byte limit.
    private fun decodeStructuralHandoffPayload(value: String): ByteArray =
        DirectInviteRecoveryV3Base64Url.decodeCanonical(
            value,
            131072,
        )

    /**
     * The key set is checked first, then the overall size, then each field in constructor order.
     * Every error context names records[index].
     */
    private fun decodeRecord(
        root: DirectInviteRecoveryV3JsonObject,
        index: Int,
    ): DirectInviteRecoveryV3Record {
        // recordFields is passed as the required set and sender_recipient_label as the only
        // optional key.
        root.requireRequiredAndOptionalFields(
            recordFields,
            setOf(senderRecipientLabelField),
            "records[$index]",
        )
        // The size is measured on the canonical re-encoding of the parsed object, which is the
        // same measure encodeVault applies to a record. The limit therefore does not depend on how
        // the input bytes were laid out.
        val encoded = DirectInviteRecoveryV3CanonicalJson.encode(root)
        if (encoded.size > 131072) {
            throw DirectInviteRecoveryV3CodecException(
                DirectInviteRecoveryV3CodecFailure.InputTooLarge,
                "records[$index] exceeds the record byte limit",
            )
        }
        // fromWire is applied only when the value is a string; JSON null stays null.
        val claimantFlowPhase = root.nullableString("claimant_flow_phase")
            ?.let(DirectInviteRecoveryV3ClaimantFlowPhase::fromWire)
        // Hashes go through sha256 or nullableSha256, and numbers through range helpers.
        // wallet_revision and both timestamps must be greater than zero, while record_revision may
        // be zero. Nested nullable objects go through decodeNullableObject with their own decoder.
        return DirectInviteRecoveryV3Record(
            recordId = root.string("record_id").also { it.requirePattern(identifierPattern, "record_id") },
            role = root.string("role").let(DirectInviteRecoveryV3Role::fromWire),
            walletBindingHash = root.sha256("wallet_binding_hash"),
            walletRevision = root.positiveLong("wallet_revision"),
            walletSessionEpochHash = root.sha256("wallet_session_epoch_hash"),
            recordRevision = root.nonNegativeLong("record_revision"),
            pauseReason = root.string("pause_reason").let(DirectInviteRecoveryV3PauseReason::fromWire),
            flowPhase = root.string("flow_phase").let(DirectInviteRecoveryV3FlowPhase::fromWire),
            claimantFlowPhase = claimantFlowPhase,
            handoffDeliveryStatus = root.nullableString("handoff_delivery_status")
                ?.let(DirectInviteRecoveryV3DeliveryStatus::fromWire),
            peerBindingHash = root.nullableSha256("peer_binding_hash"),
            preparedRequests = decodePreparedRequests(
                root.required("prepared_requests").requireObject("prepared_requests"),
            ),
            authenticatedResponses = decodeAuthenticatedResponses(
                root.required("authenticated_responses").requireObject("authenticated_responses"),
            ),
            bootstrapCiphertext = decodeNullableExactWire(root.required("bootstrap_ciphertext"), "bootstrap_ciphertext"),
            ownerHandoff = decodeNullableExactWire(root.required("owner_handoff"), "owner_handoff"),
            handoffTransport = root.required("handoff_transport").decodeNullableObject("handoff_transport", ::decodeHandoffTransport),
            receiptVerification = root.required("receipt_verification")
                .decodeNullableObject("receipt_verification", ::decodeReceipt),
            materialization = root.required("materialization").decodeNullableObject("materialization", ::decodeMaterialization),
            securityTerminalReasonCode = root.nullableString("security_terminal_reason_code")
                ?.let(DirectInviteRecoveryV3SecurityReason::fromWire),
            securityEvidence = root.required("security_evidence")
                .decodeNullableObject("security_evidence", ::decodeSecurityEvidence),
            legacyTransfer = root.required("legacy_transfer")
                .decodeNullableObject("legacy_transfer", ::decodeLegacyTransfer),
            createdAtEpochMs = root.positiveLong("created_at_epoch_ms"),
            updatedAtEpochMs = root.positiveLong("updated_at_epoch_ms"),
            inviteSlug = root.nullableString("invite_slug")?.also(::validateSlug),
            inspectRecovery = root.required("inspect_recovery")
                .decodeNullableObject("inspect_recovery", ::decodeInspectRecovery),
            senderRecipientLabel = root.get(senderRecipientLabelField)
                ?.requireString(senderRecipientLabelField)
                ?.also { label ->
                    if (!DirectInviteSenderRecipientLabel.isCanonical(label)) {
                        invalid("sender_recipient_label has an invalid value")
                    }
                },
        )
    }

    /**
     * The label check repeats the decode rule, so the encoder never writes a label that
     * decodeRecord would refuse. Other field rules are left to decodeVault, which encodeVault runs
     * on its own output.
     */
    private fun encodeRecord(value: DirectInviteRecoveryV3Record): DirectInviteRecoveryV3JsonObject {
        value.senderRecipientLabel?.let { label ->
            if (!DirectInviteSenderRecipientLabel.isCanonical(label)) {
                invalid("sender_recipient_label has an invalid value")
            }
        }
        // The entries are written in ascending key order. The list is mutable only so that the
        // optional label can be appended.
        val fields = mutableListOf(
            "authenticated_responses" to encodeAuthenticatedResponses(value.authenticatedResponses),
            "bootstrap_ciphertext" to value.bootstrapCiphertext.encodeNullableExactWire(),
            "claimant_flow_phase" to jsonString(value.claimantFlowPhase?.wireValue),
            "created_at_epoch_ms" to DirectInviteRecoveryV3JsonLong(value.createdAtEpochMs),
            "flow_phase" to DirectInviteRecoveryV3JsonString(value.flowPhase.wireValue),
            "handoff_delivery_status" to jsonString(value.handoffDeliveryStatus?.wireValue),
            "handoff_transport" to jsonObject(value.handoffTransport?.encodeHandoffTransport()),
            "inspect_recovery" to jsonObject(value.inspectRecovery?.encodeInspectRecovery()),
            "invite_slug" to jsonString(value.inviteSlug),
            "legacy_transfer" to jsonObject(value.legacyTransfer?.encodeLegacyTransfer()),
            "materialization" to jsonObject(value.materialization?.encodeMaterialization()),
            "owner_handoff" to value.ownerHandoff.encodeNullableExactWire(),
            "pause_reason" to DirectInviteRecoveryV3JsonString(value.pauseReason.wireValue),
            "peer_binding_hash" to jsonString(value.peerBindingHash),
            "prepared_requests" to encodePreparedRequests(value.preparedRequests),
            "receipt_verification" to jsonObject(value.receiptVerification?.encodeReceipt()),
            "record_id" to DirectInviteRecoveryV3JsonString(value.recordId),
            "record_revision" to DirectInviteRecoveryV3JsonLong(value.recordRevision),
            "role" to DirectInviteRecoveryV3JsonString(value.role.wireValue),
            "security_evidence" to jsonObject(value.securityEvidence?.encodeSecurityEvidence()),
            "security_terminal_reason_code" to jsonString(value.securityTerminalReasonCode?.wireValue),
            "updated_at_epoch_ms" to DirectInviteRecoveryV3JsonLong(value.updatedAtEpochMs),
            "wallet_binding_hash" to DirectInviteRecoveryV3JsonString(value.walletBindingHash),
            "wallet_revision" to DirectInviteRecoveryV3JsonLong(value.walletRevision),
            "wallet_session_epoch_hash" to DirectInviteRecoveryV3JsonString(value.walletSessionEpochHash),
        )
        // The label key is added only when a value exists, so a record without a label omits the
        // key entirely instead of writing null.
        value.senderRecipientLabel?.let { label ->
            fields += senderRecipientLabelField to DirectInviteRecoveryV3JsonString(label)
        }
        return DirectInviteRecoveryV3CanonicalJson.objectValue(*fields.toTypedArray())
    }

    /**
     * Exactly the keys create, claim and revoke are required. Each must be JSON null or a valid
     * exact wire, and errors are prefixed with prepared_requests.
     */
    private fun decodePreparedRequests(
        root: DirectInviteRecoveryV3JsonObject,
    ): DirectInviteRecoveryV3PreparedRequests {
        root.requireExactFields(setOf("create", "claim", "revoke"), "prepared_requests")
        return DirectInviteRecoveryV3PreparedRequests(
            create = decodeNullableExactWire(root.required("create"), "prepared_requests.create"),
            claim = decodeNullableExactWire(root.required("claim"), "prepared_requests.claim"),
            revoke = decodeNullableExactWire(root.required("revoke"), "prepared_requests.revoke"),
        )
    }

    /**
     * The keys are written alphabetically (claim, create, revoke), not in the order the decoder
     * lists them.
     */
    private fun encodePreparedRequests(value: DirectInviteRecoveryV3PreparedRequests): DirectInviteRecoveryV3JsonObject =
        DirectInviteRecoveryV3CanonicalJson.objectValue(
            "claim" to value.claim.encodeNullableExactWire(),
            "create" to value.create.encodeNullableExactWire(),
            "revoke" to value.revoke.encodeNullableExactWire(),
        )

    /**
     * Same pattern as the prepared requests, using the keys create, inspect and claim.
     */
    private fun decodeAuthenticatedResponses(
        root: DirectInviteRecoveryV3JsonObject,
    ): DirectInviteRecoveryV3AuthenticatedResponses {
        root.requireExactFields(setOf("create", "inspect", "claim"), "authenticated_responses")
        return DirectInviteRecoveryV3AuthenticatedResponses(
            create = decodeNullableExactWire(root.required("create"), "authenticated_responses.create"),
            inspect = decodeNullableExactWire(root.required("inspect"), "authenticated_responses.inspect"),
            claim = decodeNullableExactWire(root.required("claim"), "authenticated_responses.claim"),
        )
    }

    /**
     * The keys are written alphabetically: claim, create, inspect.
     */
    private fun encodeAuthenticatedResponses(
        value: DirectInviteRecoveryV3AuthenticatedResponses,
    ): DirectInviteRecoveryV3JsonObject =
        DirectInviteRecoveryV3CanonicalJson.objectValue(
            "claim" to value.claim.encodeNullableExactWire(),
            "create" to value.create.encodeNullableExactWire(),
            "inspect" to value.inspect.encodeNullableExactWire(),
        )

    /**
     * Decodes a byte blob stored with its own digest. The bytes are decoded with a cap of 131072,
     * then SHA-256 is recomputed and compared with the stored value.
     */
    private fun decodeExactWire(
        root: DirectInviteRecoveryV3JsonObject,
        context: String,
    ): DirectInviteRecoveryV3ExactWire {
        root.requireExactFields(setOf("wire_b64url", "wire_sha256"), context)
        val wire = DirectInviteRecoveryV3Base64Url.decodeCanonical(
            root.string("wire_b64url"),
            131072,
        )
        // This is a plain string comparison, so the stored digest must equal sha256Hex of the
        // decoded bytes character for character. A blob whose bytes were altered but whose hash
        // was left stale is rejected with "<context> wire hash mismatch".
        if (root.sha256("wire_sha256") != wire.sha256Hex()) {
            invalid("$context wire hash mismatch")
        }
        return DirectInviteRecoveryV3ExactWire(wire)
    }

    /**
     * JSON null means the wire is absent. Any other value must be an object; a string or number
     * fails in requireObject with the given context.
     */
    private fun decodeNullableExactWire(
        value: DirectInviteRecoveryV3JsonValue,
        context: String,
    ): DirectInviteRecoveryV3ExactWire? = when (value) {
        DirectInviteRecoveryV3JsonNull -> null
        else -> decodeExactWire(value.requireObject(context), context)
    }

    /**
     * Writes the wire's own wireBase64Url and wireSha256 values, so the digest emitted is whatever
     * the DirectInviteRecoveryV3ExactWire instance carries.
     */
    private fun DirectInviteRecoveryV3ExactWire.encodeExactWire(): DirectInviteRecoveryV3JsonObject =
        DirectInviteRecoveryV3CanonicalJson.objectValue(
            "wire_b64url" to DirectInviteRecoveryV3JsonString(wireBase64Url),
            "wire_sha256" to DirectInviteRecoveryV3JsonString(wireSha256),
        )

    /**
     * A null wire becomes JSON null, the mirror of decodeNullableExactWire.
     */
    private fun DirectInviteRecoveryV3ExactWire?.encodeNullableExactWire(): DirectInviteRecoveryV3JsonValue =
        this?.encodeExactWire() ?: DirectInviteRecoveryV3JsonNull

    /**
     * Six keys are required. Only status and verification_attempt_revision must be non-null.
     */
    private fun decodeReceipt(
        root: DirectInviteRecoveryV3JsonObject,
    ): DirectInviteRecoveryV3ReceiptVerification {
        root.requireExactFields(
            setOf(
                "status",
                "receipt_binding_hash",
                "prepared_verification_request",
                "authenticated_verification_response",
                "online_verified_at_epoch_ms",
                "verification_attempt_revision",
            ),
            "receipt_verification",
        )
        // online_verified_at_epoch_ms is either null or greater than zero, while
        // verification_attempt_revision may be zero.
        return DirectInviteRecoveryV3ReceiptVerification(
            status = root.string("status").let(DirectInviteRecoveryV3ReceiptStatus::fromWire),
            receiptBindingHash = root.nullableSha256("receipt_binding_hash"),
            preparedVerificationRequest = decodeNullableExactWire(
                root.required("prepared_verification_request"),
                "prepared_verification_request",
            ),
            authenticatedVerificationResponse = decodeNullableExactWire(
                root.required("authenticated_verification_response"),
                "authenticated_verification_response",
            ),
            onlineVerifiedAtEpochMs = root.nullablePositiveLong("online_verified_at_epoch_ms"),
            verificationAttemptRevision = root.nonNegativeLong("verification_attempt_revision"),
        )
    }

    /**
     * The keys are written in ascending order, and null values stay as explicit nulls through the
     * helpers jsonLong and jsonString.
     */
    private fun DirectInviteRecoveryV3ReceiptVerification.encodeReceipt(): DirectInviteRecoveryV3JsonObject =
        DirectInviteRecoveryV3CanonicalJson.objectValue(
            "authenticated_verification_response" to
                authenticatedVerificationResponse.encodeNullableExactWire(),
            "online_verified_at_epoch_ms" to jsonLong(onlineVerifiedAtEpochMs),
            "prepared_verification_request" to preparedVerificationRequest.encodeNullableExactWire(),
            "receipt_binding_hash" to jsonString(receiptBindingHash),
            "status" to DirectInviteRecoveryV3JsonString(status.wireValue),
            "verification_attempt_revision" to
                DirectInviteRecoveryV3JsonLong(verificationAttemptRevision),
        )

    /**
     * Five keys are required. chat_enabled must be a JSON boolean, and status and
     * peer_barrier_state must be present strings.
     */
    private fun decodeMaterialization(
        root: DirectInviteRecoveryV3JsonObject,
    ): DirectInviteRecoveryV3Materialization {
        root.requireExactFields(
            setOf(
                "status",
                "local_contact_id_hash",
                "materialized_at_epoch_ms",
                "chat_enabled",
                "peer_barrier_state",
            ),
            "materialization",
        )
        return DirectInviteRecoveryV3Materialization(
            status = root.string("status").let(DirectInviteRecoveryV3MaterializationStatus::fromWire),
            localContactIdHash = root.nullableSha256("local_contact_id_hash"),
            materializedAtEpochMs = root.nullablePositiveLong("materialized_at_epoch_ms"),
            chatEnabled = root.required("chat_enabled").requireBoolean("chat_enabled"),
            peerBarrierState = root.string("peer_barrier_state")
                .let(DirectInviteRecoveryV3PeerBarrierState::fromWire),
        )
    }

    private fun DirectInviteRecoveryV3Materialization.encodeMaterialization(): DirectInviteRecoveryV3JsonObject =
        DirectInviteRecoveryV3CanonicalJson.objectValue(
            "chat_enabled" to DirectInviteRecoveryV3JsonBoolean(chatEnabled),
            "local_contact_id_hash" to jsonString(localContactIdHash),
            "materialized_at_epoch_ms" to jsonLong(materializedAtEpochMs),
            "peer_barrier_state" to DirectInviteRecoveryV3JsonString(peerBarrierState.wireValue),
            "status" to DirectInviteRecoveryV3JsonString(status.wireValue),
        )

    /**
     * Only reason_code must be non-null. observed_tx_id is validated with the same SHA-256 check
     * as the hash fields.
     */
    private fun decodeSecurityEvidence(
        root: DirectInviteRecoveryV3JsonObject,
    ): DirectInviteRecoveryV3SecurityEvidence {
        root.requireExactFields(
            setOf("reason_code", "measured_payload_bytes", "payload_sha256", "route_alias_sha256", "observed_tx_id"),
            "security_evidence",
        )
        return DirectInviteRecoveryV3SecurityEvidence(
            reasonCode = root.string("reason_code").let(DirectInviteRecoveryV3SecurityReason::fromWire),
            measuredPayloadBytes = root.nullableNonNegativeLong("measured_payload_bytes"),
            payloadSha256 = root.nullableSha256("payload_sha256"),
            routeAliasSha256 = root.nullableSha256("route_alias_sha256"),
            observedTxId = root.nullableSha256("observed_tx_id"),
        )
    }

    /**
     * The keys are written in ascending order.
     */
    private fun DirectInviteRecoveryV3SecurityEvidence.encodeSecurityEvidence(): DirectInviteRecoveryV3JsonObject =
        DirectInviteRecoveryV3CanonicalJson.objectValue(
            "measured_payload_bytes" to jsonLong(measuredPayloadBytes),
            "observed_tx_id" to jsonString(observedTxId),
            "payload_sha256" to jsonString(payloadSha256),
            "reason_code" to DirectInviteRecoveryV3JsonString(reasonCode.wireValue),
            "route_alias_sha256" to jsonString(routeAliasSha256),
        )

    /**
     * Eight keys are required, three of them fixed strings. Only the transfer id, source hash and
     * three positive numbers are kept.
     */
    private fun decodeLegacyTransfer(
        root: DirectInviteRecoveryV3JsonObject,
    ): DirectInviteRecoveryV3LegacyTransfer {
        root.requireExactFields(
            setOf(
                "source_contract_id",
                "transfer_id",
                "source_record_hash",
                "imported_at_epoch_ms",
                "preinspect_expires_at_epoch_ms",
                "authority_generation",
                "authority_binding_source",
                "cross_field_validation",
            ),
            "legacy_transfer",
        )
        // These three constants are verified but not stored in the model. encodeLegacyTransfer
        // writes the same literals back, so changing one value means editing both places.
        root.requireConstant(
            "source_contract_id",
            "alnemex_contact_growth_pending_invite",
        )
        root.requireConstant(
            "authority_binding_source",
            "same-live-authority-lease-as-target-record",
        )
        root.requireConstant(
            "cross_field_validation",
            "record-id-transfer-id-guards-and-source-expiry-exact",
        )
        // The import time, the pre-inspect expiry and authority_generation must all be greater
        // than zero.
        return DirectInviteRecoveryV3LegacyTransfer(
            transferId = root.string("transfer_id").also { it.requirePattern(transferIdPattern, "transfer_id") },
            sourceRecordHash = root.sha256("source_record_hash"),
            importedAtEpochMs = root.positiveLong("imported_at_epoch_ms"),
            preinspectExpiresAtEpochMs = root.positiveLong("preinspect_expires_at_epoch_ms"),
            authorityGeneration = root.positiveLong("authority_generation"),
        )
    }

    private fun DirectInviteRecoveryV3LegacyTransfer.encodeLegacyTransfer(): DirectInviteRecoveryV3JsonObject =
        DirectInviteRecoveryV3CanonicalJson.objectValue(
            "authority_binding_source" to
                DirectInviteRecoveryV3JsonString("same-live-authority-lease-as-target-record"),
            "authority_generation" to DirectInviteRecoveryV3JsonLong(authorityGeneration),
            "cross_field_validation" to
                DirectInviteRecoveryV3JsonString("record-id-transfer-id-guards-and-source-expiry-exact"),
            "imported_at_epoch_ms" to DirectInviteRecoveryV3JsonLong(importedAtEpochMs),
            "preinspect_expires_at_epoch_ms" to
                DirectInviteRecoveryV3JsonLong(preinspectExpiresAtEpochMs),
            "source_contract_id" to
                DirectInviteRecoveryV3JsonString("alnemex_contact_growth_pending_invite"),
            "source_record_hash" to DirectInviteRecoveryV3JsonString(sourceRecordHash),
            "transfer_id" to DirectInviteRecoveryV3JsonString(transferId),
        )

    /**
     * Every field holds fixed content, so decoding only validates it and returns the singleton
     * DirectInviteRecoveryV3InspectRecovery.
     */
    private fun decodeInspectRecovery(
        root: DirectInviteRecoveryV3JsonObject,
    ): DirectInviteRecoveryV3InspectRecovery {
        root.requireExactFields(
            setOf("method", "path_template", "request_body_b64url", "request_body_sha256", "slug_source", "reconstruction"),
            "inspect_recovery",
        )
        root.requireConstant("method", "GET")
        root.requireConstant("path_template", "/v1/invite-links/{invite_slug}")
        // Both body keys must be present and hold JSON null. A missing key fails in required, and
        // any non-null value fails with "must be null".
        root.requireNull("request_body_b64url")
        root.requireNull("request_body_sha256")
        root.requireConstant("slug_source", "encrypted_record")
        root.requireConstant(
            "reconstruction",
            "substitute-canonical-encrypted-invite-slug",
        )
        return DirectInviteRecoveryV3InspectRecovery
    }

    /**
     * Emits the same fixed content that decodeInspectRecovery demands, so encoded output always
     * passes that check.
     */
    private fun DirectInviteRecoveryV3InspectRecovery.encodeInspectRecovery(): DirectInviteRecoveryV3JsonObject =
        DirectInviteRecoveryV3CanonicalJson.objectValue(
            "method" to DirectInviteRecoveryV3JsonString("GET"),
            "path_template" to
                DirectInviteRecoveryV3JsonString("/v1/invite-links/{invite_slug}"),
            "reconstruction" to
                DirectInviteRecoveryV3JsonString("substitute-canonical-encrypted-invite-slug"),
            "request_body_b64url" to DirectInviteRecoveryV3JsonNull,
            "request_body_sha256" to DirectInviteRecoveryV3JsonNull,
            "slug_source" to
                DirectInviteRecoveryV3JsonString("encrypted_record"),
        )

    /**
     * Checks run in this order: the key set, the five fixed values, the inner payload with its
     * hash and size, the two exact wires with their sizes, the aliases, and then the plain fields.
     */
    private fun decodeHandoffTransport(
        root: DirectInviteRecoveryV3JsonObject,
    ): DirectInviteRecoveryV3HandoffTransport {
        root.requireExactFields(handoffFields, "handoff_transport")
        root.requireConstant(
            "encryption_state",
            "durable_randomized_outer_wire",
        )
        root.requireConstant(
            "ambiguous_recovery",
            "query-prepared-txid-plus-outer-payload-sha-never-reencrypt-or-blind-rebroadcast",
        )
        root.requireConstant(
            "definite_nonacceptance_repost",
            "new-transaction-may-reuse-exact-durable-outer-payload-wire",
        )
        // A stored false is rejected; only true passes.
        if (!root.required("recovery_only").requireBoolean("recovery_only")) {
            invalid("recovery_only must be true")
        }
        // The opposite of recovery_only: a stored true is rejected.
        if (root.required("signed_transaction_byte_replay_required").requireBoolean(
                "signed_transaction_byte_replay_required",
            )
        ) {
            invalid("signed transaction replay must be false")
        }
        // The inner payload is decoded with a cap of 131072 rather than the 32768 used by
        // decodeHandoffPayload, so the stored copy is bounded only by the record cap.
        val innerPayload = decodeStructuralHandoffPayload(root.string("inner_payload_b64url"))
        // Both cross-checks run on the same decoded bytes. For example, a 10-byte payload stored
        // with inner_payload_decoded_bytes = 11 passes the hash check and then fails with "inner
        // payload size mismatch".
        if (root.sha256("inner_payload_sha256") != innerPayload.sha256Hex()) {
            invalid("inner payload hash mismatch")
        }
        if (root.nonNegativeLong("inner_payload_decoded_bytes") != innerPayload.size.toLong()) {
            invalid("inner payload size mismatch")
        }
        // decodeExactWire already verifies this wire's hash. The separate size field must then
        // equal byteCount.
        val plaintextWrapper = decodeExactWire(
            root.required("plaintext_wrapper").requireObject("plaintext_wrapper"),
            "plaintext_wrapper",
        )
        if (root.nonNegativeLong("plaintext_wrapper_decoded_bytes") != plaintextWrapper.byteCount.toLong()) {
            invalid("wrapper size mismatch")
        }
        // Same two-step check for the outer payload: the exact-wire hash inside decodeExactWire,
        // then the stored size against byteCount.
        val outerPayloadWire = decodeExactWire(
            root.required("outer_payload_wire").requireObject("outer_payload_wire"),
            "outer_payload_wire",
        )
        if (root.nonNegativeLong("outer_payload_decoded_bytes") != outerPayloadWire.byteCount.toLong()) {
            invalid("outer payload size mismatch")
        }
        // The expected alias is required; the observed alias may be null. Both must match
        // aliasPattern.
        val expectedFullAlias = root.string("expected_full_alias").also { it.requirePattern(aliasPattern, "expected alias") }
        val observedFullAlias = root.nullableString("observed_full_alias")?.also { it.requirePattern(aliasPattern, "observed alias") }
        // The counters dedupe_revision and attempt_count may be zero, while the three timestamps
        // are null or greater than zero.
        return DirectInviteRecoveryV3HandoffTransport(
            expectedFullAlias = expectedFullAlias,
            observedFullAlias = observedFullAlias,
            routeObservation = root.string("route_observation")
                .let(DirectInviteRecoveryV3RouteObservation::fromWire),
            routeAliasSha256 = root.sha256("route_alias_sha256"),
            authenticatedContextualSenderBindingHash =
                root.nullableSha256("authenticated_contextual_sender_binding_hash"),
            innerPayload = innerPayload,
            plaintextWrapper = plaintextWrapper,
            outerPayloadWire = outerPayloadWire,
            enqueuedAtEpochMs = root.nullablePositiveLong("enqueued_at_epoch_ms"),
            expiresAtEpochMs = root.nullablePositiveLong("expires_at_epoch_ms"),
            preparedTxId = root.nullableSha256("prepared_tx_id"),
            submittedTxId = root.nullableSha256("submitted_tx_id"),
            observedTxId = root.nullableSha256("observed_tx_id"),
            observedPayloadSha256 = root.nullableSha256("observed_payload_sha256"),
            dedupeRevision = root.nonNegativeLong("dedupe_revision"),
            attemptCount = root.nonNegativeLong("attempt_count"),
            nextAttemptAtEpochMs = root.nullablePositiveLong("next_attempt_at_epoch_ms"),
            lastTransportResult = root.string("last_transport_result")
                .let(DirectInviteRecoveryV3TransportResult::fromWire),
        )
    }

    /**
     * innerPayload() is called once, and that single array produces the base64url text, the byte
     * count and the hash, so the three fields always agree on output. The five fixed fields are
     * written as literals, so an encoded transport always passes the decode constant checks.
     */
    private fun DirectInviteRecoveryV3HandoffTransport.encodeHandoffTransport(): DirectInviteRecoveryV3JsonObject {
        val payloadBytes = innerPayload()
        return DirectInviteRecoveryV3CanonicalJson.objectValue(
            "ambiguous_recovery" to
                DirectInviteRecoveryV3JsonString(
                    "query-prepared-txid-plus-outer-payload-sha-never-reencrypt-or-blind-rebroadcast",
                ),
            "attempt_count" to DirectInviteRecoveryV3JsonLong(attemptCount),
            "authenticated_contextual_sender_binding_hash" to
                jsonString(authenticatedContextualSenderBindingHash),
            "dedupe_revision" to DirectInviteRecoveryV3JsonLong(dedupeRevision),
            "definite_nonacceptance_repost" to
                DirectInviteRecoveryV3JsonString(
                    "new-transaction-may-reuse-exact-durable-outer-payload-wire",
                ),
            "encryption_state" to
                DirectInviteRecoveryV3JsonString(
                    "durable_randomized_outer_wire",
                ),
            "enqueued_at_epoch_ms" to jsonLong(enqueuedAtEpochMs),
            "expected_full_alias" to DirectInviteRecoveryV3JsonString(expectedFullAlias),
            "expires_at_epoch_ms" to jsonLong(expiresAtEpochMs),
            "inner_payload_b64url" to
                DirectInviteRecoveryV3JsonString(DirectInviteRecoveryV3Base64Url.encode(payloadBytes)),
            "inner_payload_decoded_bytes" to DirectInviteRecoveryV3JsonLong(payloadBytes.size.toLong()),
            "inner_payload_sha256" to DirectInviteRecoveryV3JsonString(payloadBytes.sha256Hex()),
            "last_transport_result" to DirectInviteRecoveryV3JsonString(lastTransportResult.wireValue),
            "next_attempt_at_epoch_ms" to jsonLong(nextAttemptAtEpochMs),
            "observed_full_alias" to jsonString(observedFullAlias),
            "observed_payload_sha256" to jsonString(observedPayloadSha256),
            "observed_tx_id" to jsonString(observedTxId),
            "outer_payload_decoded_bytes" to
                DirectInviteRecoveryV3JsonLong(outerPayloadWire.byteCount.toLong()),
            "outer_payload_wire" to outerPayloadWire.encodeExactWire(),
            "plaintext_wrapper" to plaintextWrapper.encodeExactWire(),
            "plaintext_wrapper_decoded_bytes" to
                DirectInviteRecoveryV3JsonLong(plaintextWrapper.byteCount.toLong()),
            "prepared_tx_id" to jsonString(preparedTxId),
            "recovery_only" to DirectInviteRecoveryV3JsonBoolean(true),
            "route_alias_sha256" to DirectInviteRecoveryV3JsonString(routeAliasSha256),
            "route_observation" to DirectInviteRecoveryV3JsonString(routeObservation.wireValue),
            "signed_transaction_byte_replay_required" to DirectInviteRecoveryV3JsonBoolean(false),
            "submitted_tx_id" to jsonString(submittedTxId),
        )
    }

    /**
     * Compares each adjacent pair with compareKeys, so equal ids (a duplicate) and any descending
     * pair both fail. An empty or single-element list has no pairs and passes.
     */
    private fun List<DirectInviteRecoveryV3Record>.requireSortedUniqueRecords() {
        zipWithNext().forEach { (left, right) ->
            if (DirectInviteRecoveryV3CanonicalJson.compareKeys(left.recordId, right.recordId) >= 0) {
                invalid("record_id values must be unique and strictly ascending")
            }
        }
    }

    /**
     * The pattern already fixes 24 characters, which decode to 24 × 3 / 4 = 18 bytes. The decode
     * step with a cap of 18 then rejects strings that match the pattern but are not canonical
     * base64url.
     */
    private fun validateSlug(value: String) {
        value.requirePattern(slugPattern, "invite_slug")
        if (DirectInviteRecoveryV3Base64Url.decodeCanonical(
                value,
                18,
            ).size !=
            18
        ) {
            invalid("invite_slug must decode to 18 bytes")
        }
    }

    /**
     * Shared null-or-object handling for nested records: JSON null yields null, and any other
     * value must be an object before the decoder runs.
     */
    private fun <T> DirectInviteRecoveryV3JsonValue.decodeNullableObject(
        context: String,
        decoder: (DirectInviteRecoveryV3JsonObject) -> T,
    ): T? = when (this) {
        DirectInviteRecoveryV3JsonNull -> null
        else -> decoder(requireObject(context))
    }

    /**
     * Comparison is exact and case-sensitive. A missing key or a non-string value fails inside
     * string before any comparison happens.
     */
    private fun DirectInviteRecoveryV3JsonObject.requireConstant(field: String, expected: String) {
        if (string(field) != expected) invalid("$field must equal $expected")
    }

    /**
     * required fails when the key is missing, so this accepts only a key that is present and holds
     * JSON null.
     */
    private fun DirectInviteRecoveryV3JsonObject.requireNull(field: String) {
        if (required(field) != DirectInviteRecoveryV3JsonNull) invalid("$field must be null")
    }

    /**
     * The context string is placed in the error message, so callers pass the field name that
     * failed.
     */
    private fun String.requirePattern(pattern: Regex, context: String) {
        if (!pattern.matches(this)) invalid("$context has an invalid value")
    }

    /**
     * The Nothing return type lets callers use invalid inside expressions. Every rule violation
     * here is tagged InvalidValue; size breaches use InputTooLarge or DecodedValueTooLarge
     * instead.
     */
    private fun invalid(message: String): Nothing =
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.InvalidValue,
            message,
        )
}
