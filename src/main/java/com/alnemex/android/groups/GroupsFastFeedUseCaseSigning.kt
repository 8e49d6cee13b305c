/*
 * Builds the canonical JSON preimage string for a group request from an action and the wallet,
 * device and group ids.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson

import java.util.Locale

import org.json.JSONObject

internal object GroupsFastFeedUseCaseSigning {
    fun requestPreimage(
        action: String,
        wallet: String,
        deviceId: String,
        groupId: String,
    ): String {
        // Device and group ids are only trimmed, while the wallet is also lowercased with the root
        // locale, so " Ab " becomes "ab"; the action is used as given.
        return AlneMexGroupsV2CanonicalJson.encode(
            JSONObject()
                .put("action", action)
                .put("device_id", deviceId.trim())
                .put("group_id", groupId.trim())
                .put("wallet", wallet.trim().lowercase(Locale.ROOT)),
        )
    }
}
