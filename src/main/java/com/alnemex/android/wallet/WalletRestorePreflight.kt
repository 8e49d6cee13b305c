/*
 * Turns a JSON array of wallet records into a restore batch and checks each wallet's revision
 * against the revision ledger without writing anything. prepare parses and checks every item,
 * derives its identity through WalletGuardIdentityCodec and builds one entry per item, then asks
 * the ledger to validate the whole batch. commitPreparedRevisions takes the batch from prepare and
 * writes its revisions. The ledger checks the batch again under its lock, so a change made between
 * the two calls can still cause a rejection.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.strictSignedInt64
import org.json.JSONArray
import org.json.JSONObject

class WalletRestorePreflight(
    private val walletGuardRuntime: WalletGuardRuntime
) {
    /**
     * Stops at the first bad item with that item's rejection, so a batch is returned only if every
     * item passes. Only a missing or non-positive createdAtMillis gives InvalidRevision.
     */
    fun prepare(json: String): WalletGuardResult<PreparedWalletRestore> {
        // A parse failure of any kind becomes InvalidIdentity rather than an exception.
        val array = try {
            JSONArray(json)
        } catch (_: Exception) {
            return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
        }
        val entries = ArrayList<PreparedWalletRestoreEntry>(array.length())
        for (index in 0 until array.length()) {
            // Elements that are not objects, such as numbers, strings or JSON null, fail this cast
            // and are rejected.
            val item = array.opt(index) as? JSONObject
                ?: return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
            // Mnemonic and private key are trimmed and must be non-empty after trimming. The
            // public key, address and network below are passed to the codec untrimmed.
            val mnemonic = strictString(item, "mnemonic")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
            val keyHex = strictString(item, "privateKeyHex")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
            val publicKeyHex = strictString(item, "publicKeyHex")
                ?: return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
            val address = strictString(item, "address")
                ?: return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
            val network = strictString(item, "network")
                ?: return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
            // The creation time doubles as the wallet revision and must be positive, so 0 or a
            // negative value is rejected.
            val createdAtMillis = item.strictSignedInt64("createdAtMillis")?.takeIf { it > 0L }
                ?: return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidRevision)
            // A codec rejection is returned unchanged.
            val identityResult = WalletGuardIdentityCodec.derive(network, address, publicKeyHex)
            val identity = when (identityResult) {
                is WalletGuardResult.Allowed -> identityResult.value
                is WalletGuardResult.GuardRejected -> return identityResult
            }
            // The public key, address and network are taken from the derived identity, not from
            // the raw JSON strings.
            val wallet = StoredWallet(
                mnemonic = mnemonic,
                privateKeyHex = keyHex,
                publicKeyHex = identity.publicKeyHex,
                address = identity.address,
                network = identity.network,
                createdAtMillis = createdAtMillis
            )
            entries += PreparedWalletRestoreEntry(
                wallet = wallet,
                preparedRevision = PreparedWalletRevision(
                    identity = identity,
                    walletRevision = createdAtMillis
                )
            )
        }
        // An empty array gives an empty batch, which the ledger allows without reading or writing.
        val prepared = PreparedWalletRestore(entries)
        // Only reads the backend; nothing is committed until commitPreparedRevisions.
        return walletGuardRuntime.revisionLedger.validateExistingBatch(
            prepared.revisionCandidates()
        ).let { revision ->
            when (revision) {
                is WalletGuardResult.Allowed -> WalletGuardResult.Allowed(prepared)
                is WalletGuardResult.GuardRejected -> revision
            }
        }
    }

    /**
     * Writes only the hashes the backend does not hold yet. It rejects with RevisionConflict if a
     * stored revision now differs from the prepared one.
     */
    fun commitPreparedRevisions(prepared: PreparedWalletRestore): WalletGuardResult<Unit> =
        walletGuardRuntime.revisionLedger.preserveExistingBatch(
            prepared.revisionCandidates()
        )

    /**
     * Two entries with the same binding hash and revision collapse into one in the ledger; the
     * same hash with different revisions is a conflict.
     */
    private fun PreparedWalletRestore.revisionCandidates(): List<WalletRevisionCandidate> =
        entries.map {
            WalletRevisionCandidate(it.preparedRevision.identity.walletBindingHash, it.preparedRevision.walletRevision)
        }

    /**
     * Requires an actual string value: JSON null or a number such as 5 gives null instead of being
     * coerced to text.
     */
    private fun strictString(item: JSONObject, name: String): String? =
        if (!item.has(name)) null else item.opt(name) as? String
}
