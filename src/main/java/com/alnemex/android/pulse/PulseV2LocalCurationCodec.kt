/*
 * Serializes local curation state (followed and muted authors, plus pinned, hidden and reported
 * posts) to a JSON object of string arrays, and reads it back. Decoding is lenient and never
 * throws.
 */
package com.alnemex.android.pulse

import org.json.JSONArray
import org.json.JSONObject

object PulseV2LocalCurationCodec {
    /**
     * Writes the state's normalized sets rather than the raw ones. Sorting each set gives the same
     * string for equal states, whatever the set's iteration order.
     */
    fun encode(state: PulseV2LocalCurationState): String =
        JSONObject()
            .put("followedAuthorAddresses", state.normalizedFollowedAuthorAddresses.toJsonArray())
            .put("mutedAuthorAddresses", state.normalizedMutedAuthorAddresses.toJsonArray())
            .put("pinnedPostIds", state.normalizedPinnedPostIds.toJsonArray())
            .put("hiddenPostIds", state.normalizedHiddenPostIds.toJsonArray())
            .put("reportedPostIds", state.normalizedReportedPostIds.toJsonArray())
            .toString()

    /**
     * Malformed JSON, or any other failure while building the state, returns a default-constructed
     * state instead of propagating.
     */
    fun decode(raw: String): PulseV2LocalCurationState =
        runCatching {
            val obj = JSONObject(raw)
            PulseV2LocalCurationState(
                followedAuthorAddresses = obj.optStringSet("followedAuthorAddresses"),
                mutedAuthorAddresses = obj.optStringSet("mutedAuthorAddresses"),
                pinnedPostIds = obj.optStringSet("pinnedPostIds"),
                hiddenPostIds = obj.optStringSet("hiddenPostIds"),
                reportedPostIds = obj.optStringSet("reportedPostIds"),
            )
        }.getOrElse { PulseV2LocalCurationState() }

    private fun Set<String>.toJsonArray(): JSONArray =
        JSONArray().also { array ->
            sorted().forEach { array.put(it) }
        }

    /**
     * A missing key or a non-array value gives an empty set. Each entry is normalized, entries
     * that come out empty are dropped, and duplicates merge in the set.
     */
    private fun JSONObject.optStringSet(name: String): Set<String> {
        val array = optJSONArray(name) ?: return emptySet()
        return buildSet {
            for (index in 0 until array.length()) {
                array.optString(index)
                    .normalizedPulseV2CurationValue()
                    .takeIf { it.isNotEmpty() }
                    ?.let(::add)
            }
        }
    }
}
