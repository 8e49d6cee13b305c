/*
 * Returns a JSONObject only when the bytes are strict UTF-8 holding exactly one JSON object, and
 * null on any failure.
 */
package com.alnemex.android.wallet

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

import org.json.JSONObject
import org.json.JSONTokener

internal object GuardedMainnetStrictJson {
    fun objectFromUtf8(bytes: ByteArray): JSONObject? {
        // With REPORT, malformed or unmappable bytes throw instead of being replaced, and
        // runCatching turns that into null.
        val text = runCatching {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.getOrNull() ?: return null
        if (!GuardedMainnetJsonStructureParser(text).isSingleObject()) return null
        return runCatching {
            // nextClean returns the NUL character only at end of input, so any content after the
            // object makes the result null.
            val tokener = JSONTokener(text)
            (tokener.nextValue() as? JSONObject)?.takeIf { tokener.nextClean() == '\u0000' }
        }.getOrNull()
    }
}
