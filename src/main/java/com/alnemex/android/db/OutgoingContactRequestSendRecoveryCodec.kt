/*
 * Converts recovery snapshots for outgoing contact request sends to and from versioned JSON, and
 * derives the fixed-length key each snapshot is stored under. encode writes the snapshot's fields
 * with the saved request row and tombstone nested as objects, or JSON null when absent. decode
 * reverses this, normalizing keys to trimmed lowercase. It returns null on a wrong version, an
 * unknown phase, an empty key, a nonpositive block time, a nested row for another request, or any
 * parse exception.
 */
package com.alnemex.android.db

import com.alnemex.android.backup.AlneMexBackupManager
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

internal object OutgoingContactRequestSendRecoveryCodec {
    /**
     * Also the prefix of every key that snapshotKey returns.
     */
    const val snapshotKind = "alnemex/contact-request-outgoing-send-recovery-v1"
    /**
     * decode rejects any stored version other than this one.
     */
    private const val version = 1

    /**
     * Identity is the normalized sourceEventId when nonblank, else a legacy string; e.g. key " AbC
     * ", time 5 and a null or blank event id give "legacy:abc:5". Snapshots sharing an event id
     * get the same key whatever their request key.
     */
    fun snapshotKey(requestKey: String, requestBlockTimeMillis: Long, sourceEventId: String?): String {
        val identity = sourceEventId
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
            ?: "legacy:${requestKey.trim().lowercase(Locale.US)}:$requestBlockTimeMillis"
        // Hashing gives a key of fixed length: the kind, a colon, then 64 hex characters.
        return "$snapshotKind:${identity.toByteArray().sha256Hex()}"
    }

    /**
     * Values are written as held, without trimming or lowercasing; decode applies the
     * normalization.
     */
    fun encode(snapshot: OutgoingContactRequestSendRecoverySnapshot): String =
        JSONObject()
            .put("version", version)
            .put("requestKey", snapshot.requestKey)
            .put("requestBlockTimeMillis", snapshot.requestBlockTimeMillis)
            .put("sourceEventId", snapshot.sourceEventId ?: JSONObject.NULL)
            .put("phase", snapshot.phase.wireValue)
            .put(
                "previousRequest",
                snapshot.previousRequest?.let(::requestToJson) ?: JSONObject.NULL
            )
            .put(
                "previousTombstone",
                snapshot.previousTombstone?.let(::stateSnapshotToJson) ?: JSONObject.NULL
            )
            .toString()

    fun decode(json: String): OutgoingContactRequestSendRecoverySnapshot? =
        runCatching {
            val obj = JSONObject(json)
            // optInt yields 0 when the field is absent or not numeric, so unversioned JSON is
            // rejected.
            if (obj.optInt("version") != version) {
                return@runCatching null
            }
            // A missing requestKey becomes "" and a missing block time becomes 0, and both are
            // rejected below.
            val requestKey = obj.optString("requestKey").trim().lowercase(Locale.US)
            val requestBlockTimeMillis = obj.optLong("requestBlockTimeMillis")
            // A null from canonical rejects the whole snapshot.
            val phase = OutgoingContactRequestSendPhase.canonical(obj.optString("phase"))
                ?: return@runCatching null
            if (requestKey.isEmpty() || requestBlockTimeMillis <= 0) {
                return@runCatching null
            }
            // Stored rows must belong to the same request as the snapshot itself.
            val previousRequest = obj.optJSONObject("previousRequest")?.let(::requestFromJson)
            // Only the normalized key is compared; the decoded row keeps its original casing.
            previousRequest?.requestKey
                ?.trim()
                ?.lowercase(Locale.US)
                ?.takeIf { it != requestKey }
                ?.let { return@runCatching null }
            val previousTombstone = obj.optJSONObject("previousTombstone")?.let(::stateSnapshotFromJson)
            // Compared exactly, without normalizing, against the tombstone key derived from the
            // normalized request key.
            previousTombstone
                ?.key
                ?.takeIf { it != AlneMexBackupManager.contactRequestTombstoneKey(requestKey) }
                ?.let { return@runCatching null }
            // An empty sourceEventId stays "" rather than null; snapshotKey treats it as absent
            // either way.
            OutgoingContactRequestSendRecoverySnapshot(
                requestKey = requestKey,
                requestBlockTimeMillis = requestBlockTimeMillis,
                sourceEventId = obj.nullableString("sourceEventId")
                    ?.trim()
                    ?.lowercase(Locale.US),
                phase = phase,
                previousRequest = previousRequest,
                previousTombstone = previousTombstone
            )
        }.getOrNull()

    private fun requestToJson(request: ContactRequestEntity): JSONObject =
        JSONObject()
            .put("requestKey", request.requestKey)
            .put("peerAddress", request.peerAddress)
            .put("requesterAddress", request.requesterAddress)
            .put("targetAddress", request.targetAddress)
            .put("knsDomain", request.knsDomain ?: JSONObject.NULL)
            .put("displayName", request.displayName)
            .put("bio", request.bio ?: JSONObject.NULL)
            .put("direction", request.direction)
            .put("status", request.status)
            .put("requestTxId", request.requestTxId ?: JSONObject.NULL)
            .put("requestBlockTimeMillis", request.requestBlockTimeMillis)
            .put("responseTxId", request.responseTxId ?: JSONObject.NULL)
            .put("responseBlockTimeMillis", request.responseBlockTimeMillis ?: JSONObject.NULL)
            .put("updatedAtMillis", request.updatedAtMillis)
            .put("isProvisional", request.isProvisional)
            .put(
                "verificationDeadlineMillis",
                request.verificationDeadlineMillis ?: JSONObject.NULL
            )
            .put("protocolPurpose", request.protocolPurpose ?: JSONObject.NULL)
            .put("inviteId", request.inviteId ?: JSONObject.NULL)
            .put("inviteMode", request.inviteMode ?: JSONObject.NULL)

    /**
     * getString, getLong and getBoolean throw when a required field is missing, and decode's
     * runCatching turns that into a null snapshot.
     */
    private fun requestFromJson(obj: JSONObject): ContactRequestEntity =
        ContactRequestEntity(
            requestKey = obj.getString("requestKey"),
            peerAddress = obj.getString("peerAddress"),
            requesterAddress = obj.getString("requesterAddress"),
            targetAddress = obj.getString("targetAddress"),
            knsDomain = obj.nullableString("knsDomain"),
            displayName = obj.getString("displayName"),
            bio = obj.nullableString("bio"),
            direction = obj.getString("direction"),
            status = obj.getString("status"),
            requestTxId = obj.nullableString("requestTxId"),
            requestBlockTimeMillis = obj.getLong("requestBlockTimeMillis"),
            responseTxId = obj.nullableString("responseTxId"),
            responseBlockTimeMillis = obj.nullableLong("responseBlockTimeMillis"),
            updatedAtMillis = obj.getLong("updatedAtMillis"),
            isProvisional = obj.getBoolean("isProvisional"),
            verificationDeadlineMillis = obj.nullableLong("verificationDeadlineMillis"),
            protocolPurpose = obj.nullableString("protocolPurpose"),
            inviteId = obj.nullableString("inviteId"),
            inviteMode = obj.nullableString("inviteMode")
        )

    /**
     * The tombstone's own json is kept as a nested string, not parsed.
     */
    private fun stateSnapshotToJson(snapshot: StateSnapshotEntity): JSONObject =
        JSONObject()
            .put("key", snapshot.key)
            .put("kind", snapshot.kind)
            .put("json", snapshot.json)
            .put("updatedAtMillis", snapshot.updatedAtMillis)

    private fun stateSnapshotFromJson(obj: JSONObject): StateSnapshotEntity =
        StateSnapshotEntity(
            key = obj.getString("key"),
            kind = obj.getString("kind"),
            json = obj.getString("json"),
            updatedAtMillis = obj.getLong("updatedAtMillis")
        )

    /**
     * Absent fields and JSON null both map to null, so optional fields may be omitted.
     */
    private fun JSONObject.nullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else getString(name)

    private fun JSONObject.nullableLong(name: String): Long? =
        if (!has(name) || isNull(name)) null else getLong(name)

    private fun ByteArray.sha256Hex(): String {
        // A new MessageDigest per call means no digest state is shared between calls.
        val digest = MessageDigest.getInstance("SHA-256").digest(this)
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
