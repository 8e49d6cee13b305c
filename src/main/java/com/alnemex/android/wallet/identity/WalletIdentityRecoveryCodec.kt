/*
 * Builds and opens encrypted recovery archives that hold a signed snapshot of wallet identity
 * contacts, and checks such snapshots. `prepare` runs in this order: feature gate, recovery key
 * check, `validate`, key-id binding, signing, verification, canonical signed JSON, encryption,
 * then canonical archive JSON. `open` runs the same chain in reverse: it parses the archive
 * strictly, decrypts it, parses the signed snapshot strictly, checks network and key binding, and
 * then verifies the signature. Every serialized form has an exact key set and sorted keys. A parse
 * re-encodes what it read and compares it with the input text, so any difference in spacing, key
 * order or escaping is rejected. The object keeps no mutable state between calls.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object WalletIdentityRecoveryCodec {
    /**
     * Written by the archive encoder and required verbatim by `parseCanonicalArchive`.
     */
    private const val ArchiveType = "alnemex_identity_recovery_archive_v1"
    private const val SnapshotType = "alnemex_identity_recovery_snapshot_v1"
    private const val EncryptionAlgorithm = "kasia-ecies-hex-v1"
    private const val EmbeddedNonce = "embedded"
    /**
     * Ciphertext bounds are given in bytes, and `validCiphertext` doubles them into hex
     * characters, so accepted lengths run from 122 to 524410 characters.
     */
    private const val MinimumCiphertextBytes = 61
    private const val MaximumCiphertextBytes = 262205

    /**
     * Produces "kire1_" followed by the 32 lowercase hex digits of a random UUID with its dashes
     * removed, 38 characters in all, which fits the 22..128 range and character set of
     * `validExportId`.
     */
    fun randomExportId(): String = "kire1_${UUID.randomUUID().toString().replace("-", "").lowercase(Locale.US)}"

    /**
     * Takes the first 16 characters of `Hashing.sha256Hex` applied to the hex text of the key,
     * which is the same length that `validate` demands of a snapshot's `recoveryKeyId` through
     * `lowerHex(..., 8)`.
     */
    fun recoveryKeyId(publicKeyHex: String): String = Hashing.sha256Hex(publicKeyHex).take(16)

    /**
     * Accepts exactly 64 lowercase hex characters.
     */
    fun validRecoveryPublicKey(value: String): Boolean = validPublicKey(value)

    fun prepare(
        snapshot: WalletIdentityRecoverySnapshot,
        recoveryPublicKeyHex: String,
        configuration: WalletV2FeatureConfiguration,
        signing: WalletIdentityRecoverySigningDependencies,
        encryptor: WalletIdentityRotationEncryptor,
    ): PreparedWalletIdentityRecoveryArchive {
        // The gate runs before any input check, so on a disabled network even a malformed key or
        // snapshot fails with FeatureDisabled.
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, snapshot.network)) {
            throw failure(WalletIdentityRecoveryFailure.FeatureDisabled)
        }
        if (!validPublicKey(recoveryPublicKeyHex)) {
            throw failure(WalletIdentityRecoveryFailure.InvalidRecoveryKey)
        }
        // The snapshot is fully validated before anything is signed, so no signature is ever made
        // over a snapshot that `open` would reject on validation grounds.
        validate(snapshot)
        // Binds the snapshot to this recovery key. A snapshot whose id was derived from a
        // different key fails with BindingMismatch.
        if (snapshot.recoveryKeyId != recoveryKeyId(recoveryPublicKeyHex)) {
            throw failure(WalletIdentityRecoveryFailure.BindingMismatch)
        }
        // The signer's output is lowercased before the format check. Any exception it throws is
        // reported as InvalidSignature.
        val signature = runCatching {
            signing.signRawUtf8.sign(snapshot.signableMessage()).lowercase(Locale.US)
        }.getOrElse {
            throw failure(WalletIdentityRecoveryFailure.InvalidSignature)
        }
        // The signature must be 128 lowercase hex characters and must verify against the recovery
        // public key over the same message. A verifier that throws is treated as returning false,
        // so a signer holding a different key is caught here, before encryption.
        if (!lowerHex(signature, 64) ||
            runCatching {
                signing.verifyRawUtf8.verify(recoveryPublicKeyHex, snapshot.signableMessage(), signature)
            }.getOrDefault(false) != true
        ) {
            throw failure(WalletIdentityRecoveryFailure.InvalidSignature)
        }
        // The size check uses UTF-8 bytes, because Kotlin's `toByteArray()` defaults to that
        // charset.
        val signedPayload = WalletIdentityRecoveryEnvelope(snapshot, signature).canonicalSignedJson()
        if (signedPayload.isEmpty() || signedPayload.toByteArray().size > 262144) {
            throw failure(WalletIdentityRecoveryFailure.CapacityExceeded)
        }
        // The encryptor gets the public key and the signed JSON. Its hex output is lowercased, so
        // uppercase output still passes, while odd-length or out-of-range output fails as
        // EncryptionFailed.
        val ciphertext = runCatching {
            encryptor.encrypt(recoveryPublicKeyHex, signedPayload).lowercase(Locale.US)
        }.getOrElse {
            throw failure(WalletIdentityRecoveryFailure.EncryptionFailed)
        }
        if (!validCiphertext(ciphertext)) {
            throw failure(WalletIdentityRecoveryFailure.EncryptionFailed)
        }
        val archive = WalletIdentityRecoveryArchive(ciphertext)
        val archiveJson = archive.canonicalJson()
        // This is the same 552960-byte cap that `parseCanonicalArchive` applies, so a prepared
        // archive never fails the size check in `open`.
        if (archiveJson.isEmpty() || archiveJson.toByteArray().size > 552960) {
            throw failure(WalletIdentityRecoveryFailure.CapacityExceeded)
        }
        // Returns the exact canonical string alongside the archive, because `open` requires that
        // string byte for byte.
        return PreparedWalletIdentityRecoveryArchive(archive, archiveJson)
    }

    fun open(
        canonicalArchiveJson: String,
        expectedNetwork: CoreNetwork,
        recoveryPublicKeyHex: String,
        configuration: WalletV2FeatureConfiguration,
        verification: WalletIdentityRotationVerificationDependencies,
        decryptor: WalletIdentityRotationDecryptor,
    ): OpenedWalletIdentityRecoveryArchive {
        // The gate uses `expectedNetwork` because the snapshot's own network is unknown until
        // after decryption.
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, expectedNetwork)) {
            throw failure(WalletIdentityRecoveryFailure.FeatureDisabled)
        }
        if (!validPublicKey(recoveryPublicKeyHex)) {
            throw failure(WalletIdentityRecoveryFailure.InvalidRecoveryKey)
        }
        // The archive is parsed strictly first, so a non-canonical archive never reaches the
        // decryptor.
        val archive = parseCanonicalArchive(canonicalArchiveJson)
        // The decryptor receives only the ciphertext. The public key passed in here is used for
        // binding and signature checks, not for decryption.
        val signedJson = runCatching { decryptor.decrypt(archive.ciphertextHex) }.getOrElse {
            throw failure(WalletIdentityRecoveryFailure.DecryptionFailed)
        }
        // Empty or oversized plaintext is reported as DecryptionFailed, not as InvalidPayload.
        if (signedJson.isEmpty() || signedJson.toByteArray().size > 262144) {
            throw failure(WalletIdentityRecoveryFailure.DecryptionFailed)
        }
        // InvalidPayload and CapacityExceeded from the inner parse become DecryptionFailed, so
        // callers see malformed plaintext the same way as failed decryption. NonCanonicalPayload
        // and every other failure pass through unchanged.
        val envelope = try {
            parseCanonicalSignedSnapshot(signedJson)
        } catch (failure: WalletIdentityRecoveryException) {
            when (failure.failure) {
                WalletIdentityRecoveryFailure.InvalidPayload,
                WalletIdentityRecoveryFailure.CapacityExceeded,
                -> throw failure(WalletIdentityRecoveryFailure.DecryptionFailed)
                else -> throw failure
            }
        }
        val snapshot = envelope.snapshot
        // Both the network and the key id must match. For example, a snapshot prepared for one
        // network and opened with another `expectedNetwork` fails here even when its signature is
        // valid.
        if (snapshot.network != expectedNetwork || snapshot.recoveryKeyId != recoveryKeyId(recoveryPublicKeyHex)) {
            throw failure(WalletIdentityRecoveryFailure.BindingMismatch)
        }
        // A verifier that throws counts as a failed verification, just as in `prepare`.
        val verified = runCatching {
            verification.verifyRawUtf8.verify(
                recoveryPublicKeyHex,
                snapshot.signableMessage(),
                envelope.recoverySignatureHex,
            )
        }.getOrDefault(false)
        if (verified != true) throw failure(WalletIdentityRecoveryFailure.InvalidSignature)
        return OpenedWalletIdentityRecoveryArchive(archive, envelope)
    }

    /**
     * Parses an archive only when it is exactly the text that `canonicalJson(archive)` would
     * produce.
     */
    fun parseCanonicalArchive(raw: String): WalletIdentityRecoveryArchive {
        if (raw.isEmpty() || raw.toByteArray().size > 552960) {
            throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
        val value = runCatching { JSONObject(raw) }.getOrElse {
            throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
        // The key set must match exactly, so an extra key or a missing key fails.
        val expectedKeys = setOf("algorithm", "ciphertext_hex", "nonce", "type", "version")
        // `integer` turns an Int into a Long, so a version read by the parser as Int 1 still
        // equals 1L.
        if (value.keys().asSequence().toSet() != expectedKeys ||
            string(value, "type") != ArchiveType ||
            integer(value, "version") != 1L ||
            string(value, "algorithm") != EncryptionAlgorithm ||
            string(value, "nonce") != EmbeddedNonce
        ) {
            throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
        val ciphertext = string(value, "ciphertext_hex")
            ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        if (!validCiphertext(ciphertext)) throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        val archive = WalletIdentityRecoveryArchive(ciphertext)
        // The archive is re-encoded and compared with the raw input. For example,
        // `{"version":1,...}` written with a space after a colon, or with keys in another order,
        // fails as NonCanonicalPayload even though its content is valid.
        if (archive.canonicalJson() != raw) {
            throw failure(WalletIdentityRecoveryFailure.NonCanonicalPayload)
        }
        return archive
    }

    /**
     * Strict inverse of the signed snapshot encoding: an exact key set, a full `validate`, and a
     * byte-for-byte canonical comparison.
     */
    fun parseCanonicalSignedSnapshot(raw: String): WalletIdentityRecoveryEnvelope {
        if (raw.isEmpty() || raw.toByteArray().size > 262144) {
            throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
        val value = runCatching { JSONObject(raw) }.getOrElse {
            throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
        val expectedKeys = setOf(
            "contacts", "created_at_millis", "export_id", "network",
            "recovery_key_id", "recovery_signature", "type", "version",
        )
        if (value.keys().asSequence().toSet() != expectedKeys ||
            string(value, "type") != SnapshotType ||
            integer(value, "version") != 1L
        ) {
            throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
        // The network is resolved by wire name, and an unknown name fails as InvalidPayload.
        val network = string(value, "network")
            ?.let { wire -> CoreNetwork.entries.find { it.wireName == wire } }
            ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        val array = value.opt("contacts") as? JSONArray
            ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        // The contact count is checked before any contact is parsed, so an oversized array fails
        // as CapacityExceeded without per-entry work.
        if (array.length() > 256) {
            throw failure(WalletIdentityRecoveryFailure.CapacityExceeded)
        }
        // Every element must be a JSON object. Each contact takes the top-level network rather
        // than carrying one of its own.
        val contacts = (0 until array.length()).map { index ->
            parseContact(
                array.opt(index) as? JSONObject ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
                network,
            )
        }
        val signature = string(value, "recovery_signature")
            ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        // Only the format of the signature is checked here. Cryptographic verification happens in
        // `open`.
        if (!lowerHex(signature, 64)) throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        val snapshot = WalletIdentityRecoverySnapshot(
            exportId = string(value, "export_id") ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            network = network,
            recoveryKeyId = string(value, "recovery_key_id")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            createdAtMillis = integer(value, "created_at_millis")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            contacts = contacts,
        )
        // Applies the same rules that `prepare` enforces before signing. Contact ordering errors
        // surface here as NonCanonicalPayload before the textual comparison runs.
        validate(snapshot)
        val envelope = WalletIdentityRecoveryEnvelope(snapshot, signature)
        // Compared only after validation, so a payload that is both invalid and non-canonical
        // reports the validation failure.
        if (envelope.canonicalSignedJson() != raw) {
            throw failure(WalletIdentityRecoveryFailure.NonCanonicalPayload)
        }
        return envelope
    }

    /**
     * Throws on the first rule broken and returns nothing on success. It requires a 16-character
     * lowercase hex key id, a positive timestamp and at least one contact.
     */
    fun validate(snapshot: WalletIdentityRecoverySnapshot) {
        if (!validExportId(snapshot.exportId) ||
            !lowerHex(snapshot.recoveryKeyId, 8) ||
            snapshot.createdAtMillis <= 0 ||
            snapshot.contacts.isEmpty()
        ) {
            throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
        if (snapshot.contacts.size > 256) {
            throw failure(WalletIdentityRecoveryFailure.CapacityExceeded)
        }
        // Contacts must be in ascending `stableContactId` order by natural String ordering.
        // Duplicate ids pass this sort check but are caught by `seenStableIds` below.
        val stableIds = snapshot.contacts.map { it.storedContact.state.stableContactId }
        if (stableIds != stableIds.sorted()) {
            throw failure(WalletIdentityRecoveryFailure.NonCanonicalPayload)
        }
        // These sets span all contacts, so an identity address or a last rotation id may appear
        // only once in the whole snapshot.
        val seenStableIds = mutableSetOf<String>()
        val globalIdentities = mutableSetOf<String>()
        val globalRotations = mutableSetOf<String>()
        // The history counter is shared by all contacts, so the 2048 cap applies to the snapshot
        // as a whole.
        var historyCount = 0
        snapshot.contacts.forEach { contact ->
            val stored = contact.storedContact
            val state = stored.state
            // Timestamps must satisfy 0 < created <= updated <= snapshot time. For example,
            // created 100 with updated 90 fails. History must also be sorted by identity address.
            if (state.validatedOrNull() == null ||
                state.network != snapshot.network ||
                !seenStableIds.add(state.stableContactId) ||
                stored.createdAtMillis <= 0 ||
                stored.updatedAtMillis < stored.createdAtMillis ||
                stored.updatedAtMillis > snapshot.createdAtMillis ||
                contact.history.map { it.identityAddress } != contact.history.map { it.identityAddress }.sorted()
            ) throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
            // Only `lastRotationId` is registered globally. `activeRotationId` and the rotation
            // ids of history entries are not checked for uniqueness.
            state.lastRotationId?.let {
                if (!globalRotations.add(it)) throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
            }
            // A contact whose previous address equals another contact's current address fails
            // here.
            listOfNotNull(state.currentIdentityAddress, state.previousIdentityAddress).forEach {
                if (!globalIdentities.add(it)) throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
            }
            // Tracks addresses per contact. The global set below rejects the same duplicates, and
            // both raise InvalidPayload.
            val historyIdentities = mutableSetOf<String>()
            contact.history.forEach { entry ->
                historyCount += 1
                // Total history entries across all contacts are capped.
                if (historyCount > 2048) throw failure(WalletIdentityRecoveryFailure.CapacityExceeded)
                // Sequence must lie in 0..state.sequence inclusive. For example, with state
                // sequence 3, entries 0 to 3 pass while -1 and 4 fail. The recorded time must fall
                // within the contact's created..updated window.
                if (!WalletIdentityRotationCodec.validIdentity(
                        entry.identityAddress,
                        entry.identityPublicKeyHex,
                        snapshot.network,
                    ) ||
                    entry.sequence !in 0..state.sequence ||
                    !validRotationId(entry.rotationId) ||
                    entry.recordedAtMillis < stored.createdAtMillis ||
                    entry.recordedAtMillis > stored.updatedAtMillis ||
                    entry.identityAddress == state.currentIdentityAddress ||
                    entry.identityAddress == state.previousIdentityAddress ||
                    !historyIdentities.add(entry.identityAddress) ||
                    !globalIdentities.add(entry.identityAddress)
                ) throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
            }
            // Because history is sorted by address, the revoked list must list its addresses in
            // that same sorted order. `parseContact` builds the list exactly this way, so parsed
            // snapshots always pass this check.
            val revoked = contact.history
                .filter { it.disposition == WalletIdentityRecoveryHistoryDisposition.Revoked }
                .map { it.identityAddress }
            if (state.revokedIdentityAddresses != revoked) {
                throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
            }
        }
        // Measured without the signature field. The limit is strict here: 262144 bytes or more
        // fails.
        val unsignedJson = canonicalJson(snapshot, null)
        if (unsignedJson.isEmpty() || unsignedJson.toByteArray().size >= 262144) {
            throw failure(WalletIdentityRecoveryFailure.CapacityExceeded)
        }
    }

    /**
     * With a null signature the `recovery_signature` key is left out. When it is present, sorting
     * places it between `recovery_key_id` and `type`.
     */
    fun canonicalJson(
        snapshot: WalletIdentityRecoverySnapshot,
        signature: String?,
    ): String {
        val fields = mutableListOf(
            "contacts" to CanonicalValue.ArrayValue(
                snapshot.contacts.map { CanonicalValue.ObjectValue(contactFields(it)) },
            ),
            "created_at_millis" to CanonicalValue.Integer(snapshot.createdAtMillis),
            "export_id" to CanonicalValue.Text(snapshot.exportId),
            "network" to CanonicalValue.Text(snapshot.network.wireName),
            "recovery_key_id" to CanonicalValue.Text(snapshot.recoveryKeyId),
            "type" to CanonicalValue.Text(SnapshotType),
            "version" to CanonicalValue.Integer(1L),
        )
        if (signature != null) {
            fields += "recovery_signature" to CanonicalValue.Text(signature)
        }
        return canonicalJson(fields)
    }

    /**
     * Five fixed fields sorted by key, with only the ciphertext varying, for example
     * `{"algorithm":...,"ciphertext_hex":"ab...","nonce":"embedded","type":...,"version":1}`.
     */
    fun canonicalJson(archive: WalletIdentityRecoveryArchive): String = canonicalJson(
        listOf(
            "algorithm" to CanonicalValue.Text(EncryptionAlgorithm),
            "ciphertext_hex" to CanonicalValue.Text(archive.ciphertextHex),
            "nonce" to CanonicalValue.Text(EmbeddedNonce),
            "type" to CanonicalValue.Text(ArchiveType),
            "version" to CanonicalValue.Integer(1L),
        ),
    )

    /**
     * All 13 keys are required. Nullable keys must still be present, either with a value or with
     * JSON null.
     */
    private fun parseContact(json: JSONObject, network: CoreNetwork): WalletIdentityRecoveryContact {
        val expectedKeys = setOf(
            "active_rotation_id", "created_at_millis", "current_identity_address",
            "current_identity_public_key", "grace_until_millis", "history",
            "last_rotation_id", "previous_identity_address", "previous_identity_public_key",
            "sequence", "stable_contact_id", "status", "updated_at_millis",
        )
        if (json.keys().asSequence().toSet() != expectedKeys) {
            throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
        val historyArray = json.opt("history") as? JSONArray
            ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        // History is parsed in array order. `validate` later enforces that the order is sorted by
        // address.
        val history = (0 until historyArray.length()).map { index ->
            parseHistory(historyArray.opt(index) as? JSONObject
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload))
        }
        val status = string(json, "status")
            ?.let { wire -> WalletIdentityContactStatus.entries.find { it.wireValue == wire } }
            ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        // The state's network comes from the snapshot, and the revoked addresses are derived from
        // history rather than read from a field.
        val state = WalletIdentityContactState(
            stableContactId = string(json, "stable_contact_id")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            network = network,
            sequence = integer(json, "sequence")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            currentIdentityAddress = string(json, "current_identity_address")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            currentIdentityPublicKeyHex = string(json, "current_identity_public_key")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            previousIdentityAddress = nullableString(json, "previous_identity_address"),
            previousIdentityPublicKeyHex = nullableString(json, "previous_identity_public_key"),
            activeRotationId = nullableString(json, "active_rotation_id"),
            lastRotationId = nullableString(json, "last_rotation_id"),
            graceUntilMillis = nullableInteger(json, "grace_until_millis"),
            status = status,
            revokedIdentityAddresses = history
                .filter { it.disposition == WalletIdentityRecoveryHistoryDisposition.Revoked }
                .map { it.identityAddress },
        )
        // The creation and update timestamps belong to the stored contact, not to its state.
        return WalletIdentityRecoveryContact(
            storedContact = WalletIdentityStoredContact(
                state = state,
                createdAtMillis = integer(json, "created_at_millis")
                    ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
                updatedAtMillis = integer(json, "updated_at_millis")
                    ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            ),
            history = history,
        )
    }

    /**
     * Requires exactly six keys and a known disposition wire value. Range and format checks on the
     * values are left to `validate`.
     */
    private fun parseHistory(json: JSONObject): WalletIdentityRecoveryHistoryEntry {
        val expectedKeys = setOf(
            "disposition", "identity_address", "identity_public_key",
            "recorded_at_millis", "rotation_id", "sequence",
        )
        if (json.keys().asSequence().toSet() != expectedKeys) {
            throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
        val disposition = string(json, "disposition")
            ?.let { wire -> WalletIdentityRecoveryHistoryDisposition.entries.find { it.wireValue == wire } }
            ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        return WalletIdentityRecoveryHistoryEntry(
            identityAddress = string(json, "identity_address")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            identityPublicKeyHex = string(json, "identity_public_key")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            sequence = integer(json, "sequence")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            rotationId = string(json, "rotation_id")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
            disposition = disposition,
            recordedAtMillis = integer(json, "recorded_at_millis")
                ?: throw failure(WalletIdentityRecoveryFailure.InvalidPayload),
        )
    }

    /**
     * Mirrors the key set of `parseContact`. Null fields are written as JSON null, so every key is
     * always present, which `nullableString` and `nullableInteger` require on read.
     */
    private fun contactFields(
        contact: WalletIdentityRecoveryContact,
    ): List<Pair<String, CanonicalValue>> {
        val state = contact.storedContact.state
        return listOf(
            "active_rotation_id" to nullableText(state.activeRotationId),
            "created_at_millis" to CanonicalValue.Integer(contact.storedContact.createdAtMillis),
            "current_identity_address" to CanonicalValue.Text(state.currentIdentityAddress),
            "current_identity_public_key" to CanonicalValue.Text(state.currentIdentityPublicKeyHex),
            "grace_until_millis" to nullableInteger(state.graceUntilMillis),
            "history" to CanonicalValue.ArrayValue(
                contact.history.map { CanonicalValue.ObjectValue(historyFields(it)) },
            ),
            "last_rotation_id" to nullableText(state.lastRotationId),
            "previous_identity_address" to nullableText(state.previousIdentityAddress),
            "previous_identity_public_key" to nullableText(state.previousIdentityPublicKeyHex),
            "sequence" to CanonicalValue.Integer(state.sequence),
            "stable_contact_id" to CanonicalValue.Text(state.stableContactId),
            "status" to CanonicalValue.Text(state.status.wireValue),
            "updated_at_millis" to CanonicalValue.Integer(contact.storedContact.updatedAtMillis),
        )
    }

    /**
     * Mirrors the six keys that `parseHistory` expects.
     */
    private fun historyFields(
        entry: WalletIdentityRecoveryHistoryEntry,
    ): List<Pair<String, CanonicalValue>> = listOf(
        "disposition" to CanonicalValue.Text(entry.disposition.wireValue),
        "identity_address" to CanonicalValue.Text(entry.identityAddress),
        "identity_public_key" to CanonicalValue.Text(entry.identityPublicKeyHex),
        "recorded_at_millis" to CanonicalValue.Integer(entry.recordedAtMillis),
        "rotation_id" to CanonicalValue.Text(entry.rotationId),
        "sequence" to CanonicalValue.Integer(entry.sequence),
    )

    // Keys are sorted so the encoding is deterministic.
    private fun canonicalJson(fields: List<Pair<String, CanonicalValue>>): String =
        fields.sortedBy { it.first }.joinToString(",", "{", "}") { (key, value) ->
            JSONObject.quote(key) + ":" + value.encoded
        }

    /**
     * Each value computes its encoding once, at construction. `ObjectValue` sorts its own keys
     * through `canonicalJson`, so contacts and history entries are also key-sorted, while arrays
     * keep their given order.
     */
    private sealed interface CanonicalValue {
        val encoded: String

        data class Text(val value: String) : CanonicalValue {
            override val encoded: String = JSONObject.quote(value)
        }

        data class Integer(val value: Long) : CanonicalValue {
            /**
             * Written as a plain decimal. A number written as 1.0 is parsed as a Double and
             * rejected by `integer`.
             */
            override val encoded: String = value.toString()
        }

        data object Null : CanonicalValue {
            override val encoded: String = "null"
        }

        data class ArrayValue(val values: List<CanonicalValue>) : CanonicalValue {
            override val encoded: String = values.joinToString(",", "[", "]") { it.encoded }
        }

        data class ObjectValue(val fields: List<Pair<String, CanonicalValue>>) : CanonicalValue {
            override val encoded: String = canonicalJson(fields)
        }
    }

    /**
     * Maps a null string to a JSON null so that the key is still emitted.
     */
    private fun nullableText(value: String?): CanonicalValue =
        value?.let(CanonicalValue::Text) ?: CanonicalValue.Null

    /**
     * Maps a null integer to a JSON null so that the key is still emitted.
     */
    private fun nullableInteger(value: Long?): CanonicalValue =
        value?.let(CanonicalValue::Integer) ?: CanonicalValue.Null

    /**
     * Returns null for a missing key, a JSON null or a non-string value. Callers turn that null
     * into InvalidPayload.
     */
    private fun string(json: JSONObject, key: String): String? =
        json.opt(key) as? String

    /**
     * Separates a missing key, which fails, from an explicit JSON null, which yields null.
     */
    private fun nullableString(json: JSONObject, key: String): String? {
        if (!json.has(key)) throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        return when (val value = json.opt(key)) {
            JSONObject.NULL -> null
            is String -> value
            else -> throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
    }

    /**
     * Only Int or Long values are accepted. A Double or a numeric string yields null.
     */
    private fun integer(json: JSONObject, key: String): Long? = when (val value = json.opt(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

    /**
     * Like `nullableString`, a missing key fails, while an explicit null is allowed.
     */
    private fun nullableInteger(json: JSONObject, key: String): Long? {
        if (!json.has(key)) throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        return when (val value = json.opt(key)) {
            JSONObject.NULL -> null
            is Int -> value.toLong()
            is Long -> value
            else -> throw failure(WalletIdentityRecoveryFailure.InvalidPayload)
        }
    }

    /**
     * 22 to 128 characters in total, starting with "kire1_", using only lowercase letters, digits,
     * '-' and '_'.
     */
    private fun validExportId(value: String): Boolean =
        value.length in 22..<129 && value.startsWith("kire1_") &&
            value.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }

    /**
     * 16 to 128 characters in total, starting with "kir1_", using the same character set as export
     * ids.
     */
    private fun validRotationId(value: String): Boolean =
        value.length in 16..<129 && value.startsWith("kir1_") &&
            value.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }

    private fun validPublicKey(value: String): Boolean = lowerHex(value, 32)

    /**
     * Requires an even length of 122 to 524410 characters, all lowercase hex.
     */
    private fun validCiphertext(value: String): Boolean =
        value.length % 2 == 0 &&
            value.length in MinimumCiphertextBytes * 2..MaximumCiphertextBytes * 2 &&
            value.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Requires exactly twice as many characters as bytes, all lowercase hex. For example, 32 bytes
     * needs 64 characters and 8 bytes needs 16.
     */
    private fun lowerHex(value: String, bytes: Int): Boolean =
        value.length == bytes * 2 && value.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Only builds the exception. Callers throw the value it returns.
     */
    private fun failure(value: WalletIdentityRecoveryFailure): WalletIdentityRecoveryException =
        WalletIdentityRecoveryException(value)
}
