/*
 * Runs a one-time wallet gift claim and reads the gift wallet's public stats. Local claim markers
 * in SharedPreferences decide whether the gift entry is shown and whether a claim may proceed. A
 * claim first fetches a challenge by trying several server paths, then builds a device proof bound
 * to that challenge and posts it to the claim URL of the path that answered. The claim marker is
 * written only when the server reports a payout or a 409 conflict. The balance and payout stats
 * come from two fixed URLs that are independent of baseUrl.
 */
package com.alnemex.android.gift

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * baseUrl is used only to build the challenge and claim endpoints; the wallet stats URLs are
 * constants in the companion object.
 */
class AlneMexGiftService(
    private val context: Context,
    private val baseUrl: String = "https://push.gift-host.example",
) {
    /**
     * The application context is kept instead of the passed one, so the service does not hold on
     * to a shorter-lived context.
     */
    private val appContext = context.applicationContext
    /**
     * All claim markers and the installation id share this one private preferences file.
     */
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences("alnemex_gift", Context.MODE_PRIVATE)

    /**
     * Decides the first screen state from local markers only, without any network call, so it can
     * run on the main thread.
     */
    fun initialState(): AlneMexGiftClaimState =
        if (hasLocalClaim()) AlneMexGiftClaimState.AlreadyClaimed else AlneMexGiftClaimState.Checking

    /**
     * An invalid address returns Unavailable and leaves every marker untouched. The installation
     * id is not removed here, so a retry keeps the same identity and keyId derivation.
     */
    fun prepareManualClaimRetry(walletAddress: String?): AlneMexGiftClaimState {
        if (normalizeWalletAddress(walletAddress) == null) {
            return AlneMexGiftClaimState.Unavailable("Die Wallet-Adresse ist ungueltig.")
        }
        // Clears all local claim markers so the next claim asks the server again.
        preferences.edit()
            .remove(KEY_ANDROID_CLAIMED)
            .remove(KEY_IOS_CLAIMED)
            .remove(KEY_LEGACY_IOS_CLAIMED)
            .remove(KEY_CLAIMED_WALLET)
            .apply()
        return AlneMexGiftClaimState.Checking
    }

    /**
     * The address must normalize (for example " Kaspa:abc " becomes "kaspa:abc"), and no claim
     * marker may be set.
     */
    fun shouldPresentGiftEntry(walletAddress: String?, balanceSompi: ULong?): Boolean {
        if (normalizeWalletAddress(walletAddress) == null) return false
        // The balance does not affect whether the entry is shown.
        return !hasLocalClaim()
    }

    /**
     * Runs on the IO dispatcher, although it only reads preferences.
     */
    suspend fun checkEligibility(
        walletAddress: String?,
        balanceSompi: ULong?,
    ): AlneMexGiftClaimState = withContext(Dispatchers.IO) {
        // The local marker is checked first, so a device that has claimed gets AlreadyClaimed. The
        // Unavailable branch below is therefore reached only when the address fails normalization.
        if (hasLocalClaim()) return@withContext AlneMexGiftClaimState.AlreadyClaimed
        if (!shouldPresentGiftEntry(walletAddress, balanceSompi)) {
            return@withContext AlneMexGiftClaimState.Unavailable("Dieses Geschenk ist fuer dieses Geraet lokal bereits erledigt.")
        }

        AlneMexGiftClaimState.Eligible
    }

    /**
     * The wallet address is normalized before anything else, and the normalized form is what gets
     * sent, hashed and stored.
     */
    suspend fun claimGift(walletAddress: String?): AlneMexGiftClaimResult = withContext(Dispatchers.IO) {
        val normalizedWalletAddress = normalizeWalletAddress(walletAddress)
            ?: return@withContext AlneMexGiftClaimResult(
                AlneMexGiftClaimState.Unavailable("Die Wallet-Adresse ist ungueltig."),
                null,
            )

        // No request is sent once a marker exists; prepareManualClaimRetry must clear it first.
        if (hasLocalClaim()) {
            return@withContext AlneMexGiftClaimResult(AlneMexGiftClaimState.AlreadyClaimed, null)
        }

        // If every path fails, endpoint is null and the last path's error becomes the user
        // message.
        val challengeAttempt = fetchChallenge()
        val challenge = challengeAttempt.challenge
            ?: return@withContext AlneMexGiftClaimResult(
                state = AlneMexGiftClaimState.Unavailable(challengeAttempt.error ?: "Gift-Challenge nicht erreichbar."),
                endpoint = challengeAttempt.endpoint,
            )

        // The proof hashes the same challenge string that is sent in the body, so both must come
        // from this one attempt.
        val proof = createAndroidProof(challenge, normalizedWalletAddress)
        val body = JSONObject()
            .put("platform", "android")
            .put("proofSchema", ANDROID_LOCAL_PROOF_SCHEMA)
            .put("proofFormat", "json-base64")
            .put("packageName", androidGiftPackageName())
            .put("versionName", "1.1.0")
            .put("versionCode", 1309)
            .put("deviceToken", proof.deviceTokenBase64)
            .put("walletAddress", normalizedWalletAddress)
            .put("attestation", proof.attestationBase64)
            .put("keyId", proof.keyId)
            .put("challenge", challenge)

        // The claim goes to the path whose challenge succeeded, which keeps challenge and claim on
        // the same server route.
        val claim = postClaim(challengeAttempt.claimEndpoint, body)
        when {
            claim.txId != null -> {
                markLocalClaimed(normalizedWalletAddress)
                AlneMexGiftClaimResult(AlneMexGiftClaimState.Claimed(claim.txId), challengeAttempt.claimEndpoint)
            }
            // A 409 is treated as "already paid out". The marker is stored so later calls
            // short-circuit without a request.
            claim.statusCode == 409 -> {
                markLocalClaimed(normalizedWalletAddress)
                AlneMexGiftClaimResult(AlneMexGiftClaimState.AlreadyClaimed, challengeAttempt.claimEndpoint)
            }
            else -> AlneMexGiftClaimResult(
                state = AlneMexGiftClaimState.Unavailable(
                    claim.error ?: "Das Geschenk konnte gerade nicht angefordert werden.",
                ),
                endpoint = challengeAttempt.claimEndpoint,
            )
        }
    }

    /**
     * Each fetch is wrapped in runCatching, so one failure only nulls its own fields. The method
     * throws only when both fail, for example balance ok and payouts failing gives payoutCount =
     * null.
     */
    suspend fun fetchGiftWalletStats(): AlneMexGiftWalletStats = withContext(Dispatchers.IO) {
        val balance = runCatching { fetchGiftWalletBalance() }.getOrNull()
        val payouts = runCatching { fetchGiftWalletPayoutStats() }.getOrNull()
        // Callers always get at least one of the two sources filled, or an exception.
        if (balance == null && payouts == null) {
            throw IllegalStateException("Gift-Wallet-Status konnte nicht geladen werden.")
        }
        AlneMexGiftWalletStats(
            balanceSompi = balance?.balanceSompi,
            payoutCount = payouts?.payoutCount,
            lastPayoutAt = payouts?.lastPayoutAt,
            updatedAt = balance?.updatedAt,
        )
    }

    /**
     * The body is read before the status check, which consumes the error stream as well. The
     * connection is disconnected in finally on every path, including the throws.
     */
    private fun fetchGiftWalletBalance(): GiftWalletBalance {
        val connection = openJsonConnection(GIFT_WALLET_BALANCE_URL, "GET")
        try {
            val responseCode = connection.responseCode
            val body = readResponseBody(connection)
            if (responseCode !in 200..299) {
                throw IllegalStateException("Gift-Wallet-Balance HTTP $responseCode")
            }
            val json = JSONObject(body)
            if (json.optString("status").trim().let { it.isNotEmpty() && it != "" }) {
                throw IllegalStateException("Gift-Wallet-Balance Status ${json.optString("status").trim()}")
            }
            // The balance is read as text first. If that text is blank but the key exists, optLong
            // is used instead, so both string and numeric JSON values are accepted.
            val balanceRaw = json.optString("balance_sompi").ifBlank {
                if (json.has("balance_sompi")) json.optLong("balance_sompi").toString() else ""
            }
            // A missing or negative value fails toULongOrNull, for example "-5" gives null, and
            // the lookup throws.
            val balanceSompi = balanceRaw.toULongOrNull()
                ?: throw IllegalStateException("Gift-Wallet-Balance fehlt.")
            return GiftWalletBalance(
                balanceSompi = balanceSompi,
                updatedAt = json.optString("updated_at").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same request and status handling as fetchGiftWalletBalance, but for the payout count and the
     * last payout time.
     */
    private fun fetchGiftWalletPayoutStats(): GiftWalletPayoutStats {
        val connection = openJsonConnection(GIFT_WALLET_PAYOUT_STATS_URL, "GET")
        try {
            val responseCode = connection.responseCode
            val body = readResponseBody(connection)
            if (responseCode !in 200..299) {
                throw IllegalStateException("Gift-Wallet-Auszahlungen HTTP $responseCode")
            }
            val json = JSONObject(body)
            if (json.optString("status").trim().let { it.isNotEmpty() && it != "" }) {
                throw IllegalStateException("Gift-Wallet-Auszahlungen Status ${json.optString("status").trim()}")
            }
            // An absent payout_count gives null, so callers can tell "unknown" apart from a count
            // of zero.
            return GiftWalletPayoutStats(
                payoutCount = if (json.has("payout_count")) json.optInt("payout_count") else null,
                lastPayoutAt = json.optString("last_payout_at").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any one of the three keys counts as claimed, so markers stored under the other key names
     * also block a new claim.
     */
    private fun hasLocalClaim(): Boolean =
        preferences.getBoolean(KEY_ANDROID_CLAIMED, false) ||
            preferences.getBoolean(KEY_LEGACY_IOS_CLAIMED, false) ||
            preferences.getBoolean(KEY_IOS_CLAIMED, false)

    /**
     * Only the Android key and the wallet are written. apply persists asynchronously, but later
     * reads in this process already see the new values.
     */
    private fun markLocalClaimed(walletAddress: String) {
        preferences.edit()
            .putBoolean(KEY_ANDROID_CLAIMED, true)
            .putString(KEY_CLAIMED_WALLET, walletAddress)
            .apply()
    }

    /**
     * Tries the path candidates in order and returns on the first 2xx response that carries a
     * non-empty challenge. HTTP errors, parse errors and I/O failures only record lastError and
     * move on to the next path.
     */
    private fun fetchChallenge(): ChallengeAttempt {
        var lastError: String? = null
        for (path in giftPathCandidates()) {
            val endpoint = "${baseUrl.trimEnd(*charArrayOf())}$path/challenge"
            val claimEndpoint = "${baseUrl.trimEnd(*charArrayOf())}$path/claim"
            val connection = openJsonConnection(endpoint, "GET")
            try {
                val responseCode = connection.responseCode
                val text = readResponseBody(connection)
                if (responseCode !in 200..299) {
                    lastError = parseGiftError(text) ?: "Gift-Challenge HTTP $responseCode"
                } else {
                    val json = JSONObject(text)
                    // "challenge" is preferred and "nonce" is the fallback, then the result is
                    // trimmed. For example {"nonce":" n1 "} yields "n1".
                    val challenge = json.optString("challenge")
                        .ifBlank { json.optString("nonce") }
                        .trim()
                    if (challenge.isNotEmpty()) {
                        return ChallengeAttempt(
                            challenge = challenge,
                            endpoint = endpoint,
                            claimEndpoint = claimEndpoint,
                            error = null,
                        )
                    }
                    lastError = "Gift-Challenge ohne Nonce empfangen."
                }
            } catch (error: Throwable) {
                // Only the most recent failure survives, so the message reported describes the
                // last path tried.
                lastError = error.message ?: "Gift-Challenge nicht erreichbar."
            }
            connection.disconnect()
        }
        // On total failure the claim endpoint defaults to the first candidate path.
        return ChallengeAttempt(
            challenge = null,
            endpoint = null,
            claimEndpoint = "${baseUrl.trimEnd(*charArrayOf())}${giftPathCandidates().first()}/claim",
            error = lastError,
        )
    }

    /**
     * Returns status code, transaction id and error instead of throwing. Any exception becomes
     * statusCode -1, which claimGift maps to Unavailable without writing a marker.
     */
    private fun postClaim(endpoint: String, body: JSONObject): ClaimAttempt {
        val connection = openJsonConnection(endpoint, "POST")
        return try {
            // use closes the output stream, which sends the UTF-8 body before the response code is
            // read.
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val responseCode = connection.responseCode
            val text = readResponseBody(connection)
            // A 2xx response whose id is blank gives txId = null. claimGift then reports
            // Unavailable, because the status is not 409.
            if (responseCode in 200..299) {
                val json = JSONObject(text)
                ClaimAttempt(
                    statusCode = responseCode,
                    txId = json.optString("")
                        .ifBlank { json.optString("") }
                        .takeIf { it.isNotBlank() },
                    error = null,
                )
            } else {
                ClaimAttempt(
                    statusCode = responseCode,
                    txId = null,
                    error = parseGiftError(text) ?: "Gift-Claim HTTP $responseCode",
                )
            }
        } catch (error: Throwable) {
            ClaimAttempt(-1, null, error.message ?: "Gift-Claim nicht erreichbar.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds two JSON documents, each Base64-encoded: device data with hashed ANDROID_ID and
     * wallet address, and an attestation bound to the challenge hash and the build fingerprint
     * hash.
     */
    private fun createAndroidProof(challenge: String, walletAddress: String): AndroidGiftProof {
        val installationId = installationId()
        val packageName = androidGiftPackageName()
        // A null or blank ANDROID_ID becomes "unknown" before hashing, so the hash input is never
        // empty.
        @SuppressLint("HardwareIds")
        val androidId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        ).orEmpty().ifBlank { "unknown" }

        val device = JSONObject()
            .put("platform", "android")
            .put("schema", "alnemex-android-gift-device-v1")
            .put("installationId", installationId)
            .put("androidIdSha256", sha256Hex(androidId))
            .put("packageName", packageName)
            .put("manufacturer", Build.MANUFACTURER.orEmpty())
            .put("model", Build.MODEL.orEmpty())
            .put("device", Build.DEVICE.orEmpty())
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("walletAddressSha256", sha256Hex(walletAddress))

        val challengeSha256 = sha256Hex(challenge)
        val attestation = JSONObject()
            .put("platform", "android")
            .put("schema", ANDROID_LOCAL_PROOF_SCHEMA)
            .put("challengeSha256", challengeSha256)
            .put("packageName", packageName)
            .put("versionName", "1.1.0")
            .put("versionCode", 1309)
            .put("fingerprintSha256", sha256Hex(Build.FINGERPRINT.orEmpty()))

        val deviceTokenBase64 = base64(device.toString().toByteArray(Charsets.UTF_8))
        val attestationBase64 = base64(attestation.toString().toByteArray(Charsets.UTF_8))
        // keyId depends only on the installation id and the challenge. The same pair always gives
        // the same id, and a new challenge gives a new one.
        val keyId = "android-local-proof-v1:${sha256Hex("$installationId:$challengeSha256").take(24)}"

        return AndroidGiftProof(
            deviceTokenBase64 = deviceTokenBase64,
            attestationBase64 = attestationBase64,
            keyId = keyId,
        )
    }

    /**
     * The UUID is created lazily on first use and then reused for the lifetime of the preferences
     * file.
     */
    private fun installationId(): String {
        val existing = preferences.getString(KEY_INSTALLATION_ID, null)
        if (existing != null) return existing
        val created = UUID.randomUUID().toString()
        preferences.edit().putString(KEY_INSTALLATION_ID, created).apply()
        return created
    }

    /**
     * Falls back to a fixed identifier only when the runtime package name is null or blank.
     */
    private fun androidGiftPackageName(): String =
        appContext.packageName.takeUnless { it.isNullOrBlank() } ?: "com.alnemex.app"

    /**
     * No network I/O happens here; the connection is made on the first responseCode or stream
     * access. The connect timeout is 10 s and the read timeout is 15 s.
     */
    private fun openJsonConnection(endpoint: String, method: String): HttpURLConnection =
        (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "AlneMexAndroid/1.1.0")
            // Writing a request body requires doOutput, which is set only for POST.
            if (method == "POST") {
                doOutput = true
            }
        }

    /**
     * Uses inputStream for 2xx responses and errorStream otherwise. A null error stream yields "",
     * which parseGiftError turns into null.
     */
    private fun readResponseBody(connection: HttpURLConnection): String {
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        } ?: return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * Prefers "error" over "message". A body that is not JSON or has neither field gives null, so
     * callers fall back to their own HTTP text.
     */
    private fun parseGiftError(body: String): String? {
        return runCatching {
            JSONObject(body)
                .optString("error")
                .ifBlank { JSONObject(body).optString("message") }
                .takeIf { it.isNotBlank() }
                ?.let(::normalizeGiftError)
        }.getOrNull()
    }

    /**
     * Matches three known server messages case-insensitively by substring and replaces them with
     * German user texts. Any other message passes through unchanged.
     */
    private fun normalizeGiftError(message: String): String {
        if (message.contains("invalid Android package name", ignoreCase = true)) {
            return "Der Gift-Server akzeptiert den Android-App-Identifier noch nicht."
        }
        if (message.contains("invalid Android installation id", ignoreCase = true)) {
            return "Der Gift-Server hat die Android-Installation nicht akzeptiert."
        }
        if (message.contains("attestation payload is not valid CBOR", ignoreCase = true)) {
            return "Der Server erwartet noch die iOS-App-Attest-Pruefung. Android sendet jetzt einen Android-Claim; der Android-Gift-Pfad muss serverseitig freigeschaltet sein."
        }
        return message
    }

    /**
     * The list order sets the lookup priority, and the first entry is also the fallback claim
     * path.
     */
    private fun giftPathCandidates(): List<String> =
        listOf("/v1/gift", "/api/v1/gift", "/gift")

    /**
     * Trims and lowercases, then accepts only the two prefixes; null or "" gives null.
     */
    private fun normalizeWalletAddress(value: String?): String? {
        val trimmed = value?.trim()?.lowercase(Locale.US).orEmpty()
        return if (trimmed.startsWith("kaspa:") || trimmed.startsWith("kaspatest:")) trimmed else null
    }

    /**
     * NO_WRAP keeps the encoded value on one line for the JSON fields.
     */
    private fun base64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * The string is hashed as its UTF-8 bytes.
     */
    private fun sha256Hex(value: String): String =
        sha256Hex(value.toByteArray(Charsets.UTF_8))

    /**
     * A fresh MessageDigest is taken per call, so concurrent calls share no digest state.
     */
    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { byte -> "".format(byte) }
    }

    /**
     * challenge and endpoint are both null on failure, while claimEndpoint is always set.
     */
    private data class ChallengeAttempt(
        val challenge: String?,
        val endpoint: String?,
        val claimEndpoint: String,
        val error: String?,
    )

    /**
     * statusCode is -1 when no HTTP response was obtained.
     */
    private data class ClaimAttempt(
        val statusCode: Int,
        val txId: String?,
        val error: String?,
    )

    private data class AndroidGiftProof(
        val deviceTokenBase64: String,
        val attestationBase64: String,
        val keyId: String,
    )

    /**
     * updatedAt is kept as the server string, or null when blank.
     */
    private data class GiftWalletBalance(
        val balanceSompi: ULong,
        val updatedAt: String?,
    )

    private data class GiftWalletPayoutStats(
        val payoutCount: Int?,
        val lastPayoutAt: String?,
    )

    /**
     * KEY_IOS_CLAIMED and KEY_LEGACY_IOS_CLAIMED are only read and cleared in this class, never
     * set.
     */
    private companion object {
        const val KEY_ANDROID_CLAIMED = "alnemex_android_gift_claimed"
        const val KEY_IOS_CLAIMED = "alnemex_gift_claimed"
        const val KEY_LEGACY_IOS_CLAIMED = "kachat_gift_claimed"
        const val KEY_CLAIMED_WALLET = "alnemex_gift_claimed_wallet"
        const val KEY_INSTALLATION_ID = "alnemex_gift_android_installation_id"
        const val GIFT_WALLET_BALANCE_URL = "https://gift-host.example/gift-wallet-balance.json"
        const val GIFT_WALLET_PAYOUT_STATS_URL = "https://gift-host.example/gift-wallet-payout-stats.json"
        const val ANDROID_LOCAL_PROOF_SCHEMA = "alnemex-android-local-proof-v1"
    }
}
