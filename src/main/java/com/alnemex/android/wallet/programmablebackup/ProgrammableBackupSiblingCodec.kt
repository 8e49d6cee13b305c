/*
 * Encrypts a canonical JSON backup bundle into a JSON envelope and reverses it, binding the
 * ciphertext to a caller-supplied context. seal validates the 32-byte key and the bundle size,
 * runs the injected preflight, and checks that the bundle's own fields equal the context. It then
 * draws a fresh salt and nonce, derives a per-envelope key, and encrypts with AES-GCM, using the
 * envelope header plus the context bytes as associated data. open strictly parses the envelope,
 * rebuilds the same associated data and decrypts; only then does it apply the size, preflight and
 * context checks to the plaintext. Each rejection is raised through siblingFailure, and key
 * copies, derived keys and unreturned plaintext are zero-filled in finally blocks.
 */
package com.alnemex.android.wallet.programmablebackup

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The entropy source and bundle preflight are injectable, and defaults are used when none are
 * given; the codec keeps no other state between calls.
 */
class ProgrammableBackupSiblingCodec(
    private val entropySource: ProgrammableBackupSiblingEntropySource = SecureRandomProgrammableBackupSiblingEntropySource(),
    private val bundlePreflight: ProgrammableBackupSiblingBundlePreflight = NativeProgrammableBackupSiblingBundlePreflight,
) {
    /**
     * All input checks run before any randomness is drawn, so an invalid key, bundle or context
     * fails without consuming entropy.
     */
    fun seal(
        canonicalBundle: ByteArray,
        context: ProgrammableBackupSiblingContext,
        inputKeyMaterial: ByteArray,
    ): ByteArray {
        // Works on a copy so the outer finally can wipe it without touching the caller's array; a
        // key that is not 32 bytes fails here, before the try, when there is nothing to wipe yet.
        val keyCopy = inputKeyMaterial.validatedKeyCopy()
        try {
            canonicalBundle.validatePlaintextSize()
            val contextBytes = context.canonicalBytes()
            preflight(canonicalBundle)
            requireContextMatchesBundle(canonicalBundle, context)
            // The salt and nonce are new on every call, so sealing the same bundle twice gives
            // different keys and different envelopes.
            val salt = entropy(16)
            val nonce = entropy(12)
            val saltBase64Url = encodeBase64Url(salt)
            val nonceBase64Url = encodeBase64Url(nonce)
            val header = ProgrammableBackupSiblingContract.canonicalHeaderBytes(
                nonceBase64Url = nonceBase64Url,
                saltBase64Url = saltBase64Url,
            )
            // Nonce, salt and context all enter the associated data, so changing any of them after
            // sealing makes GCM authentication fail in open.
            val aad = ProgrammableBackupSiblingContract.canonicalAadBytes(header, contextBytes)
            val siblingKey = deriveSiblingKey(keyCopy, salt)
            try {
                val ciphertextAndTag = encrypt(canonicalBundle, siblingKey, nonce, aad)
                // AES-GCM appends a 16-byte authentication tag.
                if (ciphertextAndTag.size != canonicalBundle.size + 16) {
                    // The output must be the plaintext length plus the tag, e.g. a 1,000-byte
                    // bundle must give exactly 1,016 bytes.
                    siblingFailure(ProgrammableBackupSiblingCodecFailure.CRYPTOGRAPHIC_FAILURE)
                }
                val ciphertextAndTagBase64Url = encodeBase64Url(ciphertextAndTag)
                val sibling = ProgrammableBackupSiblingContract.canonicalEnvelopeBytes(
                    ciphertextAndTagBase64Url = ciphertextAndTagBase64Url,
                    nonceBase64Url = nonceBase64Url,
                    saltBase64Url = saltBase64Url,
                )
                // A maximum-size ciphertext field alone encodes to 1,398,123 characters, which
                // leaves 1,877 bytes under this cap for the rest of the envelope.
                if (sibling.size > 1_400_000) {
                    siblingFailure(ProgrammableBackupSiblingCodecFailure.SIZE_LIMIT_EXCEEDED)
                }
                return sibling
            } finally {
                // The derived key is wiped even when encryption or the size check throws.
                siblingKey.fill(0)
            }
        } finally {
            keyCopy.fill(0)
        }
    }

    /**
     * Returns the plaintext bundle, which then belongs to the caller; if any check fails after
     * decryption, the plaintext is wiped before the exception leaves.
     */
    fun open(
        siblingBytes: ByteArray,
        context: ProgrammableBackupSiblingContext,
        inputKeyMaterial: ByteArray,
    ): ByteArray {
        val keyCopy = inputKeyMaterial.validatedKeyCopy()
        var plaintext: ByteArray? = null
        try {
            val contextBytes = context.canonicalBytes()
            val envelope = decodeEnvelope(siblingBytes)
            val header = ProgrammableBackupSiblingContract.canonicalHeaderBytes(
                nonceBase64Url = envelope.nonceBase64Url,
                saltBase64Url = envelope.saltBase64Url,
            )
            val aad = ProgrammableBackupSiblingContract.canonicalAadBytes(header, contextBytes)
            val siblingKey = deriveSiblingKey(keyCopy, envelope.salt)
            // When authentication fails, plaintext stays null, so the finally block has nothing to
            // wipe.
            plaintext = try {
                decrypt(envelope.ciphertextAndTag, siblingKey, envelope.nonce, aad)
            } finally {
                siblingKey.fill(0)
            }
            // The decrypted bundle must pass the same size, preflight and context checks that seal
            // applied before encrypting.
            plaintext.validatePlaintextSize()
            preflight(plaintext)
            requireContextMatchesBundle(plaintext, context)
            val result = plaintext
            // Hand the plaintext to the caller instead of wiping it.
            plaintext = null
            return result
        } finally {
            keyCopy.fill(0)
            plaintext?.fill(0)
        }
    }

    /**
     * The preflight receives a copy, so it never sees or changes the caller's array, and the copy
     * is wiped afterwards. Codec exceptions keep their own failure; any other exception becomes
     * NATIVE_PREFLIGHT_REJECTED.
     */
    private fun preflight(bundle: ByteArray) {
        val bundleCopy = bundle.copyOf()
        try {
            bundlePreflight.preflight(bundleCopy)
        } catch (rejection: ProgrammableBackupSiblingCodecException) {
            throw rejection
        } catch (exception: Exception) {
            siblingFailure(
                ProgrammableBackupSiblingCodecFailure.NATIVE_PREFLIGHT_REJECTED,
                exception,
            )
        } finally {
            bundleCopy.fill(0)
        }
    }

    /**
     * Rebuilds a context from the bundle's backupId, schemaVersion, walletRootId, network and
     * exportedAtMillis fields and compares it with the caller's. Any difference gives
     * CONTEXT_MISMATCH; bytes that are not strict UTF-8 JSON give INVALID_PLAINTEXT.
     */
    private fun requireContextMatchesBundle(
        canonicalBundle: ByteArray,
        context: ProgrammableBackupSiblingContext,
    ) {
        val bundle = try {
            JSONObject(strictUtf8(canonicalBundle))
        } catch (exception: Exception) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_PLAINTEXT, exception)
        }
        val declaredContext = try {
            ProgrammableBackupSiblingContext(
                backupId = bundle.requiredString("backupId"),
                sectionSchemaVersion = bundle.requiredInt("schemaVersion"),
                walletRootId = bundle.requiredString("walletRootId"),
                network = bundle.requiredString("network"),
                exportedAtMillis = bundle.requiredLong("exportedAtMillis"),
            )
        } catch (rejection: ProgrammableBackupSiblingCodecException) {
            // Failures already raised by the required-field helpers pass through unchanged.
            throw rejection
        } catch (exception: Exception) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_PLAINTEXT, exception)
        }
        if (declaredContext != context) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.CONTEXT_MISMATCH)
        }
    }

    /**
     * Any exception from the source becomes INVALID_ENTROPY, and so does an array of the wrong
     * length. The bytes are returned as a copy and the source's array is zero-filled.
     */
    private fun entropy(byteCount: Int): ByteArray {
        val bytes = try {
            entropySource.nextBytes(byteCount)
        } catch (rejection: ProgrammableBackupSiblingCodecException) {
            throw rejection
        } catch (exception: Exception) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENTROPY, exception)
        }
        if (bytes.size != byteCount) {
            bytes.fill(0)
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENTROPY)
        }
        return bytes.copyOf().also { bytes.fill(0) }
    }

    /**
     * Both size bounds are checked before any parsing, so oversized input is never decoded.
     */
    private fun decodeEnvelope(siblingBytes: ByteArray): DecodedEnvelope {
        if (siblingBytes.isEmpty()) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
        }
        if (siblingBytes.size > 1_400_000) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.SIZE_LIMIT_EXCEEDED)
        }
        try {
            val envelope = JSONObject(strictUtf8(siblingBytes))
            // The key names are collected so the field set can be compared exactly with the
            // contract's set; an extra or missing field fails.
            val fields = buildSet {
                val keys = envelope.keys()
                while (keys.hasNext()) {
                    add(keys.next())
                }
            }
            if (!(envelope.length() == ProgrammableBackupSiblingContract.envelopeFields().size &&
                    fields == ProgrammableBackupSiblingContract.envelopeFields() &&
                    envelope.requiredString("cipherSuite") == "aes-256-gcm" &&
                    envelope.requiredString("kdf") == "hkdf-sha256" &&
                    envelope.requiredInt("schemaVersion") == 1 &&
                    envelope.requiredString("type") == "alnemex_programmable_backup_sibling_v1")
            ) {
                siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
            }
            val ciphertextAndTagBase64Url = envelope.requiredString("ciphertextAndTagBase64Url")
            val nonceBase64Url = envelope.requiredString("nonceBase64Url")
            val saltBase64Url = envelope.requiredString("saltBase64Url")
            // 1,048,592 is the maximum plaintext of 1,048,576 bytes plus the 16-byte tag.
            val ciphertextAndTag = decodeCanonicalBase64Url(ciphertextAndTagBase64Url, 1_048_592)
            val nonce = decodeCanonicalBase64Url(nonceBase64Url, 12)
            val salt = decodeCanonicalBase64Url(saltBase64Url, 16)
            // At least one ciphertext byte plus the 16-byte tag.
            if (!(ciphertextAndTag.size in 17..1_048_592 &&
                    nonce.size == 12 &&
                    salt.size == 16)
            ) {
                siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
            }
            val canonicalEnvelope = ProgrammableBackupSiblingContract.canonicalEnvelopeBytes(
                ciphertextAndTagBase64Url = ciphertextAndTagBase64Url,
                nonceBase64Url = nonceBase64Url,
                saltBase64Url = saltBase64Url,
            )
            // Reject any envelope that is not byte-for-byte in canonical form.
            if (!canonicalEnvelope.contentEquals(siblingBytes)) {
                siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
            }
            // Keeps the original base64url strings so open rebuilds the header from exactly the
            // text that was sealed.
            return DecodedEnvelope(
                ciphertextAndTag = ciphertextAndTag,
                nonce = nonce,
                salt = salt,
                nonceBase64Url = nonceBase64Url,
                saltBase64Url = saltBase64Url,
            )
        } catch (rejection: ProgrammableBackupSiblingCodecException) {
            throw rejection
        } catch (exception: Exception) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE, exception)
        }
    }

    /**
     * Derives a 32-byte AES-256 key from the input key material, the per-envelope salt and a fixed
     * info label, so each salt yields a different key.
     */
    private fun deriveSiblingKey(inputKeyMaterial: ByteArray, salt: ByteArray): ByteArray =
        ProgrammableBackupSiblingHkdfSha256.derive(
            inputKeyMaterial = inputKeyMaterial,
            salt = salt,
            info = "ALNEMEX_PROGRAMMABLE_BACKUP_SIBLING_KEY_V1".toByteArray(StandardCharsets.UTF_8),
            outputByteCount = 32,
        )

    /**
     * Any GeneralSecurityException from setup or encryption becomes CRYPTOGRAPHIC_FAILURE.
     */
    private fun encrypt(plaintext: ByteArray, siblingKey: ByteArray, nonce: ByteArray, aad: ByteArray): ByteArray =
        try {
            val cipher = Cipher.getInstance(AesGcmTransformation)
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(siblingKey, AesAlgorithm),
                GCMParameterSpec(GcmTagBits, nonce),
            )
            cipher.updateAAD(aad)
            cipher.doFinal(plaintext)
        } catch (exception: GeneralSecurityException) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.CRYPTOGRAPHIC_FAILURE, exception)
        }

    private fun decrypt(
        ciphertextAndTag: ByteArray,
        siblingKey: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
    ): ByteArray =
        try {
            val cipher = Cipher.getInstance(AesGcmTransformation)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(siblingKey, AesAlgorithm),
                GCMParameterSpec(GcmTagBits, nonce),
            )
            cipher.updateAAD(aad)
            cipher.doFinal(ciphertextAndTag)
        } catch (exception: GeneralSecurityException) {
            // A wrong key, a changed context, altered header or ciphertext, or any other cipher
            // error all surface as AUTHENTICATION_FAILED.
            siblingFailure(ProgrammableBackupSiblingCodecFailure.AUTHENTICATION_FAILED, exception)
        }

    /**
     * Requires exactly 32 bytes and returns a copy that the caller of this helper must wipe.
     */
    private fun ByteArray.validatedKeyCopy(): ByteArray {
        if (size != 32) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_KEY_MATERIAL)
        }
        return copyOf()
    }

    /**
     * Accepts 1 to 1,048,576 bytes; empty input is INVALID_PLAINTEXT, and anything larger is
     * SIZE_LIMIT_EXCEEDED.
     */
    private fun ByteArray.validatePlaintextSize() {
        if (isEmpty()) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_PLAINTEXT)
        }
        if (size > 1_048_576) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.SIZE_LIMIT_EXCEEDED)
        }
    }

    private data class DecodedEnvelope(
        val ciphertextAndTag: ByteArray,
        val nonce: ByteArray,
        val salt: ByteArray,
        val nonceBase64Url: String,
        val saltBase64Url: String,
    )

    private companion object {
        const val AesAlgorithm = "AES"
        const val AesGcmTransformation = "AES/GCM/NoPadding"
        /**
         * 128 bits is the 16-byte tag that the size checks in seal and decodeEnvelope assume.
         */
        const val GcmTagBits = 128
    }
}

/**
 * REPORT makes malformed or unmappable bytes throw instead of being silently replaced, and callers
 * map that to an invalid-input failure.
 */
internal fun strictUtf8(bytes: ByteArray): String =
    StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()

private fun JSONObject.requiredString(name: String): String =
    get(name) as? String ?: siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)

/**
 * A value org.json parsed as Long or Double fails the cast.
 */
private fun JSONObject.requiredInt(name: String): Int =
    get(name) as? Int ?: siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)

/**
 * Accepts Int as well as Long because org.json returns small numbers such as 1000 as Int.
 */
private fun JSONObject.requiredLong(name: String): Long =
    when (val value = get(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
    }

/**
 * Both seal and the canonical checks use this single encoder, so they produce identical text.
 */
internal fun encodeBase64Url(value: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value)

internal fun decodeCanonicalBase64Url(value: String, maximumDecodedBytes: Int): ByteArray {
    // Only unpadded base64url is accepted.
    if (value.isEmpty() || value.length % 4 == 1 || '=' in value ||
        value.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_' }
    ) {
        siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
    }
    // Computed in Long so a large maximum cannot overflow Int. A remainder of 1 needs 2 characters
    // and a remainder of 2 needs 3: for example, 12 gives 16, 16 gives 22, and 1,048,592 gives
    // 1,398,123.
    val maximumEncodedLength = maximumDecodedBytes / 3L * 4L +
        when (maximumDecodedBytes % 3) {
            0 -> 0L
            1 -> 2L
            else -> 3L
        }
    if (value.length > maximumEncodedLength) {
        siblingFailure(ProgrammableBackupSiblingCodecFailure.SIZE_LIMIT_EXCEEDED)
    }
    val decoded = try {
        Base64.getUrlDecoder().decode(value)
    } catch (exception: IllegalArgumentException) {
        siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE, exception)
    }
    // Re-encoding must reproduce the input exactly, rejecting non-canonical trailing bits.
    if (decoded.size > maximumDecodedBytes || encodeBase64Url(decoded) != value) {
        decoded.fill(0)
        siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENVELOPE)
    }
    return decoded
}

/**
 * Returns Nothing, so it can stand in expression positions such as after ?: or as a catch branch
 * value.
 */
internal fun siblingFailure(
    failure: ProgrammableBackupSiblingCodecFailure,
    cause: Throwable? = null,
): Nothing = throw ProgrammableBackupSiblingCodecException(failure, cause)
