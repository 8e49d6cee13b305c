/*
 * Adapts the codec into a function that forwards each JSON object to it to decode a pending reveal
 * backup.
 */
package com.alnemex.android.wallet

import org.json.JSONObject

private class KnsPendingDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> WalletV2KnsPendingRevealBackup {
    override fun invoke(json: JSONObject): WalletV2KnsPendingRevealBackup = codec.knsPending(json)
}
