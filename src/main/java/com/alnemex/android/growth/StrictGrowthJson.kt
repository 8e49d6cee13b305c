package com.alnemex.android.growth

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import org.json.JSONObject
import org.json.JSONTokener

/** Parses signed growth JSON without repairing it. */
internal object StrictGrowthJson {
    /**
     * Malformed UTF-8, a top-level value other than an object, or anything after the object gives
     * null.
     */
    fun objectFromUtf8(bytes: ByteArray): JSONObject? {
        return runCatching {
            val text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            val tokener = JSONTokener(text)
            (tokener.nextValue() as? JSONObject)?.takeIf { tokener.nextClean() == '\u0000' }
        }.getOrNull()
    }
}
