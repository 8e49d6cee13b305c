/*
 * Models a signed, versioned profile avatar state that is an image, an emoji, a KNS link or a None
 * tombstone. Every path first runs validated(), which normalizes the fields, enforces the fields
 * each kind allows and returns a normalized copy. unsignedJson() builds the wire object without
 * the signature, the canonical encoders turn it into text, and that text after the domain line is
 * the Schnorr preimage for signing and verifying. fromJson() and toJson() move states to and from
 * JSON, and nextUnsigned() and compare() create and order revisions by counter, then tombstone,
 * then revision ID.
 */
package com.alnemex.android.profile

import com.alnemex.android.core.NativeAlneMexCore
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

/**
 * An immutable avatar revision. Instances may hold unnormalized input, so callers go through
 * validated() or the methods built on it before trusting a field.
 */
data class AvatarStateV2(
    val ownerAddress: String,
    val revisionCounter: Long,
    val revisionId: String,
    val kind: ProfileAvatarKindV2,
    val contentSha256Hex: String? = null,
    val mimeType: String? = null,
    val sizeBytes: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val emoji: String? = null,
    val knsName: String? = null,
    val knsUrl: String? = null,
    val knsObservedSha256Hex: String? = null,
    // Diagnostic timestamp only; ordering uses the revision counter and ID.
    val updatedAtMillis: Long,
    val ownerSignatureHex: String? = null
) {
    /**
     * Throws IllegalArgumentException through require on the first rule that fails. It returns a
     * copy with the normalized string fields, while the counter, time, size and dimensions pass
     * through unchanged. With requireSignature false, a badly formed signature is dropped instead
     * of rejected.
     */
    fun validated(requireSignature: Boolean = false): AvatarStateV2 {
        val strictOwner = normalizedAddress(ownerAddress)
        require(strictOwner.isNotEmpty()) { "Avatar owner is missing." }
        // Both the counter and the update time must lie in this range, which the error message
        // calls interoperable.
        require(revisionCounter in 0L..9_007_199_254_740_991L) { "Avatar revision is outside the interoperable range." }
        val strictRevision = requireNotNull(normalizedOpaque128BitId(revisionId)) { "Avatar revision ID is invalid." }
        require(updatedAtMillis in 0L..9_007_199_254_740_991L) { "Avatar update time is outside the interoperable range." }
        // These normalized values are null when the input is absent or fails normalization, so the
        // per-kind checks below treat bad input as missing input.
        val strictContent = contentSha256Hex.normalizedHashOrNull()
        // A MIME type with surrounding whitespace becomes null rather than being trimmed. For
        // example " image/png" gives null and then fails the Image check.
        val strictMime = mimeType?.takeIf { it.isNotEmpty() && it == it.trim() }
        // Emoji is kept in Unicode NFC form.
        val strictEmoji = emoji.normalizedOptional()?.let { Normalizer.normalize(it, Normalizer.Form.NFC) }
        val strictKnsName = knsName.normalizedOptional()
        val strictKnsUrl = knsUrl.normalizedOptional()
        val strictKnsObserved = knsObservedSha256Hex.normalizedHashOrNull()

        // Each kind allows only its own fields. Any field that belongs to another kind makes the
        // state invalid, so one state never mixes material from several kinds.
        when (kind) {
            ProfileAvatarKindV2.Image -> {
                require(strictContent != null) { "Avatar image hash is missing." }
                require(strictMime in supportedAvatarMimeTypes) { "Avatar MIME type is invalid." }
                // The size is in bytes, at most 2_097_152, and null fails the range check.
                require(sizeBytes in 1L..2_097_152L) { "Avatar image size is invalid." }
                val imageWidth = requireNotNull(width) { "Avatar image width is invalid." }
                val imageHeight = requireNotNull(height) { "Avatar image height is invalid." }
                require(imageWidth in 1..1280) { "Avatar image width is invalid." }
                require(imageHeight in 1..1280) { "Avatar image height is invalid." }
                // Widths and heights are multiplied as Long so the product cannot overflow Int.
                require(imageWidth.toLong() * imageHeight.toLong() <= 1_638_400L) {
                    "Avatar image dimensions are invalid."
                }
                require(strictEmoji == null && strictKnsName == null && strictKnsUrl == null && strictKnsObserved == null) {
                    "Avatar image state contains incompatible material."
                }
            }
            ProfileAvatarKindV2.Emoji -> {
                val selected = requireNotNull(strictEmoji) { "Avatar emoji is invalid." }
                // The emoji must meet both the UTF-8 byte cap and the single-grapheme check, and
                // it is measured after NFC normalization.
                require(selected.toByteArray(Charsets.UTF_8).size <= maximumEmojiUtf8Bytes && selected.isSingleGrapheme()) {
                    "Avatar emoji is invalid."
                }
                require(
                    strictContent == null &&
                        strictMime == null &&
                        sizeBytes == null &&
                        width == null &&
                        height == null &&
                        strictKnsName == null &&
                        strictKnsUrl == null &&
                        strictKnsObserved == null
                ) { "Avatar emoji state contains incompatible material." }
            }
            // A KNS state needs a name and a URL. The observed content hash is optional here and
            // is the only extra field a KNS state allows.
            ProfileAvatarKindV2.Kns -> {
                requireNotNull(strictKnsName) { "Avatar KNS name is missing." }
                val selectedUrl = requireNotNull(strictKnsUrl) { "Avatar KNS URL is invalid." }
                // The URL must already be in canonical form. A URL that canonicalizes to a
                // different string is rejected rather than rewritten.
                require(canonicalKnsAvatarHttpsUrl(selectedUrl) == selectedUrl) {
                    "Avatar KNS URL is invalid."
                }
                require(
                    strictContent == null &&
                        strictMime == null &&
                        sizeBytes == null &&
                        width == null &&
                        height == null &&
                        strictEmoji == null
                ) { "Avatar KNS state contains incompatible material." }
            }
            // None is the tombstone, so every optional content field must be absent.
            ProfileAvatarKindV2.None -> {
                require(
                    strictContent == null &&
                        strictMime == null &&
                        sizeBytes == null &&
                        width == null &&
                        height == null &&
                        strictEmoji == null &&
                        strictKnsName == null &&
                        strictKnsUrl == null &&
                        strictKnsObserved == null
                ) { "Avatar tombstone contains material." }
            }
        }

        val strictSignature = ownerSignatureHex
            ?.takeIf { signaturePattern.matches(it) }
        // A missing signature fails only when the caller asks for one.
        require(!requireSignature || strictSignature != null) { "Avatar owner signature is missing." }
        return copy(
            ownerAddress = strictOwner,
            revisionId = strictRevision,
            contentSha256Hex = strictContent,
            mimeType = strictMime,
            emoji = strictEmoji,
            knsName = strictKnsName,
            knsUrl = strictKnsUrl,
            knsObservedSha256Hex = strictKnsObserved,
            ownerSignatureHex = strictSignature
        )
    }

    /**
     * Validation runs before encoding, so an invalid state throws here instead of producing JSON.
     */
    fun unsignedCanonicalJson(): String =
        ProfileAvatarV2StateCanonicalJson.encode(validated().unsignedJson())

    // Encodes the unsigned state in the legacy Android form that leaves "/" unescaped.
    internal fun legacyAndroidSolidusUnsignedCanonicalJson(): String =
        ProfileAvatarV2StateCanonicalJson.encodeLegacyAndroidSolidus(validated().unsignedJson())

    /**
     * The signed text is the domain constant, a newline, then the canonical unsigned JSON. A
     * verifier must rebuild exactly this string.
     */
    fun signingPreimage(): String = "$signatureDomain\n${unsignedCanonicalJson()}"

    /**
     * Any existing signature is cleared before the preimage is built, so re-signing a signed state
     * signs the same content.
     */
    fun signed(privateKeyHex: String): AvatarStateV2 {
        val unsigned = validated().copy(ownerSignatureHex = null)
        val signature = NativeAlneMexCore.signRawUtf8Schnorr(privateKeyHex, unsigned.signingPreimage())
            .trim()
            .lowercase(Locale.US)
        // The native output is trimmed and lowercased, then validated with requireSignature. If it
        // does not match signaturePattern, it becomes null and the call throws.
        val signedState = unsigned.copy(ownerSignatureHex = signature).validated(requireSignature = true)
        // Verifying against the key taken from ownerAddress makes a key that does not belong to
        // the owner fail here instead of producing a state that others would reject.
        require(signedState.hasValidOwnerSignature()) { "Avatar signing key does not match the owner identity." }
        return signedState
    }

    fun hasValidOwnerSignature(): Boolean {
        // Validation errors, an address that yields no public key and exceptions from the native
        // verifier all give false instead of throwing.
        val strict = runCatching { validated(requireSignature = true) }.getOrNull() ?: return false
        val publicKeyHex = publicKeyHexFromAddress(strict.ownerAddress) ?: return false
        return runCatching {
            NativeAlneMexCore.verifyRawUtf8Schnorr(
                publicKeyHex,
                strict.copy(ownerSignatureHex = null).signingPreimage(),
                requireNotNull(strict.ownerSignatureHex)
            )
        }.getOrDefault(false)
    }

    /**
     * Returns the normalized copy only when it validates with a signature, matches the expected
     * owner if one is given, and has a valid signature over the current encoding. Otherwise it
     * returns null.
     */
    fun verifiedForInbound(expectedOwnerAddress: String? = null): AvatarStateV2? {
        val strict = runCatching { validated(requireSignature = true) }.getOrNull() ?: return null
        if (expectedOwnerAddress != null && strict.ownerAddress != normalizedAddress(expectedOwnerAddress)) {
            return null
        }
        return strict.takeIf { it.hasValidOwnerSignature() }
    }

    // Accepts an image state of the given local owner whose signature covers only
    // the legacy solidus encoding and not the current one.
    internal fun verifiedLegacyAndroidSolidusForLocalOwner(expectedOwnerAddress: String): AvatarStateV2? {
        val strict = runCatching { validated(requireSignature = true) }.getOrNull() ?: return null
        // Only image states of the expected owner whose signature fails the current check go on to
        // the legacy check. A state that already verifies is left to verifiedForInbound.
        if (
            strict.kind != ProfileAvatarKindV2.Image ||
            strict.ownerAddress != normalizedAddress(expectedOwnerAddress) ||
            strict.hasValidOwnerSignature()
        ) {
            return null
        }
        val publicKeyHex = publicKeyHexFromAddress(strict.ownerAddress) ?: return null
        val unsigned = strict.copy(ownerSignatureHex = null)
        val currentRust = unsigned.unsignedCanonicalJson()
        val legacy = unsigned.legacyAndroidSolidusUnsignedCanonicalJson()
        // If the two encodings are the same, the legacy preimage equals the current one, which has
        // already failed to verify, so checking it again could not succeed.
        if (legacy == currentRust) {
            return null
        }
        val verified = runCatching {
            NativeAlneMexCore.verifyRawUtf8Schnorr(
                publicKeyHex,
                "$signatureDomain\n$legacy",
                requireNotNull(strict.ownerSignatureHex)
            )
        }.getOrDefault(false)
        return strict.takeIf { verified }
    }

    fun toJson(): JSONObject {
        // A signature, if present, must be well formed or this throws. It is only format-checked
        // here, not verified.
        val strict = validated(requireSignature = ownerSignatureHex != null)
        val json = strict.unsignedJson()
        // The algorithm field is written only beside a signature, which matches the pairing that
        // fromJson enforces.
        strict.ownerSignatureHex?.let {
            json.put("signature_algorithm", signatureAlgorithm)
            json.put("owner_signature_hex", it)
        }
        return json
    }

    /**
     * Null optional fields are left out instead of written as JSON null. The signature fields are
     * never included, so this object is both the signing payload and the base for toJson().
     */
    private fun unsignedJson(): JSONObject {
        val strict = validated()
        val json = JSONObject()
            .put("type", stateType)
            .put("version", stateVersion)
            .put("owner_address", strict.ownerAddress)
            .put("revision_counter", strict.revisionCounter)
            .put("revision_id", strict.revisionId)
            .put("kind", strict.kind.wireValue)
            .put("diagnostic_updated_at_millis", strict.updatedAtMillis)
        strict.contentSha256Hex?.let { json.put("content_sha256", it) }
        strict.mimeType?.let { json.put("mime_type", it) }
        strict.sizeBytes?.let { json.put("plaintext_bytes", it) }
        strict.width?.let { json.put("pixel_width", it) }
        strict.height?.let { json.put("pixel_height", it) }
        strict.emoji?.let { json.put("emoji", it) }
        strict.knsName?.let { json.put("kns_name", it) }
        strict.knsUrl?.let { json.put("kns_url", it) }
        strict.knsObservedSha256Hex?.let { json.put("observed_content_sha256", it) }
        return json
    }

    companion object {
        const val stateType: String = "profile_avatar_state_v2"
        const val stateVersion: Int = 2
        const val signatureDomain: String = "ALNEMEX_PROFILE_AVATAR_STATE_V2"
        const val signatureAlgorithm: String = "schnorr-secp256k1-raw-v1"
        const val maximumEmojiUtf8Bytes: Int = 32

        /**
         * Any failure, such as a missing key, a wrong type, an unknown kind or a failed validation
         * or verification, is caught and gives null. On success it returns the validated or
         * verified copy, not the raw parsed state.
         */
        fun fromJson(
            json: JSONObject?,
            requireValidSignature: Boolean = false,
            expectedOwnerAddress: String? = null
        ): AvatarStateV2? = runCatching {
            require(json != null && json.getString("type") == stateType)
            require(json.strictInt("version") == stateVersion)
            val signature = json.optionalStrictString("owner_signature_hex")
            // signature_algorithm must appear only together with owner_signature_hex and must then
            // equal the supported algorithm.
            if (signature != null) {
                require(json.getString("signature_algorithm") == signatureAlgorithm)
            } else {
                require(!json.has("signature_algorithm"))
            }
            val state = AvatarStateV2(
                ownerAddress = json.getString("owner_address"),
                revisionCounter = json.strictLong("revision_counter"),
                revisionId = json.getString("revision_id"),
                kind = requireNotNull(ProfileAvatarKindV2.fromWireValue(json.getString("kind"))),
                contentSha256Hex = json.optionalStrictString("content_sha256"),
                mimeType = json.optionalStrictString("mime_type"),
                sizeBytes = json.optionalStrictLong("plaintext_bytes"),
                width = json.optionalStrictInt("pixel_width"),
                height = json.optionalStrictInt("pixel_height"),
                emoji = json.optionalStrictString("emoji"),
                knsName = json.optionalStrictString("kns_name"),
                knsUrl = json.optionalStrictString("kns_url"),
                knsObservedSha256Hex = json.optionalStrictString("observed_content_sha256"),
                updatedAtMillis = json.strictLong("diagnostic_updated_at_millis"),
                ownerSignatureHex = signature
            )
            // Without requireValidSignature the signature is only format-checked, and a malformed
            // one is quietly dropped by validated().
            if (requireValidSignature) {
                requireNotNull(state.verifiedForInbound(expectedOwnerAddress))
            } else {
                state.validated()
            }
        }.getOrNull()

        fun nextUnsigned(
            ownerAddress: String,
            previous: AvatarStateV2?,
            kind: ProfileAvatarKindV2,
            asset: AlneMexVisualAsset? = null,
            emoji: String? = null,
            knsName: String? = null,
            knsUrl: String? = null,
            knsObservedSha256Hex: String? = null,
            nowMillis: Long = System.currentTimeMillis()
        ): AvatarStateV2 {
            // Starts at 1 when there is no previous state; for example, a previous counter of 41
            // gives 42. An invalid previous state throws here instead of restarting the count.
            val nextCounter = (previous?.validated()?.revisionCounter ?: 0L) + 1L
            require(nextCounter <= 9_007_199_254_740_991L)
            // Each call draws a new random revision ID, and the result is validated, so inputs
            // that do not fit the kind throw. The state is unsigned and needs signed() before it
            // is published.
            return AvatarStateV2(
                ownerAddress = ownerAddress,
                revisionCounter = nextCounter,
                revisionId = randomOpaque128BitId(),
                kind = kind,
                contentSha256Hex = asset?.sha256Hex,
                mimeType = asset?.mimeType,
                sizeBytes = asset?.sizeBytes,
                width = asset?.width,
                height = asset?.height,
                emoji = emoji,
                knsName = knsName,
                knsUrl = knsUrl,
                knsObservedSha256Hex = knsObservedSha256Hex,
                updatedAtMillis = nowMillis.coerceIn(0L, 9_007_199_254_740_991L)
            ).validated()
        }

        /**
         * Orders by counter first. On a tie a tombstone ranks higher, so with counters 5 and 5,
         * first None and second Emoji gives 1. Otherwise the revision ID strings are compared
         * lexically, and both states must validate or this throws.
         */
        fun compare(first: AvatarStateV2, second: AvatarStateV2): Int {
            val strictFirst = first.validated()
            val strictSecond = second.validated()
            val revision = strictFirst.revisionCounter.compareTo(strictSecond.revisionCounter)
            if (revision != 0) {
                return revision
            }
            if (strictFirst.kind == ProfileAvatarKindV2.None && strictSecond.kind != ProfileAvatarKindV2.None) return 1
            if (strictSecond.kind == ProfileAvatarKindV2.None && strictFirst.kind != ProfileAvatarKindV2.None) return -1
            return strictFirst.revisionId.compareTo(strictSecond.revisionId)
        }
    }
}
