/*
 * route takes the network from the first path segment and matches the rest against the domains
 * map, which holds one JSONObject per asset id. Its profile object is the same one later reads
 * return, so an image upload that writes avatarUrl or bannerUrl into it shows in the next profile
 * GET. The primary map is keyed by owner address, and a primary-name lookup also checks that the
 * domain still belongs to that owner. Both signed POSTs go through signedBody, which finds the
 * domain by the asset id inside signMessage before verifying. The upload reads its fields from a
 * multipart body decoded as ISO-8859-1, so image bytes come back unchanged. Names are made
 * lowercase with a .kas suffix before any comparison.
 */
package com.alnemex.standins

/*
 * Stand-in for the KNS API (https://api.knsdomains.org/{mainnet|tn10}/api/v1), as
 * profile/KnsProfileClient calls it. It keeps, per network, the domains with their owners and
 * profiles, each owner's primary name and the uploaded profile images (served back under /images/).
 * Domains are entered with [registerDomain]: inscriptions on the chain are not read here. Setting
 * the primary name and uploading an image need the owner's raw UTF-8 Schnorr signature over
 * signMessage, checked against the key of the owner's Kaspa address, with a timestamp no older
 * than ten minutes. Every answer is {success, data}.
 */

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class KnsApi : JsonService() {
    private val domains = HashMap<String, JSONObject>()
    private val primary = HashMap<String, String>()
    private val images = HashMap<String, Pair<String, ByteArray>>()

    /** Enters [name] (".kas" added when missing) for [owner] on [network] ("mainnet" or "tn10"); returns its asset id. */
    fun registerDomain(network: String, name: String, owner: String): String = synchronized(this) {
        val full = fullName(name)
        require(domains.values.none { it.getString("network") == network && it.getString("asset") == full }) { "$full is taken" }
        val assetId = UUID.randomUUID().toString().replace("-", "")
        domains[assetId] = JSONObject().put("network", network).put("asset", full).put("assetId", assetId).put("owner", owner)
            .put("status", "completed").put("isVerified", true).put("profile", JSONObject())
        assetId
    }

    private fun fullName(name: String) = name.trim().lowercase().let { if (it.endsWith(".kas")) it else "$it.kas" }

    override fun route(request: StandInRequest): StandInResponse {
        val network = request.path.removePrefix("/").substringBefore('/')
        if (network != "mainnet" && network != "tn10") notFound()
        val path = request.path.removePrefix("/$network/api/v1")
        val parts = path.removePrefix("/").split('/').map { java.net.URLDecoder.decode(it, "UTF-8") }
        val owned = domains.values.filter { it.getString("network") == network }
        fun domain(assetId: String) = owned.firstOrNull { it.getString("assetId") == assetId } ?: refuse(404, "domain not found", "not_found")
        if (request.method == "GET" && parts.size == 2 && parts[0] == "images") {
            val (type, bytes) = images[parts[1]] ?: notFound()
            return StandInResponse(200, bytes, type)
        }
        val data: Any = when {
            request.method == "GET" && parts.size == 2 && parts[0] == "primary-name" -> {
                val domain = primary[parts[1]]?.let { id -> owned.firstOrNull { it.getString("assetId") == id && it.getString("owner") == parts[1] } }
                    ?: refuse(404, "no primary name", "not_found")
                JSONObject().put("domain", JSONObject().put("fullName", domain.getString("asset")).put("assetId", domain.getString("assetId")))
            }
            request.method == "GET" && path == "/assets" -> JSONObject().put("assets", JSONArray(owned.filter { it.getString("owner") == request.param("owner") }
                .map { JSONObject().put("asset", it.getString("asset")).put("assetId", it.getString("assetId")).put("status", it.getString("status")).put("isVerified", true) }))
            request.method == "GET" && parts.size == 3 && parts[0] == "domain" && parts[2] == "profile" -> JSONObject().put("profile", domain(parts[1]).getJSONObject("profile"))
            request.method == "GET" && path == "/fee" -> JSONObject().put("fee", JSONObject().put("1", "3000").put("2", "1500").put("3", "750").put("4", "150").put("5", "35"))
            request.method == "POST" && path == "/domains/check" -> {
                val names = request.json.getJSONArray("domainNames")
                JSONObject().put("domains", JSONArray((0 until names.length()).map { i ->
                    val full = fullName(names.getString(i))
                    val label = full.removeSuffix(".kas")
                    val valid = label.isNotEmpty() && label.all { it.isLetterOrDigit() || it == '-' }
                    JSONObject().put("domain", full).put("available", valid && owned.none { it.getString("asset") == full }).put("isReservedDomain", !valid)
                }))
            }
            request.method == "GET" && parts.size == 2 && parts[1] == "owner" -> {
                val domain = owned.firstOrNull { it.getString("asset") == fullName(parts[0]) } ?: refuse(404, "domain not found", "not_found")
                JSONObject().put("owner", domain.getString("owner")).put("asset", domain.getString("asset")).put("id", domain.getString("assetId"))
            }
            request.method == "POST" && path == "/domain/primary-name" -> {
                val body = request.json
                val domain = domain(signedBody(body.text("signMessage"), body.text("signature"), owned, "domainId"))
                primary[domain.getString("owner")] = domain.getString("assetId")
                JSONObject().put("assetId", domain.getString("assetId"))
            }
            request.method == "POST" && path == "/upload/image" -> {
                val form = multipart(request)
                val assetId = signedBody(form["signMessage"]?.second?.toString(Charsets.UTF_8) ?: refuse(400, "signMessage missing"),
                    form["signature"]?.second?.toString(Charsets.UTF_8) ?: refuse(400, "signature missing"), owned, "assetId")
                val (type, bytes) = form["image"] ?: refuse(400, "image missing", "missing_image")
                if (!type.startsWith("image/") || bytes.isEmpty() || bytes.size > 5 * 1024 * 1024) refuse(400, "image must be an image of at most 5 MiB", "bad_image")
                val id = UUID.randomUUID().toString()
                images[id] = type to bytes
                val url = "${request.origin}/$network/api/v1/images/$id"
                val uploadType = JSONObject(form.getValue("signMessage").second.toString(Charsets.UTF_8)).optString("uploadType")
                domain(assetId).getJSONObject("profile").put(if (uploadType.contains("banner", true)) "bannerUrl" else "avatarUrl", url)
                JSONObject().put("imageUrl", url)
            }
            else -> notFound()
        }
        return ok(JSONObject().put("success", true).put("data", data))
    }

    /** Checks that signMessage is signed by the owner of the domain it names under [idKey]; returns that asset id. */
    private fun signedBody(signMessage: String, signature: String, owned: List<JSONObject>, idKey: String): String {
        val message = runCatching { JSONObject(signMessage) }.getOrElse { refuse(400, "signMessage is not JSON", "bad_message") }
        val assetId = message.text(idKey)
        val domain = owned.firstOrNull { it.getString("assetId") == assetId } ?: refuse(404, "domain not found", "not_found")
        if (!KaspaAddressKeys.signedBy(domain.getString("owner"), signMessage, signature)) refuse(401, "not signed by the domain owner", "bad_signature")
        if (message.has("timestamp") && Math.abs(System.currentTimeMillis() - message.getLong("timestamp")) > 10 * 60_000) refuse(401, "signMessage is stale", "stale")
        return assetId
    }

    /** name → (content type, bytes) of a multipart/form-data body. */
    private fun multipart(request: StandInRequest): Map<String, Pair<String, ByteArray>> {
        val boundary = request.header("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() } ?: refuse(400, "multipart body expected")
        val text = String(request.body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            val type = Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: "text/plain"
            name to (type to content.toByteArray(Charsets.ISO_8859_1))
        }
    }
}
