/*
 * Talks to the KNS HTTP API for one network and keeps a per-address profile cache. fetch combines
 * the primary name, owned domains and one domain profile into a KnsProfileInfo. It stores that in
 * the SQL store when it has useful data, and deletes the row only when the domain lookup succeeded
 * without any. cached reads the SQL store without network access and moves any remaining
 * SharedPreferences entry into it. Read helpers turn failures into null. Fee, availability,
 * primary-name and upload calls throw IllegalStateException with the server's "error" text, else
 * its "message" text, else a fixed text.
 */
package com.alnemex.android.profile

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class KnsProfileClient(context: Context) {
    // Legacy cache; entries are migrated into sqlStore and then removed.
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val sqlStore = KnsProfileSqlStore(context.applicationContext)

    /**
     * A SQL hit also removes any leftover legacy key. Otherwise, a legacy entry that decodes with
     * useful data is written to the SQL store, read back, and its preferences key is removed.
     */
    suspend fun cached(address: String): KnsProfileInfo? = withContext(Dispatchers.IO) {
        val normalized = address.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return@withContext null
        val legacyKey = cacheKey(normalized)
        sqlStore.get(normalized)?.let {
            cleanupLegacyPlain(legacyKey)
            return@withContext it
        }
        val legacy = prefs.getString(legacyKey, null)?.let(::decode) ?: return@withContext null
        // The address is rewritten to the normalized form, so the migrated row is keyed like the
        // rows fetch writes.
        val migrated = legacy.copy(address = normalized, fetchedAtMillis = legacy.fetchedAtMillis)
        val stored = sqlStore.replaceAndReadBack(migrated)
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            // commit is synchronous; when it fails, the call throws rather than leaving the old
            // key in place.
            if (!prefs.edit().remove(legacyKey).commit()) {
                throw IllegalStateException("Legacy KNS cache key could not be retired.")
            }
        }
        stored
    }

    /**
     * Failed lookups only leave their parts empty, so for a non-blank address the result is never
     * null, even when the service is unreachable.
     */
    suspend fun fetch(address: String, network: CoreNetwork): KnsProfileInfo? = withContext(Dispatchers.IO) {
        val trimmedAddress = address.trim()
        if (trimmedAddress.isEmpty()) return@withContext null
        val base = baseUrl(network)
        val primary = fetchPrimaryName(base, trimmedAddress)
        val domainResponse = fetchJson("$base/assets?owner=${trimmedAddress.url()}&type=domain&pageSize=100")
        val domains = ownedDomains(domainResponse)
        // The id comes from the primary-name reply, else from the owned domain whose name equals
        // the primary name. For example, primary ("alice.kas", null) with owned bob.kas/i1 and
        // alice.kas/i2 gives i2.
        val primaryInscriptionId = primary?.second
            ?: domains.firstOrNull { it.fullName == primary?.first }?.inscriptionId
        // Only for the profile lookup does this fall back to the first owned domain;
        // primaryInscriptionId stays null in that case.
        val inscriptionId = primaryInscriptionId
            ?: domains.firstOrNull()?.inscriptionId
        val profile = inscriptionId?.let { fetchDomainProfile(base, it) }
        // primaryDomain also falls back to the first owned domain's name. Each profile field takes
        // the first non-blank value among its alias keys.
        val info = KnsProfileInfo(
            address = trimmedAddress,
            primaryDomain = primary?.first ?: domains.firstOrNull()?.fullName,
            primaryInscriptionId = primaryInscriptionId,
            domains = domains,
            profileAvatarUrl = profile.profileString("avatarUrl", "avatar", "avatarURL", "imageUrl", "imageURL", "url"),
            profileBio = profile.profileString("bio", "description"),
            redirectUrl = profile.profileString("redirectUrl", "redirectURL", "redirect"),
            x = profile.profileString("x", "twitter", "xUrl", "xURL"),
            website = profile.profileString("website", "site", "web"),
            telegram = profile.profileString("telegram"),
            discord = profile.profileString("discord"),
            contactEmail = profile.profileString("contactEmail", "email"),
            bannerUrl = profile.profileString("bannerUrl", "banner", "bannerURL"),
            github = profile.profileString("github"),
            fetchedAtMillis = System.currentTimeMillis()
        )
        // The row is stored under the lowercased address, while the returned info keeps the
        // caller's trimmed casing.
        if (info.hasUsefulKnsData()) {
            sqlStore.replaceAndReadBack(info.copy(address = trimmedAddress.lowercase(Locale.US)))
        } else if (domainResponse?.optBoolean("success", false) == true) {
            // Every lookup in fetchJson turns failures into null or empty results. So an
            // unreachable service produces an info with no useful data, and the cached row is
            // only deleted once the service answers the domain lookup successfully.
            sqlStore.delete(trimmedAddress.lowercase(Locale.US))
        }
        // The legacy key is removed on every fetch that reaches this point, whether or not
        // anything was stored.
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            if (!prefs.edit().remove(cacheKey(trimmedAddress)).commit()) {
                throw IllegalStateException("Legacy KNS cache key could not be retired.")
            }
        }
        info
    }

    fun normalizeDomainLabel(raw: String): String? = KnsDomainNameNormalizer.normalizeLabel(raw)

    fun normalizeDomainName(raw: String): String? = KnsDomainNameNormalizer.normalizeName(raw)

    /**
     * Maps each positive integer key of data.fee to its amount. Other keys and blank values are
     * skipped, and a non-numeric value makes toBigDecimal throw NumberFormatException. For
     * example, {"1":"100","x":"3","2":""} gives {1=100}.
     */
    suspend fun fetchInscribeFeeTiers(network: CoreNetwork): Map<Int, BigDecimal> = withContext(Dispatchers.IO) {
        val response = fetchJson("${baseUrl(network)}/fee")
            ?: throw IllegalStateException("KNS-Gebuehren konnten nicht geladen werden.")
        if (!response.optBoolean("success", false)) {
            throw IllegalStateException(response.optString("error").ifBlank {
                response.optString("message").ifBlank { "KNS-Gebuehren konnten nicht geladen werden." }
            })
        }
        val fee = response.optJSONObject("data")?.optJSONObject("fee")
            ?: throw IllegalStateException("KNS-Gebuehren fehlen in der Antwort.")
        val result = linkedMapOf<Int, BigDecimal>()
        val iterator = fee.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val length = key.toIntOrNull()?.takeIf { it > 0 } ?: continue
            val raw = fee.optString(key).trim()
            if (raw.isNotEmpty()) {
                result[length] = raw.toBigDecimal()
            }
        }
        if (result.isEmpty()) throw IllegalStateException("KNS-Gebuehren sind ungueltig.")
        result
    }

    /**
     * Sends the validated full name in a one-element list. It picks the reply entry whose
     * lowercased domain equals that name, else the first entry; a missing flag reads as false.
     */
    suspend fun checkDomainAvailability(
        address: String,
        domainName: String,
        network: CoreNetwork
    ): KnsDomainAvailability = withContext(Dispatchers.IO) {
        val normalizedDomain = normalizeDomainName(domainName)
            ?: throw IllegalStateException("Ungueltige KNS-Domain.")
        val payload = JSONObject()
            .put("address", address.trim())
            .put("domainNames", JSONArray().put(normalizedDomain))
        val response = postJson("${baseUrl(network)}/domains/check", payload)
            ?: throw IllegalStateException("KNS-Verfuegbarkeit konnte nicht geprueft werden.")
        if (!response.optBoolean("success", false)) {
            throw IllegalStateException(response.optString("error").ifBlank {
                response.optString("message").ifBlank { "KNS-Verfuegbarkeit konnte nicht geprueft werden." }
            })
        }
        val availabilityArray = response.optJSONObject("data")?.optJSONArray("domains")
            ?: throw IllegalStateException("KNS-Verfuegbarkeit fehlt in der Antwort.")
        // This is null when the array is empty or its first element is not an object, which leads
        // to the empty-availability exception if nothing matched.
        val first = availabilityArray.optJSONObject(0)
        val availabilityItems = buildList {
            for (index in 0 until availabilityArray.length()) {
                availabilityArray.optJSONObject(index)?.let { add(it) }
            }
        }
        val matchingItem = availabilityItems.firstOrNull {
            it.optString("domain").lowercase(Locale.US) == normalizedDomain
        }
        val availability = matchingItem ?: first
            ?: throw IllegalStateException("KNS-Verfuegbarkeit ist leer.")
        KnsDomainAvailability(
            domain = availability.optString("domain").lowercase(Locale.US).ifBlank { normalizedDomain },
            available = availability.optBoolean("available", false),
            isReservedDomain = availability.optBoolean("isReservedDomain", false)
        )
    }

    /**
     * Returns null for an invalid name, a failed or unsuccessful lookup, a blank owner, or a reply
     * whose asset differs after trimming and lowercasing. For example, asking for "foo.kas" and
     * getting "bar.kas" yields null.
     */
    suspend fun resolveDomain(domain: String, network: CoreNetwork): KnsDomainResolution? = withContext(Dispatchers.IO) {
        val normalizedDomain = normalizeDomainName(domain) ?: return@withContext null
        val response = fetchJson("${baseUrl(network)}/${normalizedDomain.url()}/owner") ?: return@withContext null
        if (!response.optBoolean("success", false)) return@withContext null
        val data = response.optJSONObject("data") ?: return@withContext null
        val owner = data.optString("owner").trim().takeIf { it.isNotEmpty() } ?: return@withContext null
        val resolvedDomain = data.optString("asset").trim().lowercase(Locale.US)
        if (resolvedDomain != normalizedDomain) return@withContext null
        KnsDomainResolution(
            domain = normalizedDomain,
            ownerAddress = owner,
            inscriptionId = data.optString("id").trim().takeIf { it.isNotEmpty() }
        )
    }

    /**
     * The id and value are trimmed and the key is sent by its rawName; for example, Bio becomes
     * "bio".
     */
    fun buildAddProfilePayload(assetId: String, key: KnsProfileFieldKey, value: String): JSONObject {
        return JSONObject()
            .put("op", "addProfile")
            .put("id", assetId.trim())
            .put("key", key.rawName)
            .put("value", value.trim())
    }

    fun buildTransferDomainPayload(assetId: String, toAddress: String): JSONObject {
        return JSONObject()
            .put("op", "transfer")
            .put("p", "domain")
            .put("id", assetId.trim())
            .put("to", toAddress.trim())
    }

    /**
     * Built by template, so key order and spacing are fixed. For example, " abc " at 1000 gives
     * {"domainId":"abc","timestamp":1000}; a blank id throws IllegalArgumentException.
     */
    fun buildPrimaryNameSigningMessage(domainId: String, timestampMs: Long = System.currentTimeMillis()): String {
        val normalizedDomainId = domainId.trim()
        if (normalizedDomainId.isEmpty()) throw IllegalArgumentException("KNS Domain-ID fehlt.")
        return """{"domainId":"$normalizedDomainId","timestamp":$timestampMs}"""
    }

    /**
     * For example, asset "a1" with Avatar gives {"assetId":"a1","uploadType":"avatar"}.
     */
    fun buildImageUploadSigningMessage(assetId: String, uploadType: KnsProfileImageUploadType): String {
        val normalizedAssetId = assetId.trim()
        if (normalizedAssetId.isEmpty()) throw IllegalArgumentException("KNS Asset-ID fehlt.")
        return """{"assetId":"$normalizedAssetId","uploadType":"${uploadType.rawName}"}"""
    }

    /**
     * On failure this throws instead of returning false, so it only ever returns true.
     */
    suspend fun setPrimaryDomain(signMessage: String, signature: String, network: CoreNetwork): Boolean = withContext(Dispatchers.IO) {
        val response = postJson(
            "${baseUrl(network)}/domain/primary-name",
            JSONObject()
                .put("signMessage", signMessage.trim())
                .put("signature", signature.trim())
        ) ?: throw IllegalStateException("Primary-Domain konnte nicht gesetzt werden.")
        if (!response.optBoolean("success", false)) {
            throw IllegalStateException(response.optString("error").ifBlank {
                response.optString("message").ifBlank { "Primary-Domain konnte nicht gesetzt werden." }
            })
        }
        true
    }

    /**
     * Unlike the JSON helpers, connection, HTTP and parse errors propagate here. Empty image data
     * throws before any connection is opened.
     */
    suspend fun uploadProfileImage(
        assetId: String,
        uploadType: KnsProfileImageUploadType,
        imageData: ByteArray,
        mimeType: String,
        signMessage: String,
        signature: String,
        network: CoreNetwork
    ): String = withContext(Dispatchers.IO) {
        if (imageData.isEmpty()) throw IllegalArgumentException("Bilddaten sind leer.")
        val boundary = "Boundary-${System.currentTimeMillis()}"
        val connection = (URL("${baseUrl(network)}/upload/image").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 20_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "AlneMex/1.0")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        connection.outputStream.use { output ->
            output.writeField(boundary, "signMessage", signMessage)
            output.writeField(boundary, "signature", signature)
            output.writeText("--$boundary\r\n")
            // The file name joins rawName, asset id and an extension taken from the MIME type. For
            // example, image/png gives avatar-a1.png, and any unlisted type gets jpg.
            output.writeText("Content-Disposition: form-data; name=\"image\"; filename=\"${uploadType.rawName}-${assetId.trim()}.${mimeType.fileExtension()}\"\r\n")
            output.writeText("Content-Type: $mimeType\r\n\r\n")
            output.write(imageData)
            output.writeText("\r\n--$boundary--\r\n")
        }
        // getInputStream throws IOException on an HTTP error status, so the checks below see only
        // successful replies.
        val raw = connection.inputStream.use { it.bufferedReader().readText() }
        val json = JSONObject(raw)
        if (!json.optBoolean("success", false)) {
            throw IllegalStateException(json.optString("error").ifBlank {
                json.optString("message").ifBlank { "KNS-Bild konnte nicht hochgeladen werden." }
            })
        }
        val data = json.optJSONObject("data")
        // The first non-blank value wins, trying four keys on data and then a nested
        // data.imageUrl.
        val imageUrl = data?.optString("imageUrl").clean()
            ?: data?.optString("url").clean()
            ?: data?.optString("imageURL").clean()
            ?: data?.optString("avatarUrl").clean()
            ?: data?.optJSONObject("data")?.optString("imageUrl").clean()
        imageUrl ?: throw IllegalStateException("KNS-Upload liefert keine Bild-URL.")
    }

    /**
     * Returns (domain, id) when either part is found, else null. The domain comes from the nested
     * domain object first and then from data, with ".kas" appended if missing. For example, data
     * {"primaryName":"Alice"} gives ("alice.kas", null).
     */
    private fun fetchPrimaryName(baseUrl: String, address: String): Pair<String?, String?>? {
        val response = fetchJson("$baseUrl/primary-name/${address.url()}") ?: return null
        if (!response.optBoolean("success", false)) return null
        val data = response.optJSONObject("data") ?: return null
        val domain = data.optJSONObject("domain")
        val primaryDomain = normalizeDomain(
            domain?.optString("fullName")?.clean()
                ?: domain?.optString("asset")?.clean()
                ?: domain?.optString("name")?.clean()
                ?: data.optString("domain").clean()
                ?: data.optString("asset").clean()
                ?: data.optString("primaryName").clean()
                ?: data.optString("name").clean()
        )
        val inscriptionId = data.optString("inscriptionId").clean()
            ?: data.optString("assetId").clean()
            ?: domain?.optString("assetId")?.clean()
            ?: domain?.optString("id")?.clean()
        return if (primaryDomain != null || inscriptionId != null) primaryDomain to inscriptionId else null
    }

    /**
     * Keeps assets that have a name and an id, and that are either flagged verified under any of
     * three keys or have status "verified" or "default" in any case. A missing status counts as
     * "default". For example, "Pending" without flags is dropped, while "Default" is kept with its
     * casing.
     */
    private fun ownedDomains(response: JSONObject?): List<KnsDomainInfo> {
        if (response == null) return emptyList()
        if (!response.optBoolean("success", false)) return emptyList()
        val assets = response.optJSONObject("data")?.optJSONArray("assets") ?: return emptyList()
        return (0 until assets.length()).mapNotNull { index ->
            val item = assets.optJSONObject(index) ?: return@mapNotNull null
            val fullName = normalizeDomain(item.optString("asset")) ?: return@mapNotNull null
            val inscriptionId = item.optString("assetId").trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val status = item.optString("status").trim().ifEmpty { "default" }
            val isVerified = item.optBoolean("isVerified", false) ||
                item.optBoolean("verified", false) ||
                item.optBoolean("isVerifiedDomain", false)
            if (!isVerified && status.lowercase(Locale.US) !in setOf("verified", "default")) return@mapNotNull null
            KnsDomainInfo(fullName = fullName, inscriptionId = inscriptionId, status = status)
        }
    }

    /**
     * Returns the nested profile object, or data itself when there is none.
     */
    private fun fetchDomainProfile(baseUrl: String, assetId: String): JSONObject? {
        val response = fetchJson("$baseUrl/domain/${assetId.url()}/profile") ?: return null
        if (!response.optBoolean("success", false)) return null
        val data = response.optJSONObject("data") ?: return null
        return data.optJSONObject("profile") ?: data
    }

    /**
     * Any failure becomes null: connection errors, HTTP error statuses, non-JSON bodies, or a top
     * level that is not an object.
     */
    private fun fetchJson(rawUrl: String): JSONObject? {
        return runCatching {
            val connection = (URL(rawUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 7_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "AlneMex/1.0")
            }
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        }.getOrNull()
    }

    /**
     * Same null-on-failure contract as fetchJson; the body is written as UTF-8 before the reply is
     * read.
     */
    private fun postJson(rawUrl: String, body: JSONObject): JSONObject? {
        return runCatching {
            val connection = (URL(rawUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 8_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "AlneMex/1.0")
                setRequestProperty("Content-Type", "application/json")
            }
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        }.getOrNull()
    }

    /**
     * Parse errors and entries without useful data both give null, which cached treats as a miss.
     */
    private fun decode(raw: String): KnsProfileInfo? {
        return runCatching {
            val json = JSONObject(raw)
            val domains = json.optJSONArray("domains")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    KnsDomainInfo(
                        fullName = item.optString("fullName"),
                        inscriptionId = item.optString("inscriptionId"),
                        status = item.optString("status").ifEmpty { "default" }
                    )
                }
            }.orEmpty()
            KnsProfileInfo(
                address = json.optString("address"),
                primaryDomain = json.optString("primaryDomain").trim().ifEmpty { null },
                primaryInscriptionId = json.optString("primaryInscriptionId").trim().ifEmpty { null },
                domains = domains,
                profileAvatarUrl = json.optString("profileAvatarUrl").trim().ifEmpty { null },
                profileBio = json.optString("profileBio").trim().ifEmpty { null },
                redirectUrl = json.optString("redirectUrl").trim().ifEmpty { null },
                x = json.optString("x").trim().ifEmpty { null },
                website = json.optString("website").trim().ifEmpty { null },
                telegram = json.optString("telegram").trim().ifEmpty { null },
                discord = json.optString("discord").trim().ifEmpty { null },
                contactEmail = json.optString("contactEmail").trim().ifEmpty { null },
                bannerUrl = json.optString("bannerUrl").trim().ifEmpty { null },
                github = json.optString("github").trim().ifEmpty { null },
                fetchedAtMillis = json.optLong("fetchedAtMillis", 0L)
            )
        }.getOrNull()?.takeIf { it.hasUsefulKnsData() }
    }

    private fun cacheKey(address: String): String = "kns:${address.trim().lowercase(Locale.US)}"

    /**
     * Only trims, lowercases and adds ".kas", without checking characters or lengths. For example,
     * "Foo" gives "foo.kas".
     */
    private fun normalizeDomain(raw: String?): String? {
        val clean = raw?.trim()?.lowercase(Locale.US).orEmpty()
        if (clean.isEmpty()) return null
        return if (clean.endsWith(".kas")) clean else "$clean.kas"
    }

    private fun baseUrl(network: CoreNetwork): String {
        return when (network) {
            CoreNetwork.Mainnet -> "https://api.knsdomains.org/mainnet/api/v1"
            CoreNetwork.Testnet -> "https://api.knsdomains.org/tn10/api/v1"
        }
    }

    /**
     * Uses form encoding, so a space becomes "+".
     */
    private fun String.url(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    private fun String.fileExtension(): String = when (lowercase(Locale.US)) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> "jpg"
    }

    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Every key is tried on the object before any key on its nested data object. For example,
     * {"avatar":"a","data":{"avatarUrl":"b"}} yields "a".
     */
    private fun JSONObject?.profileString(vararg keys: String): String? {
        val json = this ?: return null
        for (key in keys) {
            json.optString(key).clean()?.let { return it }
        }
        val data = json.optJSONObject("data") ?: return null
        for (key in keys) {
            data.optString(key).clean()?.let { return it }
        }
        return null
    }

    /**
     * primaryInscriptionId alone does not count. fetch and decode use this test to decide what
     * reaches or stays in the cache.
     */
    private fun KnsProfileInfo.hasUsefulKnsData(): Boolean {
        return !primaryDomain.isNullOrBlank() ||
            domains.isNotEmpty() ||
            !profileAvatarUrl.isNullOrBlank() ||
            !profileBio.isNullOrBlank() ||
            !redirectUrl.isNullOrBlank() ||
            !x.isNullOrBlank() ||
            !website.isNullOrBlank() ||
            !telegram.isNullOrBlank() ||
            !discord.isNullOrBlank() ||
            !contactEmail.isNullOrBlank() ||
            !bannerUrl.isNullOrBlank() ||
            !github.isNullOrBlank()
    }

    private fun OutputStream.writeText(value: String) {
        write(value.toByteArray(Charsets.UTF_8))
    }

    /**
     * Writes a boundary line, a form-data header, a blank line, the value and a closing CRLF.
     */
    private fun OutputStream.writeField(boundary: String, name: String, value: String) {
        writeText("--$boundary\r\n")
        writeText("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        writeText(value)
        writeText("\r\n")
    }

    private companion object {
        const val prefsName = "alnemex_kns_profile_cache_v1"
    }

    /**
     * Writes to preferences only when the key is present.
     */
    private fun cleanupLegacyPlain(cacheKey: String) {
        if (prefs.contains(cacheKey)) {
            WalletV2AdvancedPersistenceGate.withExternalMutation {
                if (!prefs.edit().remove(cacheKey).commit()) {
                    throw IllegalStateException("Legacy KNS cache key could not be retired.")
                }
            }
        }
    }

}
