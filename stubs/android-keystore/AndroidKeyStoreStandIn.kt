// Stand-in for the device's Android Keystore (JCA provider "AndroidKeyStore"), for the test host.
package com.alnemex.android.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.Mac
import javax.crypto.MacSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the device's Android Keystore: the JCA provider "AndroidKeyStore" that Android's
 * key store service backs on a device and that Robolectric, the host here, does not have.
 * It keeps secret keys by alias for the life of the installed provider, makes AES and HmacSHA256
 * keys from a KeyGenParameterSpec, describes them as KeyInfo, and runs AES/GCM/NoPadding and
 * HmacSHA256 with them through the other installed providers. As on a device, a key does not give
 * out its bytes, and an AES key that requires randomized encryption refuses a caller's IV when
 * encrypting. Only what the app's callers use is here. The test host installs it
 * (TestAlneMexApplication); the app's own code never does.
 */
object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /**
     * Installs a new, empty key store in place of any earlier one: as on a device, the key store
     * comes last and the Cipher and Mac engines for its keys first, where the JCA looks for an
     * engine that takes the key.
     */
    fun install() {
        Security.removeProvider(NAME)
        Security.removeProvider(ENGINES)
        val keys = ConcurrentHashMap<String, StandInKey>()
        Security.addProvider(StandInProvider(NAME, keys))
        Security.insertProviderAt(StandInProvider(ENGINES, null), 1)
    }

    internal const val ENGINES = "AndroidKeyStoreBCWorkaround"
}

private class StandInProvider(
    name: String,
    keys: MutableMap<String, StandInKey>?,
) : Provider(name, "1.0", "Android Keystore stand-in") {
    init {
        if (keys != null) {
            add("KeyStore", AndroidKeyStoreStandIn.NAME) { StandInKeyStore(keys) }
            for (algorithm in listOf(KeyProperties.KEY_ALGORITHM_AES, KeyProperties.KEY_ALGORITHM_HMAC_SHA256)) {
                add("KeyGenerator", algorithm) { StandInKeyGenerator(algorithm, keys) }
                add("SecretKeyFactory", algorithm) { StandInKeyInfoFactory() }
            }
        } else {
            add("Cipher", "AES/GCM/NoPadding") { StandInAesGcm() }
            add("Mac", KeyProperties.KEY_ALGORITHM_HMAC_SHA256) { StandInHmac() }
        }
    }

    private fun add(type: String, algorithm: String, make: () -> Any) {
        putService(object : Service(this, type, algorithm, StandInProvider::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = make()

            // The JCA asks this of Cipher and Mac only: they take this store's keys, and other
            // keys go to the other providers.
            override fun supportsParameter(parameter: Any?): Boolean = parameter is StandInKey
        })
    }
}

private class StandInKey(
    val spec: KeyGenParameterSpec,
    private val algorithm: String,
    val bytes: ByteArray,
) : SecretKey {
    override fun getAlgorithm(): String = algorithm
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null

    fun info(): KeyInfo = KeyInfo(
        spec.keystoreAlias, false, KeyProperties.ORIGIN_GENERATED, bytes.size * 8,
        spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd,
        spec.purposes, spec.encryptionPaddings, spec.signaturePaddings,
        when {
            spec.isDigestsSpecified -> spec.digests
            algorithm == KeyProperties.KEY_ALGORITHM_HMAC_SHA256 -> arrayOf(KeyProperties.DIGEST_SHA256)
            else -> emptyArray()
        },
        spec.blockModes, spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds,
        spec.userAuthenticationType, false, spec.isUserAuthenticationValidWhileOnBody,
        spec.isUnlockedDeviceRequired, spec.isUserPresenceRequired, spec.isInvalidatedByBiometricEnrollment,
        spec.isUserConfirmationRequired, KeyProperties.SECURITY_LEVEL_SOFTWARE, spec.maxUsageCount,
    )
}

private class StandInKeyStore(private val keys: MutableMap<String, StandInKey>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineContainsAlias(alias: String): Boolean = alias in keys
    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw KeyStoreException("keys are made by this store's KeyGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw KeyStoreException("keys are made by this store's KeyGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw KeyStoreException("no certificates here")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("the key store is not exported")
}

private class StandInKeyGenerator(
    private val algorithm: String,
    private val keys: MutableMap<String, StandInKey>,
) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
        // The device's defaults: 128 bits for AES, the digest's 256 bits for HmacSHA256.
        val bits = spec.keySize.takeIf { it > 0 } ?: if (algorithm == KeyProperties.KEY_ALGORITHM_AES) 128 else 256
        return StandInKey(spec, algorithm, ByteArray(bits / 8).also(random::nextBytes))
            .also { keys[spec.keystoreAlias] = it }
    }
}

private class StandInKeyInfoFactory : SecretKeyFactorySpi() {
    override fun engineGetKeySpec(key: SecretKey?, keySpec: Class<*>?): KeySpec =
        if (key is StandInKey && keySpec == KeyInfo::class.java) key.info()
        else throw InvalidKeySpecException("only KeyInfo of this store's keys")
    override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey =
        throw InvalidKeySpecException("keys are made by this store's KeyGenerator")
    override fun engineTranslateKey(key: SecretKey?): SecretKey =
        key as? StandInKey ?: throw InvalidKeyException("not a key of this store")
}

/** The engine that the first other installed provider gives, never this stand-in's. */
private fun <T : Any> fromOtherProvider(make: (Provider) -> T): T =
    Security.getProviders().asSequence().filter { it.name != AndroidKeyStoreStandIn.ENGINES }
        .firstNotNullOf { runCatching { make(it) }.getOrNull() }

/**
 * The key's bytes for the engine underneath; another key passes through unchanged, should the
 * JCA have settled on this engine before it saw the key.
 */
private fun underlying(key: Key?, algorithm: String): Key? =
    if (key is StandInKey) SecretKeySpec(key.bytes, algorithm) else key

private class StandInAesGcm : CipherSpi() {
    private val cipher = fromOtherProvider { Cipher.getInstance("AES/GCM/NoPadding", it) }

    override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) =
        cipher.init(opmode, underlying(key, "AES"), random)

    override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) {
        if (params != null && opmode == Cipher.ENCRYPT_MODE && (key as? StandInKey)?.spec?.isRandomizedEncryptionRequired == true) {
            throw InvalidAlgorithmParameterException("Caller-provided IV not permitted")
        }
        cipher.init(opmode, underlying(key, "AES"), params, random)
    }

    override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
        engineInit(opmode, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)

    override fun engineSetMode(mode: String?) = Unit
    override fun engineSetPadding(padding: String?) = Unit
    override fun engineGetBlockSize(): Int = 16
    override fun engineGetOutputSize(inputLen: Int): Int = cipher.getOutputSize(inputLen)
    override fun engineGetIV(): ByteArray? = cipher.iv
    override fun engineGetParameters(): AlgorithmParameters? = cipher.parameters
    override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = cipher.updateAAD(src, offset, len)
    override fun engineUpdateAAD(src: ByteBuffer) = cipher.updateAAD(src)
    override fun engineUpdate(input: ByteArray?, offset: Int, len: Int): ByteArray? =
        if (input == null || len == 0) ByteArray(0) else cipher.update(input, offset, len)
    override fun engineUpdate(input: ByteArray?, offset: Int, len: Int, output: ByteArray?, outputOffset: Int): Int =
        if (input == null || len == 0) 0 else cipher.update(input, offset, len, output, outputOffset)
    override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray =
        if (input == null) cipher.doFinal() else cipher.doFinal(input, offset, len)
    override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray?, outputOffset: Int): Int =
        if (input == null) cipher.doFinal(output, outputOffset) else cipher.doFinal(input, offset, len, output, outputOffset)
}

private class StandInHmac : MacSpi() {
    private val mac = fromOtherProvider { Mac.getInstance("HmacSHA256", it) }

    override fun engineInit(key: Key?, params: AlgorithmParameterSpec?) =
        mac.init(underlying(key, "HmacSHA256"), params)
    override fun engineGetMacLength(): Int = mac.macLength
    override fun engineUpdate(input: Byte) = mac.update(input)
    override fun engineUpdate(input: ByteArray, offset: Int, len: Int) = mac.update(input, offset, len)
    override fun engineDoFinal(): ByteArray = mac.doFinal()
    override fun engineReset() = mac.reset()
}
