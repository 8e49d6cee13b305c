/*
 * Adapts the wrapped codec into a function that decodes a programmable protection bundle backup
 * from a JSON object.
 */
package com.alnemex.android.wallet

import org.json.JSONObject

private class ProgrammableBundleDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> WalletV2ProgrammableProtectionBundleBackup {
    override fun invoke(json: JSONObject): WalletV2ProgrammableProtectionBundleBackup = codec.programmableBundle(json)
}
