/*
 * Keeps on-chain read-receipt markers for outbox messages as one JSON array in a private
 * SharedPreferences file, scoped to the current owner wallet. stage adds or replaces a marker.
 * loadFor returns markers only for outbox rows that still match the recorded conversation, peer,
 * creation time, payload type and payload hash. remove deletes markers by outbox id. Every
 * operation runs on the IO dispatcher and does a full read-modify-write through loadLocked and
 * saveLocked while holding the shared companion lock.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.SentReadReceiptTransport
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.protocol.AlneMexReceiptState
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * stage, loadFor and remove call ownerWalletProvider and trim and lowercase its result. When that
 * result is null or blank they write nothing, or loadFor returns an empty map. snapshot does not
 * consult the wallet.
 */
internal class PendingReadReceiptMarkerStore(
  context: Context,
  private val ownerWalletProvider: (Context) -> String? = { ownerContext ->
    WalletRepository(ownerContext).loadStoredWallet()?.address
  }
) {
  private val appContext = context.applicationContext
  private val prefs: SharedPreferences = context.applicationContext
    .getSharedPreferences(prefsName, Context.MODE_PRIVATE)

  suspend fun stage(
    outboxMessage: OutboxMessageEntity,
    marker: PendingReadReceiptOutboxMarker,
    nowMillis: Long = System.currentTimeMillis()
  ) {
    withContext(Dispatchers.IO) {
      // Rows without a positive database id, and markers with any transport other than OnChain,
      // are dropped silently. Nothing is stored for them.
      if (outboxMessage.id <= 0L || marker.transport != SentReadReceiptTransport.OnChain) return@withContext
      val ownerWallet = ownerWalletProvider(appContext)
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.isNotEmpty() }
        ?: return@withContext
      // Target ids are normalized and deduplicated. If none survive, or the state has no canonical
      // form, the call returns without writing.
      val targets = marker.targetTxIds
        .mapNotNull(AlneMexReadReceiptPayload::normalizedTargetTxId)
        .distinct()
      val state = AlneMexReceiptState.canonical(marker.state) ?: return@withContext
      if (targets.isEmpty()) return@withContext
      synchronized(lock) {
        // Only a SHA-256 hex hash of the payload is stored. matches later compares it with the
        // current payload, so a row whose payload changed no longer picks up this marker.
        val entry = StoredPendingReadReceiptMarker(
          ownerWallet = ownerWallet,
          outboxId = outboxMessage.id,
          conversationId = outboxMessage.conversationId,
          peerAddress = outboxMessage.peerAddress.trim().lowercase(),
          outboxCreatedAtMillis = outboxMessage.createdAtMillis,
          payloadType = outboxMessage.payloadType,
          payloadHash = Hashing.sha256Hex(outboxMessage.payload),
          targetTxIds = targets,
          state = state,
          createdAtMillis = nowMillis
        )
        // Any earlier entry for the same wallet and outbox id is replaced. The list is then
        // ordered by createdAtMillis and capped at the newest 256, so with 256 stored entries plus
        // a new one, the oldest is discarded.
        val retained = loadLocked()
          .filterNot { it.ownerWallet == ownerWallet && it.outboxId == outboxMessage.id }
          .plus(entry)
          .sortedBy { it.createdAtMillis }
          .takeLast(maxEntries)
        // If the commit fails, saveLocked throws IllegalStateException, which propagates out of
        // stage.
        saveLocked(retained)
      }
    }
  }

  suspend fun loadFor(
    messages: List<OutboxMessageEntity>,
    nowMillis: Long = System.currentTimeMillis()
  ): Map<Long, PendingReadReceiptOutboxMarker> {
    return withContext(Dispatchers.IO) {
      val requested = messages
        .asSequence()
        .map { it.id }
        .toSet()
      if (requested.isEmpty()) return@withContext emptyMap()
      val ownerWallet = ownerWalletProvider(appContext)
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.isNotEmpty() }
        ?: return@withContext emptyMap()
      // associateBy keeps the last message when ids repeat, and matches is checked against that
      // message.
      val byId = messages.associateBy { it.id }
      synchronized(lock) {
        val loaded = loadLocked()
        // Expired markers are dropped and the pruned list is persisted.
        val retained = loaded.filter { nowMillis - it.createdAtMillis <= maxAgeMillis }
        // Pruning applies to the entries of every wallet, not only the current one. The write is
        // skipped when nothing expired. A marker created exactly 604,800,000 ms before nowMillis
        // is still kept, because the comparison is <=.
        if (retained.size != loaded.size) saveLocked(retained)
        retained
          .asSequence()
          .filter { it.ownerWallet == ownerWallet && it.outboxId in requested }
          .filter { marker -> byId[marker.outboxId]?.let(marker::matches) == true }
          .associate { it.outboxId to it.toMarker() }
      }
    }
  }

  suspend fun remove(outboxIds: Set<Long>) {
    withContext(Dispatchers.IO) {
      if (outboxIds.isEmpty()) return@withContext
      val ownerWallet = ownerWalletProvider(appContext)
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.isNotEmpty() }
        ?: return@withContext
      synchronized(lock) {
        val retained = loadLocked()
          .filterNot { it.ownerWallet == ownerWallet && it.outboxId in outboxIds }
        saveLocked(retained)
      }
    }
  }

  // Returns entries for all wallets, including expired ones, keyed by outbox id. If two wallets
  // share an id, the later entry in the stored list wins.
  internal suspend fun snapshot(): Map<Long, PendingReadReceiptOutboxMarker> {
    return withContext(Dispatchers.IO) {
      synchronized(lock) {
        loadLocked().associate { it.outboxId to it.toMarker() }
      }
    }
  }

  // A stored string that cannot be parsed yields an empty list. Malformed entries are skipped one
  // at a time, so one bad entry does not discard the rest.
  private fun loadLocked(): List<StoredPendingReadReceiptMarker> {
    val array = runCatching {
      JSONArray(prefs.getString(queueKey, "[]").orEmpty())
    }.getOrElse { JSONArray() }
    return buildList {
      for (index in 0 until array.length()) {
        val wire = array.optJSONObject(index) ?: continue
        // Entries lacking a positive id, an owner wallet, a canonical state or at least one
        // normalizable target are dropped. Absent string fields read as empty and absent numbers
        // read as 0.
        val outboxId = wire.optLong("outbox_id").takeIf { it > 0L } ?: continue
        val ownerWallet = wire.optString("owner_wallet").trim().lowercase().takeIf { it.isNotEmpty() }
          ?: continue
        val state = AlneMexReceiptState.canonical(wire.optString("state")) ?: continue
        val targets = wire.optJSONArray("target_tx_ids") ?: continue
        val targetTxIds = buildList {
          for (targetIndex in 0 until targets.length()) {
            AlneMexReadReceiptPayload.normalizedTargetTxId(targets.optString(targetIndex))
              ?.let(::add)
          }
        }.distinct()
        if (targetTxIds.isEmpty()) continue
        add(
          StoredPendingReadReceiptMarker(
            ownerWallet = ownerWallet,
            outboxId = outboxId,
            conversationId = wire.optString("conversation_id"),
            peerAddress = wire.optString("peer_address").trim().lowercase(),
            outboxCreatedAtMillis = wire.optLong("outbox_created_at_millis"),
            payloadType = wire.optString("payload_type"),
            payloadHash = wire.optString("payload_hash"),
            targetTxIds = targetTxIds,
            state = state,
            createdAtMillis = wire.optLong("created_at_millis")
          )
        )
      }
    }
  }

  private fun saveLocked(entries: List<StoredPendingReadReceiptMarker>) {
    val array = JSONArray()
    entries.forEach { marker ->
      array.put(
        JSONObject()
          .put("owner_wallet", marker.ownerWallet)
          .put("outbox_id", marker.outboxId)
          .put("conversation_id", marker.conversationId)
          .put("peer_address", marker.peerAddress)
          .put("outbox_created_at_millis", marker.outboxCreatedAtMillis)
          .put("payload_type", marker.payloadType)
          .put("payload_hash", marker.payloadHash)
          .put("target_tx_ids", JSONArray(marker.targetTxIds))
          .put("state", marker.state)
          .put("created_at_millis", marker.createdAtMillis)
      )
    }
    // commit writes synchronously and reports success, so a failed write surfaces as an exception
    // instead of being lost.
    check(prefs.edit().putString(queueKey, array.toString()).commit()) {
      "Pending read receipt markers could not be persisted"
    }
  }

  private data class StoredPendingReadReceiptMarker(
    val ownerWallet: String,
    val outboxId: Long,
    val conversationId: String,
    val peerAddress: String,
    val outboxCreatedAtMillis: Long,
    val payloadType: String,
    val payloadHash: String,
    val targetTxIds: List<String>,
    val state: String,
    val createdAtMillis: Long
  ) {
    /**
     * The stored peer address is already lowercased, and the message's peer address is trimmed and
     * compared ignoring case. All five fields must match for the marker to apply.
     */
    fun matches(message: OutboxMessageEntity): Boolean {
      return message.conversationId == conversationId &&
        message.peerAddress.trim().equals(peerAddress, ignoreCase = true) &&
        message.createdAtMillis == outboxCreatedAtMillis &&
        message.payloadType == payloadType &&
        Hashing.sha256Hex(message.payload) == payloadHash
    }

    fun toMarker(): PendingReadReceiptOutboxMarker {
      // first() relies on targetTxIds being non-empty, which both stage and loadLocked enforce
      // before an entry exists.
      val first = targetTxIds.first()
      // Each key has the form "txId:state". The linked set keeps keys in target order, so key is
      // always the first element of keys.
      return PendingReadReceiptOutboxMarker(
        targetTxId = first,
        state = state,
        key = "$first:$state",
        targetTxIds = targetTxIds,
        keys = targetTxIds.mapTo(linkedSetOf()) { "$it:$state" },
        transport = SentReadReceiptTransport.OnChain
      )
    }
  }

  companion object {
    const val prefsName = "alnemex_pending_read_receipt_markers_v1"
    private const val queueKey = "entries"
    /**
     * The lock lives in the companion object, so every instance in the process serializes on it
     * while sharing the same preferences file.
     */
    private val lock = Any()
    private const val maxEntries = 256
    /**
     * Seven days, which is 604,800,000 ms.
     */
    private const val maxAgeMillis = 7L * 24L * 60L * 60L * 1000L
  }
}
