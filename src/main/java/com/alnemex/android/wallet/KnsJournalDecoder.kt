/*
 * Wraps the codec's media upload journal decoding as a function from a JSON object to a backup
 * record.
 */
package com.alnemex.android.wallet

import org.json.JSONObject

private class KnsJournalDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> WalletV2KnsMediaUploadJournalBackup {
    override fun invoke(json: JSONObject): WalletV2KnsMediaUploadJournalBackup = codec.knsJournal(json)
}
