/*
 * Converts direct-invite referrer state to and from one canonical JSON string, and builds the
 * states that are allowed. encode checks a state with requireValid before it writes a fixed set of
 * keys. decode parses the input, rejects any missing or extra key, rebuilds and validates the
 * state, then re-encodes it and requires the result to match the input exactly. The pending and
 * completed builders get the hash from slugSha256, so it always belongs to the slug given. Every
 * failure is thrown as an exception, from require, requireNotNull or the JSON library.
 */
package com.alnemex.android.growth

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONObject

/** Canonical JSON encoding of direct-invite Install Referrer state. */
object GrowthDirectInstallReferrerStateCodec {
    const val schemaVersion: Int = 1
    /**
     * Matches exactly 64 lowercase hex characters, which is the form slugSha256 produces, so
     * uppercase hex fails.
     */
    private val sha256 = Regex("^[0-9a-f]{64}$")

    /**
     * The only NoInvite state that passes requireValid: both the hash and the pending invite are
     * null.
     */
    val noInvite: GrowthDirectInstallReferrerState =
        GrowthDirectInstallReferrerState(schemaVersion, GrowthDirectInstallReferrerStage.NoInvite, null, null)

    /**
     * Throws before serializing if the state is invalid. Null fields are written as JSON null, so
     * all four keys are always present in the output.
     */
    fun encode(value: GrowthDirectInstallReferrerState): String {
        requireValid(value)
        return JSONObject()
            .put("schema_version", value.schemaVersion)
            .put("stage", value.stage.wireName)
            .put("slug_sha256", value.slugSha256 ?: JSONObject.NULL)
            .put("pending_invite", value.pendingInvite?.let(::encodePending) ?: JSONObject.NULL)
            .toString()
    }

    fun decode(raw: String): GrowthDirectInstallReferrerState {
        val json = JSONObject(raw)
        // Compares the whole key set, so a single missing or extra key throws.
        require(json.keys().asSequence().toSet() == rootFields)
        // Rejects a schema_version that is not a JSON integer, such as "1" or 1.5, before getInt
        // could convert it.
        require(json.opt("schema_version") is Int)
        // optJSONObject gives null for a JSON null, which becomes a null pending invite.
        val pending = json.optJSONObject("pending_invite")?.let(::decodePending)
        val value = GrowthDirectInstallReferrerState(
            schemaVersion = json.getInt("schema_version"),
            stage = requireNotNull(
                GrowthDirectInstallReferrerStage.fromWireName(json.getString("stage"))
            ),
            slugSha256 = json.optStringOrNull("slug_sha256"),
            pendingInvite = pending,
        )
        requireValid(value)
        // Only the exact canonical form is accepted.
        require(encode(value) == raw)
        return value
    }

    fun pending(pendingInvite: GrowthPendingInvite): GrowthDirectInstallReferrerState =
        GrowthDirectInstallReferrerState(
            schemaVersion,
            GrowthDirectInstallReferrerStage.Pending,
            slugSha256(pendingInvite.opaqueSlug),
            pendingInvite,
        )

    fun completed(opaqueSlug: String): GrowthDirectInstallReferrerState =
        GrowthDirectInstallReferrerState(
            schemaVersion,
            GrowthDirectInstallReferrerStage.Completed,
            slugSha256(opaqueSlug),
            null,
        )

    /**
     * Hashes the slug's ASCII bytes with SHA-256. Each byte is masked to 0..255 and printed as two
     * lowercase hex digits, so the 32-byte digest becomes 64 characters; for example, byte -1
     * becomes "ff".
     */
    fun slugSha256(opaqueSlug: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(opaqueSlug.toByteArray(StandardCharsets.US_ASCII))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

    /**
     * Applies the rules for each stage. Every stage must carry the current schema version.
     */
    private fun requireValid(value: GrowthDirectInstallReferrerState) {
        require(value.schemaVersion == schemaVersion)
        when (value.stage) {
            GrowthDirectInstallReferrerStage.NoInvite ->
                require(value.slugSha256 == null && value.pendingInvite == null)

            GrowthDirectInstallReferrerStage.Pending -> {
                val pending = requireNotNull(value.pendingInvite)
                // The hash is recomputed from the slug, so a Pending state whose hash belongs to
                // another slug fails here.
                require(value.slugSha256 == slugSha256(pending.opaqueSlug))
                require(requireNotNull(value.slugSha256).matches(sha256))
                // The host and slug must form a link that GrowthDirectInviteLink.parse accepts, so
                // an unusable invite is never stored.
                require(
                    GrowthDirectInviteLink.parse(
                        "https://${pending.trustedHost}/d/v1/${pending.opaqueSlug}"
                    ) != null
                )
            }

            // A Completed state keeps only the slug hash; the slug and host are not kept.
            GrowthDirectInstallReferrerStage.Completed -> {
                require(value.pendingInvite == null)
                require(requireNotNull(value.slugSha256).matches(sha256))
            }
        }
    }

    private fun encodePending(value: GrowthPendingInvite): JSONObject =
        JSONObject()
            .put("schema_version", value.schemaVersion)
            .put("trusted_host", value.trustedHost)
            .put("opaque_slug", value.opaqueSlug)
            .put("received_at_millis", value.receivedAtMillis)
            .put("local_expires_at_millis", value.localExpiresAtMillis)

    private fun decodePending(value: JSONObject): GrowthPendingInvite {
        require(value.keys().asSequence().toSet() == pendingFields)
        // Same integer check as for the root schema_version.
        require(value.opt("schema_version") is Int)
        return GrowthPendingInvite(
            schemaVersion = value.getInt("schema_version"),
            trustedHost = value.getString("trusted_host"),
            opaqueSlug = value.getString("opaque_slug"),
            receivedAtMillis = value.strictLong("received_at_millis"),
            localExpiresAtMillis = value.strictLong("local_expires_at_millis"),
        )
    }

    /**
     * isNull is true both when the key is absent and when its value is JSON null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else getString(name)

    /**
     * Accepts only values parsed as Int or Long and widens Int. A Double or String throws instead
     * of being converted.
     */
    private fun JSONObject.strictLong(name: String): Long =
        when (val value = get(name)) {
            is Int -> value.toLong()
            is Long -> value
            else -> error("$name must be an integer")
        }

    private val rootFields =
        setOf("schema_version", "stage", "slug_sha256", "pending_invite")

    private val pendingFields =
        setOf(
            "schema_version",
            "trusted_host",
            "opaque_slug",
            "received_at_millis",
            "local_expires_at_millis",
        )
}
