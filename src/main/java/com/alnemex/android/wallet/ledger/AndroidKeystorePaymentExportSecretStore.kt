/*
 * Stores one encrypted export bearer token per scope id. Tokens are encrypted with an AES key held
 * in the Android Keystore and kept in a private SharedPreferences file as
 * "version:expiry:Base64(envelope)" strings. The same scope id and expiry are passed to the cipher
 * when saving and reading. Preference edits run under a per-instance lock, while key access and
 * the once-per-process reset use companion locks shared by every instance.
 */
package com.alnemex.android.wallet.ledger

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Device-bound bearer-token custody for payment exports.
 *
 * Secrets are AES-GCM encrypted by a non-exportable Android Keystore key and stored as
 * Base64 values inside a dedicated private SharedPreferences file. Key material that is
 * present but unreadable fails closed instead of being regenerated.
 */
class AndroidKeystorePaymentExportSecretStore(
    context: Context,
    internal val preferenceName: String = ProductionPreferenceName,
    internal val keyAlias: String = ProductionKeyAlias,
) : PaymentExportSecretStore {
    /**
     * The application context is used, so the store holds no reference to the caller's Activity or
     * other short-lived context.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    private val lock = Any()
    /**
     * Encryption asks loadKey to create a missing key, while decryption does not, so reading an
     * entry never creates a new key.
     */
    private val cipher = PaymentExportAesGcmCipher(::loadKey)

    init {
        // Blank names or names over 128 characters are rejected when the store is constructed.
        if (
            preferenceName.isBlank() || preferenceName.length > MaximumNameCharacters ||
            keyAlias.isBlank() || keyAlias.length > MaximumNameCharacters
        ) {
            throw PaymentExportSecretStoreException()
        }
    }

    /**
     * The set of already-reset names lives in the companion object, so each preference name is
     * purged at most once per process, even when several instances use the same name.
     */
    override fun resetForNewProcess() {
        synchronized(processResetLock) {
            if (preferenceName !in resetPreferenceNames) {
                purgeAll()
                resetPreferenceNames.add(preferenceName)
            }
        }
    }

    /**
     * A failed commit throws, so a caller never assumes entries are gone when the write did not
     * persist.
     */
    internal fun purgeAll() {
        synchronized(lock) {
            if (!preferences.edit().clear().commit()) throw PaymentExportSecretStoreException()
        }
    }

    /**
     * An existing entry for the scope is never overwritten, so it must be removed before saving a
     * new token for that scope.
     */
    override fun save(scopeId: String, bearerToken: ByteArray, expiresAtMillis: Long) {
        synchronized(lock) {
            val token = bearerToken.toString(Charsets.UTF_8)
            // The token must be exactly 64 bytes, must pass the bearer-token format check and must
            // have a positive expiry.
            if (
                !PaymentExportAccessScopeCanonical.isScopeId(scopeId) ||
                !PaymentExportAccessScopeCanonical.isBearerToken(token) ||
                bearerToken.size != BearerTokenBytes || expiresAtMillis <= 0L ||
                preferences.contains(entryKey(scopeId))
            ) throw PaymentExportSecretStoreException()

            // The cipher receives a copy, so the caller's array is not passed to it. Any cipher
            // error becomes the store's own exception.
            val envelope = try {
                cipher.encrypt(bearerToken.copyOf(), aad(scopeId, expiresAtMillis))
            } catch (_: Throwable) { throw PaymentExportSecretStoreException() }
            // The Base64 alphabet has no colon, so read can split on ":" and expect exactly three
            // parts, for example "1:1700000000000:<Base64>".
            val serialized = listOf(
                SchemaVersion.toString(),
                expiresAtMillis.toString(),
                Base64.encodeToString(envelope, Base64.NO_WRAP),
            ).joinToString(Separator)
            if (serialized.length > MaximumStoredCharacters ||
                !preferences.edit().putString(entryKey(scopeId), serialized).commit()
            ) throw PaymentExportSecretStoreException()
        }
    }

    override fun read(scopeId: String): PaymentExportSecretRecord? = synchronized(lock) {
        if (!PaymentExportAccessScopeCanonical.isScopeId(scopeId)) {
            throw PaymentExportSecretStoreException()
        }
        // A missing entry returns null, while an entry that is present but malformed throws.
        val serialized = preferences.getString(entryKey(scopeId), null) ?: return null
        if (serialized.length > MaximumStoredCharacters) throw PaymentExportSecretStoreException()
        val encoded = serialized.split(Separator)
        if (encoded.size != 3 || encoded[0].toIntOrNull() != SchemaVersion) {
            throw PaymentExportSecretStoreException()
        }
        // The stored expiry is also part of the cipher input, so a stored expiry that differs from
        // the one used at save time gives different associated data and fails GCM authentication.
        val expiresAtMillis = encoded[1].toLongOrNull()?.takeIf { it > 0L }
            ?: throw PaymentExportSecretStoreException()
        val envelope = try { Base64.decode(encoded[2], Base64.NO_WRAP) }
        catch (_: Throwable) { throw PaymentExportSecretStoreException() }
        val plaintext = try {
            cipher.decrypt(envelope, aad(scopeId, expiresAtMillis))
        } catch (_: Throwable) { throw PaymentExportSecretStoreException() }
        val token = plaintext.toString(Charsets.UTF_8)
        // A decrypted value that is not a well-formed 64-byte token is zeroed before the exception
        // is thrown.
        if (
            plaintext.size != BearerTokenBytes ||
            !PaymentExportAccessScopeCanonical.isBearerToken(token)
        ) {
            plaintext.fill(0)
            throw PaymentExportSecretStoreException()
        }
        PaymentExportSecretRecord(bearerToken = plaintext, expiresAtMillis = expiresAtMillis)
            .also { plaintext.fill(0) }
    }

    /**
     * Removing a scope with no entry still commits and succeeds; only an invalid scope id or a
     * failed commit throws.
     */
    override fun remove(scopeId: String) {
        synchronized(lock) {
            if (!PaymentExportAccessScopeCanonical.isScopeId(scopeId) ||
                !preferences.edit().remove(entryKey(scopeId)).commit()
            ) throw PaymentExportSecretStoreException()
        }
    }

    /**
     * Deleting the key leaves every stored envelope undecryptable, because loadKey without
     * creation then throws instead of generating a replacement.
     */
    internal fun deleteKeyMaterial() {
        synchronized(lock) {
            val keyStore = try {
                KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
            } catch (_: Throwable) { throw PaymentExportSecretStoreException() }
            try {
                if (keyStore.containsAlias(keyAlias)) keyStore.deleteEntry(keyAlias)
            } catch (_: Throwable) { throw PaymentExportSecretStoreException() }
        }
    }

    /**
     * If the alias exists but is not a secret-key entry, this throws rather than regenerating the
     * key. The key is created only when the alias is absent and createIfMissing is true.
     */
    private fun loadKey(createIfMissing: Boolean): SecretKey = synchronized(keyLock) {
        val keyStore = try { KeyStore.getInstance(AndroidKeyStore).apply { load(null) } }
        catch (_: Throwable) { throw PaymentExportSecretStoreException() }
        if (keyStore.containsAlias(keyAlias)) {
            (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.secretKey
                ?: throw PaymentExportSecretStoreException()
        } else {
            if (!createIfMissing) throw PaymentExportSecretStoreException()
            try {
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore).apply {
                    init(KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    ).apply {
                        setKeySize(256)
                        setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        setRandomizedEncryptionRequired(true)
                        // setUnlockedDeviceRequired exists only from API 28, so older devices get
                        // the key without that restriction.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            setUnlockedDeviceRequired(true)
                        }
                    }.build())
                }.generateKey()
            } catch (_: Throwable) { throw PaymentExportSecretStoreException() }
        }
    }

    private fun entryKey(scopeId: String): String = EntryPrefix + scopeId

    /**
     * The domain label is followed by the scope and expiry on separate lines, which ties each
     * ciphertext to one scope and one expiry.
     */
    private fun aad(scopeId: String, expiresAtMillis: Long): ByteArray =
        (
            "$AadDomain\nscope_id=$scopeId\nexpires_at_millis=$expiresAtMillis"
        ).toByteArray(Charsets.UTF_8)

    companion object {
        private const val AndroidKeyStore = "AndroidKeyStore"
        const val ProductionPreferenceName = "alnemex_payment_export_tokens_v1"
        const val ProductionKeyAlias = ProductionPreferenceName
        private const val SchemaVersion = 1
        // Tokens must be exactly this length both when saved and after decryption.
        private const val BearerTokenBytes = 64
        private const val MaximumStoredCharacters = 1024
        private const val MaximumNameCharacters = 128
        private const val Separator = ":"
        private const val EntryPrefix = "scope."
        private const val AadDomain = "alnemex_payment_export_secret_aad_v1"
        // These locks and the reset set sit in the companion object, so every instance in the
        // process shares them.
        private val keyLock = Any()
        private val processResetLock = Any()
        private val resetPreferenceNames = mutableSetOf<String>()
    }
}
