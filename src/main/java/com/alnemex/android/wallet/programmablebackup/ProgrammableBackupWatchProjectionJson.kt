package com.alnemex.android.wallet.programmablebackup

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Canonical bytes of a projection record (sorted keys, no whitespace), refused as INVALID_RECORD
 * above maxBytes.
 */
internal fun canonicalProjectionData(value: JSONObject, maxBytes: Int): ByteArray =
    ProgrammableBackupWatchQueuePayloadCodec.canonicalJson(value).toByteArray(StandardCharsets.UTF_8)
        .also { if (it.size > maxBytes) watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD) }

/**
 * Opens stored projection bytes: at most maxBytes of strict UTF-8 holding exactly the given keys,
 * in canonical form. Anything else is an INTEGRITY_FAILURE.
 */
internal fun strictProjectionObject(data: ByteArray, keys: Set<String>, maxBytes: Int): JSONObject {
    if (data.size > maxBytes) watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    val text = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(data))
        .toString()
    val value = JSONObject(text)
    if (value.keysSet() != keys || ProgrammableBackupWatchQueuePayloadCodec.canonicalJson(value) != text) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }
    return value
}

/** An integer JSON number; any other type is an INTEGRITY_FAILURE. */
internal fun JSONObject.strictLong(key: String): Long = when (val value = get(key)) {
    is Int -> value.toLong()
    is Long -> value
    else -> watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
}

internal fun optionalLong(value: JSONObject, key: String): Long? =
    if (value.get(key) === JSONObject.NULL) null else value.strictLong(key)

internal fun optionalString(value: JSONObject, key: String): String? =
    if (value.get(key) === JSONObject.NULL) {
        null
    } else {
        value.get(key) as? String ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }
