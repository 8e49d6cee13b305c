/*
 * Keeps 24-hour draft leases on visual asset files in a private SharedPreferences file, one JSON
 * record per canonical file path. acquire checks the asset and its file, then adds or renews a
 * lease. releasePath drops one lease. referencedPaths prunes stale entries and returns the leased
 * paths for one wallet scope. Each public method runs inside
 * AlneMexVisualAssetStore.withBindingTransaction, reads live records through activeRecords, and
 * rewrites the whole surviving set through persist.
 */
package com.alnemex.android.profile

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * When persistenceOverride is given, it receives the key/value map instead of SharedPreferences
 * being written.
 */
class AlneMexVisualAssetDraftLeaseStore(
    context: Context,
    private val persistenceOverride: ((Map<String, String>) -> Boolean)? = null,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE,
    )

    fun acquire(
        walletScope: String,
        presentedOwner: String,
        asset: AlneMexVisualAsset,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = AlneMexVisualAssetStore.withBindingTransaction {
        // A null from normalizedLeaseValue rejects the call, and the asset must carry exactly the
        // normalized scope and owner.
        val scope = normalizedLeaseValue(walletScope) ?: return@withBindingTransaction false
        val owner = normalizedLeaseValue(presentedOwner) ?: return@withBindingTransaction false
        // The upper bound keeps nowMillis + leaseTtlMillis from overflowing.
        if (
            asset.walletScope != scope ||
            asset.presentedOwner != owner ||
            nowMillis <= 0L ||
            nowMillis > Long.MAX_VALUE - leaseTtlMillis ||
            AlneMexVisualAssetStore.hashFromAssetId(asset.assetId) != asset.sha256Hex
                .trim()
                .lowercase(Locale.US)
        ) return@withBindingTransaction false

        // Canonicalizing resolves links and relative segments, so leases are keyed by the real
        // file; if that throws, the result is false.
        val path = runCatching { asset.file.canonicalFile.absolutePath }.getOrNull()
            ?: return@withBindingTransaction false
        val file = File(path)
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) ||
            Files.isSymbolicLink(file.toPath()) ||
            !file.canRead()
        ) return@withBindingTransaction false

        val active = activeRecords(nowMillis).toMutableList()
        val existing = active.indexOfFirst { it.path == path }
        // Renewing a path that is already leased never counts against the cap; a new path is
        // refused once 256 leases are live.
        if (existing < 0 && active.size >= maxLeaseCount) {
            return@withBindingTransaction false
        }
        // Example: nowMillis 1,000 gives expiresAtMillis 86,401,000.
        val record = DraftLeaseRecord(
            walletScope = scope,
            presentedOwner = owner,
            assetId = asset.assetId,
            path = path,
            expiresAtMillis = nowMillis + leaseTtlMillis,
        )
        if (existing >= 0) active[existing] = record else active += record
        if (!persist(active)) return@withBindingTransaction false
        // Re-reads after writing and succeeds only if exactly one live record for the path equals
        // the new one, so a lease that isn't visible in preferences reports false.
        activeRecords(nowMillis).singleOrNull { it.path == path } == record
    }

    fun releasePath(path: String?): Boolean = AlneMexVisualAssetStore.withBindingTransaction {
        val raw = path?.trim()?.takeUnless(String::isEmpty) ?: return@withBindingTransaction false
        val canonical = runCatching { File(raw).canonicalFile.absolutePath }.getOrNull()
            ?: return@withBindingTransaction false
        val active = activeRecords(System.currentTimeMillis())
        val kept = active.filterNot { it.path == canonical }
        // If nothing matched, no write happens and false is returned; otherwise the result is
        // persist's.
        if (kept.size == active.size) return@withBindingTransaction false
        persist(kept)
    }

    fun referencedPaths(walletScope: String, nowMillis: Long = System.currentTimeMillis()): Set<String> =
        AlneMexVisualAssetStore.withBindingTransaction {
            val scope = normalizedLeaseValue(walletScope)
                ?: return@withBindingTransaction emptySet()
            val active = activeRecords(nowMillis)
            // Writing back the live set prunes expired, unreadable and excess records as a side
            // effect; its result is ignored.
            persist(active)
            active.asSequence()
                .filter { it.walletScope == scope }
                .map(DraftLeaseRecord::path)
                .toSet()
        }

    /**
     * Decodes every lease_ string entry, then keeps unexpired records whose file is still a
     * readable file. It keeps one record per path and sorts by latest expiry first, capped at
     * maxLeaseCount.
     */
    private fun activeRecords(nowMillis: Long): List<DraftLeaseRecord> =
        preferences.all.asSequence()
            .filter { (key, value) -> key.startsWith(keyPrefix) && value is String }
            .mapNotNull { (_, raw) -> decode(raw as String) }
            .filter { record ->
                record.expiresAtMillis > nowMillis &&
                    File(record.path).let { it.isFile && it.canRead() }
            }
            .distinctBy { it.path }
            .sortedByDescending { it.expiresAtMillis }
            .take(maxLeaseCount)
            .toList()

    private fun persist(records: Collection<DraftLeaseRecord>): Boolean {
        val values = linkedMapOf<String, String>()
        records.forEach { record ->
            values[keyPrefix + pathTag(record.path)] = encode(record).toString()
        }
        // A thrown exception from the override counts as a failed write.
        persistenceOverride?.let { persist -> return runCatching { persist(values) }.getOrDefault(false) }
        // clear() empties the entire preferences file, including keys without the prefix, so after
        // commit it holds exactly these records.
        val editor = preferences.edit().clear()
        values.forEach { (key, value) -> editor.putString(key, value) }
        return editor.commit()
    }

    private fun encode(record: DraftLeaseRecord): JSONObject = JSONObject()
        .put("wallet_scope", record.walletScope)
        .put("presented_owner", record.presentedOwner)
        .put("asset_id", record.assetId)
        .put("path", record.path)
        .put("expires_at_millis", record.expiresAtMillis)

    /**
     * Any missing field, failed normalization, invalid asset id or non-positive expiry yields
     * null, and exceptions become null through runCatching.
     */
    private fun decode(raw: String): DraftLeaseRecord? = runCatching {
        val json = JSONObject(raw)
        val walletScope = normalizedLeaseValue(json.getString("wallet_scope")) ?: return null
        val owner = normalizedLeaseValue(json.getString("presented_owner")) ?: return null
        val assetId = json.getString("asset_id").trim().takeIf {
            AlneMexVisualAssetStore.hashFromAssetId(it) != null
        } ?: return null
        val path = File(json.getString("path")).canonicalFile.absolutePath
        val expiresAt = json.getLong("expires_at_millis")
        if (expiresAt <= 0L) return null
        DraftLeaseRecord(walletScope, owner, assetId, path, expiresAt)
    }.getOrNull()

    companion object {
        const val preferencesName = "alnemex_visual_asset_draft_leases_v1"
        const val keyPrefix = "lease_"
        const val maxLeaseCount = 256
        // 24 hours, or 86,400,000 ms.
        const val leaseTtlMillis = 24L * 60L * 60L * 1_000L

        // Lowercase hex SHA-256 of the UTF-8 path, 64 characters, so each path maps to one
        // fixed-length key.
        fun pathTag(path: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(path.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(Locale.US, it.toInt() and 0xff) }
    }
}
