/*
 * Tracks, in one SharedPreferences string, which contact-request notifications are in progress or
 * already done, so that one notification key is not handled twice at the same time. A caller first
 * calls claim; on Acquired it shows the notification, then calls complete, or calls release if it
 * gives up. Each public method takes the lock, reads the stored string, passes it through a pure
 * *Serialized function and commits the result. If that commit fails, it writes the earlier string
 * back and throws. The stored text holds one entry per line, either "c:<key>" for done or
 * "i:<key>:<token>:<millis>" for in flight.
 */
package com.alnemex.android.push

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object ContactRequestNotificationLedger {
  private const val PREFERENCES_NAME = "alnemex_contact_request_notification_ledger_v1"
  private const val ENTRIES_KEY = "request_status_keys"
  /**
   * Caps the number of stored entries; when a claim is acquired, the oldest entries beyond this
   * count are dropped.
   */
  private const val MAX_ENTRIES = 2048
  /**
   * Two minutes (120000 ms). An in-flight claim younger than this blocks other callers; an older
   * one is treated as abandoned and can be taken over.
   */
  private const val IN_FLIGHT_STALE_MILLIS = 2L * 60L * 1_000L
  /**
   * Keeps the read-modify-write on the shared string from interleaving between threads in this
   * process.
   */
  private val lock = Any()

  /**
   * The key is the hashed notification key; the token identifies which caller owns the in-flight
   * entry.
   */
  data class Claim(
    val key: String,
    val token: String,
  )

  /**
   * Acquired means the caller now owns the key, Completed means it was already finished, and Busy
   * means another fresh claim holds it.
   */
  enum class ClaimStatus {
    Acquired,
    Completed,
    Busy,
  }

  data class ClaimResult(
    val status: ClaimStatus,
    val claim: Claim? = null,
  )

  /**
   * Also returns the full new string, so callers can persist it or inspect it without
   * SharedPreferences.
   */
  internal data class SerializedClaimResult(
    val status: ClaimStatus,
    val serialized: String,
    val claim: Claim? = null,
  )

  fun claim(
    context: Context,
    requestKey: String,
    state: ContactRequestNotificationState,
    sourceEventId: String?,
    nowMillis: Long = System.currentTimeMillis(),
    token: String = UUID.randomUUID().toString(),
  ): ClaimResult {
    val preferences =
      context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    return synchronized(lock) {
      val previous = preferences.getString(ENTRIES_KEY, null)
      val result =
        claimSerialized(
          serialized = previous,
          requestKey = requestKey,
          status = state.wireValue,
          sourceEventId = sourceEventId,
          nowMillis = nowMillis,
          token = token,
          maxEntries = MAX_ENTRIES,
        )
      // Only Acquired changes the stored state, so Completed and Busy write nothing. commit runs
      // synchronously, so the caller never goes on to show a notification whose claim was not
      // saved.
      if (result.status == ClaimStatus.Acquired &&
        !preferences.edit().putString(ENTRIES_KEY, result.serialized).commit()
      ) {
        restoreSerializedAfterCommitFailure(preferences, previous)
        error("Contact notification claim could not be persisted.")
      }
      ClaimResult(status = result.status, claim = result.claim)
    }
  }

  fun complete(
    context: Context,
    claim: Claim,
  ) {
    val preferences =
      context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    synchronized(lock) {
      val previous = preferences.getString(ENTRIES_KEY, null)
      // Returns null when the token no longer owns the key, for example after a stale claim was
      // taken over, so completion fails instead of marking someone else's claim done.
      val updated =
        completeSerialized(previous, claim)
          ?: error("Contact notification claim is no longer owned.")
      // Skips the write when the string is unchanged.
      if (updated != previous &&
        !preferences.edit().putString(ENTRIES_KEY, updated).commit()
      ) {
        restoreSerializedAfterCommitFailure(preferences, previous)
        error("Contact notification completion could not be persisted.")
      }
    }
  }

  fun release(
    context: Context,
    claim: Claim,
  ) {
    val preferences =
      context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    synchronized(lock) {
      val previous = preferences.getString(ENTRIES_KEY, null)
      // Removes only the entry that carries this token, so releasing never removes a newer owner's
      // claim.
      val updated = releaseSerialized(previous, claim)
      if (updated != previous &&
        !preferences.edit().putString(ENTRIES_KEY, updated).commit()
      ) {
        restoreSerializedAfterCommitFailure(preferences, previous)
        error("Contact notification claim could not be released.")
      }
    }
  }

  /**
   * Claims and completes a key in one step, using a fixed token and timestamp.
   * Notification delivery uses claim/complete/release above.
   */
  internal fun reserveSerialized(
    serialized: String?,
    requestKey: String,
    status: String,
    sourceEventId: String? = null,
    maxEntries: Int = MAX_ENTRIES,
  ): Pair<Boolean, String> {
    // The fixed timestamp and token make the result deterministic.
    val result =
      claimSerialized(
        serialized = serialized,
        requestKey = requestKey,
        status = status,
        sourceEventId = sourceEventId,
        nowMillis = 1L,
        token = "legacy-test-token",
        maxEntries = maxEntries,
      )
    if (result.status != ClaimStatus.Acquired) {
      return false to result.serialized
    }
    val claim = requireNotNull(result.claim)
    // Cannot be null here: the new in-flight entry is appended last, and takeLast keeps at least
    // one entry.
    return true to requireNotNull(completeSerialized(result.serialized, claim))
  }

  internal fun claimSerialized(
    serialized: String?,
    requestKey: String,
    status: String,
    sourceEventId: String? = null,
    nowMillis: Long,
    token: String,
    maxEntries: Int = MAX_ENTRIES,
  ): SerializedClaimResult {
    val key =
      notificationKey(
        requestKey = requestKey,
        status = status,
        sourceEventId = sourceEventId,
      )
    val entries = parseEntries(serialized).toMutableList()
    // A completed entry wins over any in-flight entry for the same key.
    if (entries.any { it is Entry.Completed && it.key == key }) {
      return SerializedClaimResult(
        status = ClaimStatus.Completed,
        serialized = serializeEntries(entries),
      )
    }
    val activeClaim =
      entries.filterIsInstance<Entry.InFlight>().lastOrNull { it.key == key }
    // Example: claimed at 1000 and now 61000 gives an age of 60000, so the result is Busy; now
    // 200000 gives 199000, so the claim is taken over. A negative age, when the clock is earlier
    // than the claim, also counts as stale.
    val activeClaimAge =
      activeClaim?.let { nowMillis - it.claimedAtMillis }
    if (activeClaimAge != null &&
      activeClaimAge in 0 until IN_FLIGHT_STALE_MILLIS
    ) {
      return SerializedClaimResult(
        status = ClaimStatus.Busy,
        serialized = serializeEntries(entries),
      )
    }
    // Drops stale claims for this key so that it has one in-flight entry.
    entries.removeAll { it is Entry.InFlight && it.key == key }
    val claim = Claim(key = key, token = token)
    entries += Entry.InFlight(key = key, token = token, claimedAtMillis = nowMillis)
    return SerializedClaimResult(
      status = ClaimStatus.Acquired,
      serialized = serializeEntries(entries.takeLast(maxEntries.coerceAtLeast(1))),
      claim = claim,
    )
  }

  internal fun completeSerialized(
    serialized: String?,
    claim: Claim,
  ): String? {
    val entries = parseEntries(serialized).toMutableList()
    // Completing an already completed key succeeds and changes nothing.
    if (entries.any { it is Entry.Completed && it.key == claim.key }) {
      return serializeEntries(entries)
    }
    val ownsActiveClaim =
      entries.any { entry ->
        entry is Entry.InFlight && entry.key == claim.key && entry.token == claim.token
      }
    if (!ownsActiveClaim) return null
    // Removes every entry for the key, including other callers' in-flight entries, and leaves a
    // single Completed entry.
    entries.removeAll { it.key == claim.key }
    entries += Entry.Completed(claim.key)
    return serializeEntries(entries)
  }

  internal fun releaseSerialized(
    serialized: String?,
    claim: Claim,
  ): String {
    val entries = parseEntries(serialized).toMutableList()
    entries.removeAll {
      it is Entry.InFlight && it.key == claim.key && it.token == claim.token
    }
    return serializeEntries(entries)
  }

  private fun notificationKey(
    requestKey: String,
    status: String,
    sourceEventId: String?,
  ): String {
    // A null or blank event id becomes "legacy", so all such events share one key per request and
    // status.
    val sourceKey =
      sourceEventId
        ?.trim()
        ?.lowercase(Locale.US)
        ?.takeIf { it.isNotEmpty() }
        ?: "legacy"
    // Trimming and lowercasing first means "ABC " and "abc" give the same key. The 64-character
    // hex digest contains no colon, so the line format can split on ':'.
    return sha256Hex(
      "${requestKey.trim().lowercase(Locale.US)}:${status.trim().lowercase(Locale.US)}:$sourceKey",
    )
  }

  private fun sha256Hex(value: String): String =
    MessageDigest
      .getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString(separator = "") { byte -> "%02x".format(byte) }

  private sealed interface Entry {
    val key: String

    data class Completed(
      override val key: String,
    ) : Entry

    data class InFlight(
      override val key: String,
      val token: String,
      val claimedAtMillis: Long,
    ) : Entry
  }

  private fun parseEntries(serialized: String?): List<Entry> =
    serialized
      .orEmpty()
      .lineSequence()
      .map(String::trim)
      .filter(String::isNotEmpty)
      .mapNotNull { line ->
        when {
          line.startsWith("c:") -> {
            line.removePrefix("c:").takeIf(String::isNotEmpty)?.let(Entry::Completed)
          }
          line.startsWith("i:") -> {
            // A limit of 4 yields prefix, key, token and millis. Lines with fewer parts or
            // non-numeric millis are dropped.
            val parts = line.split(':', limit = 4)
            if (parts.size == 4) {
              parts[3].toLongOrNull()?.let { claimedAtMillis ->
                Entry.InFlight(
                  key = parts[1],
                  token = parts[2],
                  claimedAtMillis = claimedAtMillis,
                )
              }
            } else {
              null
            }
          }
          else -> Entry.Completed(line)
        }
      }.distinctBy { entry ->
        when (entry) {
          is Entry.Completed -> "c:${entry.key}"
          is Entry.InFlight -> "i:${entry.key}:${entry.token}"
        }
      }.toList()

  private fun serializeEntries(entries: List<Entry>): String =
    entries.joinToString("\n") { entry ->
      when (entry) {
        is Entry.Completed -> "c:${entry.key}"
        is Entry.InFlight -> "i:${entry.key}:${entry.token}:${entry.claimedAtMillis}"
      }
    }

  /**
   * Puts back the string read before the write, or removes the key if nothing was stored. The
   * result of this second commit is not checked.
   */
  private fun restoreSerializedAfterCommitFailure(
    preferences: SharedPreferences,
    serialized: String?,
  ) {
    val editor = preferences.edit()
    if (serialized == null) {
      editor.remove(ENTRIES_KEY)
    } else {
      editor.putString(ENTRIES_KEY, serialized)
    }
    editor.commit()
  }
}
