/*
 * Finds or creates an HMAC-SHA256 key in the Android keystore under one alias and reports it as
 * Available, Absent or Unusable. Lookup loads the entry, checks that it can initialise an
 * HmacSHA256 Mac, and maps every exception to Unusable. Creation only generates a key when lookup
 * reports Absent, then looks up again so the new key gets the same check. Both paths lock one
 * companion object shared by all instances, and the nested lookup call works because JVM monitors
 * are reentrant.
 */
package com.alnemex.android.wallet

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

class AndroidKeystoreGuardedMainnetHighWaterKeyProvider(
    private val alias: String = Alias,
) : GuardedMainnetHighWaterKeyProvider {

    /**
     * The alias must be 1 to 120 characters of lowercase letters, digits, underscore, dot or
     * hyphen.
     */
    init { require(alias.matches(Regex("[a-z0-9_.-]{1,120}"))) }

    override fun lookup(): GuardedMainnetHighWaterKeyState = synchronized(KeyLock) { try {
        val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
        val key = keyStore.getKey(alias, null) as? SecretKey
        // An alias that exists but yields no usable secret key counts as Unusable, not Absent, so
        // creation never generates over it.
        if (key != null && validKey(key)) GuardedMainnetHighWaterKeyState.Available(key)
        else if (key == null && !keyStore.containsAlias(alias)) GuardedMainnetHighWaterKeyState.Absent
        else GuardedMainnetHighWaterKeyState.Unusable
    } catch (_: Exception) { GuardedMainnetHighWaterKeyState.Unusable } }

    override fun createAfterSidecarAbsenceProof(): GuardedMainnetHighWaterKeyState = synchronized(KeyLock) {
        when (val initial = lookup()) {
            is GuardedMainnetHighWaterKeyState.Available -> initial
            GuardedMainnetHighWaterKeyState.Unusable -> GuardedMainnetHighWaterKeyState.Unusable
            GuardedMainnetHighWaterKeyState.Absent -> try {
                val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, AndroidKeyStore)
                generator.init(KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                ).setKeySize(256).setDigests(KeyProperties.DIGEST_SHA256).build())
                generator.generateKey()
                lookup()
            } catch (_: Exception) { GuardedMainnetHighWaterKeyState.Unusable }
        }
    }

    private fun validKey(key: SecretKey): Boolean = try {
        Mac.getInstance("HmacSHA256").init(key)
        key.algorithm.equals("HmacSHA256", ignoreCase = true)
    } catch (_: Exception) { false }

    companion object {
        private val KeyLock = Any()
        private const val AndroidKeyStore = "AndroidKeyStore"
        const val Alias = "alnemex_wallet_v2_guarded_mainnet_high_water_hmac_v1"
    }
}
