/*
 * Holds where a profile presentation upgrade pass stopped and whether it finished, and saves that
 * position as a small JSON string so a later pass can continue after it.
 */
package com.alnemex.android.profile

import org.json.JSONObject

internal data class ProfilePresentationUpgradeCursor(
    val complete: Boolean,
    val afterWalletScope: String,
    val afterOwnerAddress: String,
    val afterPresentationScope: String,
) {
    /**
     * The "v" version field is written but never read by parse; the key names here must match the
     * ones parse reads.
     */
    val encoded: String
        get() =
            JSONObject()
                .put("v", 1)
                .put("complete", complete)
                .put("wallet", afterWalletScope)
                .put("owner", afterOwnerAddress)
                .put("scope", afterPresentationScope)
                .toString()

    companion object {
        // Missing or malformed input yields an incomplete cursor with empty positions.
        fun parse(encoded: String?): ProfilePresentationUpgradeCursor {
            // runCatching makes invalid JSON become null rather than throwing.
            val value = encoded?.let { runCatching { JSONObject(it) }.getOrNull() }
            return ProfilePresentationUpgradeCursor(
                complete = value?.optBoolean("complete", false) ?: false,
                afterWalletScope = value?.optString("wallet") ?: "",
                afterOwnerAddress = value?.optString("owner") ?: "",
                afterPresentationScope = value?.optString("scope") ?: "",
            )
        }
    }
}
