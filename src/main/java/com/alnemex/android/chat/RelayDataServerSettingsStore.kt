/*
 * Persists the relay data server settings and a list of shared access grants in private
 * SharedPreferences, each payload encrypted with one AES-GCM key held in the Android Keystore.
 * Every write serializes the whole object or list to JSON, encrypts it and replaces the stored
 * string, and every read decrypts and parses it again, so no in-memory copy is kept. Grants are
 * matched by the normalized owner-and-profile key in upsert, revoke and selection. Only the
 * selected grant's key is stored, and the grant is looked up again on each read.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class RelayDataServerSettingsStore(context: Context) {
    /**
     * The application context is used so the store does not keep a shorter-lived caller context
     * alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(): RelayDataServerSettings? {
        val encoded = prefs.getString(settingsPayloadKey, null) ?: return null
        // A missing payload and any decryption or JSON failure both yield null instead of
        // throwing.
        return runCatching {
            val json = JSONObject(decrypt(encoded))
            // A blank stored profileId becomes a fresh random UUID on every load and is not
            // written back, so a caller needs to save the result to keep that id stable.
            RelayDataServerSettings(
                name = json.optString("name"),
                baseUrl = json.optString("baseUrl"),
                username = json.optString("username"),
                password = json.optString("password"),
                enabled = json.optBoolean("enabled", false),
                verifiedAtMillis = json.optLong("verifiedAtMillis", 0),
                profileId = json.optString("profileId").ifBlank { UUID.randomUUID().toString().lowercase() },
                sharedContactAddresses = json.optJSONArray("sharedContactAddresses").stringList(),
            )
        }.getOrNull()
    }

    fun save(settings: RelayDataServerSettings) {
        // Addresses are only trimmed and lowercased on write; empty entries and duplicates are
        // dropped later, when stringList reads them back.
        val payload = JSONObject()
            .put("name", settings.name)
            .put("baseUrl", settings.baseUrl)
            .put("username", settings.username)
            .put("password", settings.password)
            .put("enabled", settings.enabled)
            .put("verifiedAtMillis", settings.verifiedAtMillis)
            .put("profileId", settings.profileId)
            .put("sharedContactAddresses", JSONArray(settings.sharedContactAddresses.map { it.trim().lowercase() }))
            .toString()
        prefs.edit().putString(settingsPayloadKey, encrypt(payload)).apply()
    }

    fun clear() {
        prefs.edit().remove(settingsPayloadKey).apply()
    }

    fun loadSharedGrants(): List<RelaySharedAccessGrantSettings> {
        val encoded = prefs.getString(sharedGrantsPayloadKey, null) ?: return emptyList()
        // A missing or unreadable payload gives an empty list, and array entries that are not
        // objects are skipped.
        return runCatching {
            val array = JSONArray(decrypt(encoded))
            buildList {
                for (index in 0 until array.length()) {
                    val json = array.optJSONObject(index) ?: continue
                    add(
                        RelaySharedAccessGrantSettings(
                            ownerAddress = json.optString("ownerAddress"),
                            relayProfileId = json.optString("relayProfileId"),
                            relayName = json.optString("relayName"),
                            baseUrl = json.optString("baseUrl"),
                            username = json.optString("username"),
                            password = json.optString("password"),
                            grantedAtMillis = json.optLong("grantedAtMillis", 0),
                            revokedAtMillis = json.optLong("revokedAtMillis", 0).takeIf { it > 0 },
                            canRevealCredentials = json.optBoolean("canRevealCredentials", false),
                            canReshare = json.optBoolean("canReshare", false),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun upsertSharedGrant(grant: RelaySharedAccessGrantSettings) {
        // The old grant with the same key is removed and the new one is appended, so a replaced
        // grant moves to the end and keys stay unique.
        val grants = loadSharedGrants().filterNot { it.sharedGrantKey == grant.sharedGrantKey } + grant
        saveSharedGrants(grants)
    }

    fun revokeSharedGrant(ownerAddress: String, relayProfileId: String, revokedAtMillis: Long = System.currentTimeMillis()) {
        val key = sharedGrantKey(ownerAddress, relayProfileId)
        // Revoked grants stay in the list with a timestamp; if no key matches, the list is saved
        // back unchanged.
        val grants = loadSharedGrants().map { grant ->
            if (grant.sharedGrantKey == key) {
                grant.copy(revokedAtMillis = revokedAtMillis)
            } else {
                grant
            }
        }
        saveSharedGrants(grants)
        // The selection is dropped only when it points at the grant just revoked.
        if (prefs.getString(selectedSharedGrantKey, null) == key) {
            clearSelectedSharedGrant()
        }
    }

    fun selectSharedGrant(grant: RelaySharedAccessGrantSettings?) {
        if (grant == null) {
            clearSelectedSharedGrant()
            return
        }
        prefs.edit().putString(selectedSharedGrantKey, grant.sharedGrantKey).apply()
    }

    /**
     * Returns null when the stored key has no grant or that grant fails isActive; the stale
     * selection itself is not cleared here.
     */
    fun selectedSharedGrant(): RelaySharedAccessGrantSettings? {
        val key = prefs.getString(selectedSharedGrantKey, null) ?: return null
        return loadSharedGrants().firstOrNull { it.sharedGrantKey == key && it.isActive }
    }

    fun clearSelectedSharedGrant() {
        prefs.edit().remove(selectedSharedGrantKey).apply()
    }

    fun updateSharedContacts(addresses: List<String>) {
        // Does nothing when no settings are stored or they cannot be read; otherwise the addresses
        // are trimmed, lowercased and deduplicated before saving.
        val current = load() ?: return
        save(current.copy(sharedContactAddresses = addresses.normalizedAddresses()))
    }

    private fun saveSharedGrants(grants: List<RelaySharedAccessGrantSettings>) {
        val array = JSONArray()
        grants.forEach { grant ->
            array.put(
                JSONObject()
                    .put("ownerAddress", grant.ownerAddress)
                    .put("relayProfileId", grant.relayProfileId)
                    .put("relayName", grant.relayName)
                    .put("baseUrl", grant.baseUrl)
                    .put("username", grant.username)
                    .put("password", grant.password)
                    .put("grantedAtMillis", grant.grantedAtMillis)
                    .put("revokedAtMillis", grant.revokedAtMillis ?: 0L)
                    .put("canRevealCredentials", grant.canRevealCredentials)
                    .put("canReshare", grant.canReshare),
            )
        }
        prefs.edit().putString(sharedGrantsPayloadKey, encrypt(array.toString())).apply()
    }

    // Stored form: Base64 of a JSON envelope holding the GCM IV and the ciphertext.
    private fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(transformation)
        // No IV is passed, so the provider generates a fresh random one, which cipher.iv returns
        // after init.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ciphertext = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // The IV travels with the ciphertext because decryption needs the same IV.
        val envelope = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .toString()
        return Base64.encodeToString(envelope.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    private fun decrypt(encodedPayload: String): String {
        // A malformed envelope, a missing field or a failed tag check throws; load and
        // loadSharedGrants catch this.
        val envelope = JSONObject(String(Base64.decode(encodedPayload, Base64.NO_WRAP), Charsets.UTF_8))
        val iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)
        val ciphertext = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(transformation)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(gcmTagBits, iv),
        )
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        // The key material stays inside the Keystore; if the alias is lost, a new key is created
        // and older payloads no longer decrypt, so the loaders return null or an empty list.
        val keyStore = KeyStore.getInstance(androidKeyStore).apply { load(null) }
        (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore)
        val builder = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
        keyGenerator.init(builder.build())
        return keyGenerator.generateKey()
    }

    private companion object {
        const val prefsName = "alnemex_relay_data_server_v1"
        const val settingsPayloadKey = "settings_payload"
        const val sharedGrantsPayloadKey = "shared_grants_payload"
        const val selectedSharedGrantKey = "selected_shared_grant_key"
        const val keyAlias = "alnemex_relay_data_server_v1"
        const val transformation = "AES/GCM/NoPadding"
        const val androidKeyStore = "AndroidKeyStore"
        const val gcmTagBits = 128
    }
}
