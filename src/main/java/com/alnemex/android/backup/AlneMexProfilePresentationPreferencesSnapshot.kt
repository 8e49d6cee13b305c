/*
 * Writes and reads one wallet-scoped row in a backup's state_snapshots table that carries the
 * profile-avatar wallpaper toggle and brightness next to the chat-wallpaper sidecar. On export,
 * injectExportRow checks the sidecar against the live global wallpaper preferences, then inserts
 * or replaces the single row with this key. On restore, bindArchivedPreference finds that row,
 * binds it to the expected wallet and to the sidecar's global wallpaper, and writes the resolved
 * values into the chat-wallpaper group of the safe-preferences bundle. Inconsistent or malformed
 * input fails with IllegalArgumentException from require, or with JSONException.
 */
package com.alnemex.android.backup

import com.alnemex.android.chat.ChatWallpaperGlobalPreferences
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AlneMexProfilePresentationPreferencesSnapshot {
  /** Backup table that holds the state-snapshot rows. */
  private const val stateSnapshotsTable = "state_snapshots"

  /** Key of the profile-presentation preferences row in the state-snapshot table. */
  const val stateSnapshotKey: String = "profile:presentation:preferences:v1"

  /** Kind of the profile-presentation preferences row in the state-snapshot table. */
  const val stateSnapshotKind: String = "profile_presentation_preferences_v1"

  /** Persisted preference field for enabling profile-avatar wallpapers. */
  const val profileAvatarWallpapersEnabledField: String = "profile_avatar_wallpapers_enabled"

  /** Persisted preference field for the profile-avatar wallpaper brightness. */
  const val profileAvatarWallpaperBrightnessPercentField: String = "profile_avatar_wallpaper_brightness_percent"

  /** Name of the chat-wallpaper group inside the safe-preferences bundle. */
  private const val chatWallpaperPreferencesName: String = "alnemex_chat_wallpaper_settings"

  /**
   * Returns 1 when a new row is appended and 0 when an existing row with the same key is replaced,
   * so a caller can add the result to a count of new rows.
   */
  @Throws(JSONException::class)
  fun injectExportRow(
    tableRows: JSONObject,
    walletAddress: String,
    sidecar: JSONObject,
    globalPreferences: ChatWallpaperGlobalPreferences,
    exportedAtMillis: Long
  ): Int {
    val normalizedWalletAddress = normalizedAddress(walletAddress)
    require(normalizedWalletAddress.isNotEmpty())
    // The sidecar must belong to the same wallet; both sides go through normalizedAddress, so " Ab
    // " and "ab" match.
    require(normalizedAddress(sidecar.getString("wallet_address")) == normalizedWalletAddress)
    requireGlobalWallpaperMatchesPreferences(sidecar.getJSONObject("global_wallpaper"), globalPreferences)

    /** The snapshot is wallet-scoped inside its JSON object. */
    val payload = JSONObject()
      .put("walletAddress", normalizedWalletAddress)
      .put("globalWallpaper", JSONObject(sidecar.getJSONObject("global_wallpaper").toString()))
      .put("wallpaperEntries", JSONArray(sidecar.getJSONArray("wallpaper_entries").toString()))
      .put(profileAvatarWallpapersEnabledField, globalPreferences.profileAvatarWallpapersEnabled)
      .put(profileAvatarWallpaperBrightnessPercentField, globalPreferences.profileAvatarWallpaperBrightnessPercent)
    // A zero or negative export time is stored as 1, which keeps the restore check that
    // updatedAtMillis is above 0 from failing. The payload is stored as canonical JSON text, and
    // the nested sidecar values were re-parsed from strings, so later edits to the sidecar do not
    // reach the row.
    val stateSnapshot = JSONObject()
      .put("key", stateSnapshotKey)
      .put("kind", stateSnapshotKind)
      .put("json", AlneMexGroupsV2CanonicalJson.encode(payload))
      .put("updatedAtMillis", exportedAtMillis.coerceAtLeast(1L))
    // optJSONArray gives null when the table is missing or is not an array; a new empty array is
    // then put into tableRows, replacing any non-array value.
    val stateSnapshots = tableRows.optJSONArray(stateSnapshotsTable) ?: JSONArray().also {
      tableRows.put(stateSnapshotsTable, it)
    }
    var matchingRow = -1
    // Entries that are not objects are skipped. A second row with this key throws, and a keyed row
    // whose kind differs is rejected rather than overwritten.
    for (index in 0 until stateSnapshots.length()) {
      val row = stateSnapshots.optJSONObject(index) ?: continue
      if (row.optString("key") != stateSnapshotKey) continue
      if (matchingRow != -1) throw IllegalArgumentException("Profile-presentation preferences snapshot is duplicated.")
      require(row.optString("kind") == stateSnapshotKind) { "Profile-presentation preferences snapshot kind conflicts." }
      matchingRow = index
    }
    // Replacing in place keeps the row's position in the table.
    if (matchingRow >= 0) {
      stateSnapshots.put(matchingRow, stateSnapshot)
      return 0
    }
    stateSnapshots.put(stateSnapshot)
    return 1
  }

  /**
   * Changes safePreferences and returns the same object. With no snapshot row it only fills
   * defaults. With a row it takes the values from the snapshot and overwrites the group.
   */
  @Throws(JSONException::class)
  fun bindArchivedPreference(
    stateSnapshotRows: JSONArray?,
    expectedWalletAddress: String,
    sidecar: JSONObject,
    safePreferences: JSONObject
  ): JSONObject {
    // A null table gives an empty list, which leads to the default path below.
    val matchingRows = buildList<JSONObject> {
      stateSnapshotRows
        ?.let { rows -> (0 until rows.length()).mapNotNull(rows::optJSONObject).filter { it.optString("key") == stateSnapshotKey } }
        ?.map { add(it); this }
    }
    if (matchingRows.size > 1) throw IllegalArgumentException("Profile-presentation preferences snapshot is duplicated.")
    // The group is created even when no snapshot exists, so the returned bundle always has it.
    val wallpaperGroup = safePreferences.optJSONObject(chatWallpaperPreferencesName) ?: JSONObject().also {
      safePreferences.put(chatWallpaperPreferencesName, it)
    }

    val resolvedEnabled: Boolean
    val resolvedBrightness: Int
    val stateSnapshot = matchingRows.singleOrNull()
    // Without a snapshot, only missing fields are filled (true and 25). An existing brightness
    // must be a whole number from 0 to 100, so 40 is kept and 140 throws.
    if (stateSnapshot == null) {
      if (!wallpaperGroup.has(profileAvatarWallpapersEnabledField)) {
        wallpaperGroup.put(profileAvatarWallpapersEnabledField, true)
      }
      if (!wallpaperGroup.has(profileAvatarWallpaperBrightnessPercentField)) {
        wallpaperGroup.put(profileAvatarWallpaperBrightnessPercentField, 25)
      } else {
        val legacyBrightness = wallpaperGroup.strictInt(profileAvatarWallpaperBrightnessPercentField)
        require(legacyBrightness in 0..100) { "Profile-avatar wallpaper brightness must be between 0 and 100." }
      }
      return safePreferences
    }

    // The row must have the exact kind and a positive timestamp. Its json text is then parsed as
    // the payload.
    require(stateSnapshot.getString("kind") == stateSnapshotKind)
    require(stateSnapshot.getLong("updatedAtMillis") > 0L)
    val payload = JSONObject(stateSnapshot.getString("json"))
    require(normalizedAddress(payload.getString("walletAddress")) == normalizedAddress(expectedWalletAddress))
    // The two objects are compared by their canonical encodings, not with JSONObject equality.
    require(
      AlneMexGroupsV2CanonicalJson.encode(payload.getJSONObject("globalWallpaper")) ==
        AlneMexGroupsV2CanonicalJson.encode(sidecar.getJSONObject("global_wallpaper"))
    ) { "Profile-presentation preferences global wallpaper is not bound to the sidecar." }
    // wallpaperEntries must be present as an array, though its contents are not read here.
    require(payload.get("wallpaperEntries") is JSONArray)
    // A missing field defaults to true. An explicit JSON null or a string such as "true" fails the
    // Boolean check.
    val resolvedEnabledValue = payload.opt(profileAvatarWallpapersEnabledField) ?: true
    require(resolvedEnabledValue is Boolean) { "Profile-avatar wallpaper preference must be Boolean." }
    resolvedEnabled = resolvedEnabledValue
    // A missing brightness defaults to 25. A present one goes through strictInt and the 0 to 100
    // range, so 65.9, "65" and 101 are all rejected.
    resolvedBrightness = payload.opt(profileAvatarWallpaperBrightnessPercentField)?.let {
      payload.strictInt(profileAvatarWallpaperBrightnessPercentField).also { require(it in 0..100) { "Profile-avatar wallpaper brightness must be between 0 and 100." } }
    } ?: 25

    // A canonical snapshot beside a legacy copy must be consistent; otherwise we could activate either copy.
    val legacyWallpaperGroup = wallpaperGroup
    if (legacyWallpaperGroup.has(profileAvatarWallpapersEnabledField)) {
      val legacyEnabledValue = legacyWallpaperGroup.opt(profileAvatarWallpapersEnabledField)
      require(legacyEnabledValue is Boolean)
      require(legacyEnabledValue == resolvedEnabled) { "Profile-avatar wallpaper preference copies disagree." }
    }
    wallpaperGroup.put(profileAvatarWallpapersEnabledField, resolvedEnabled)
    if (legacyWallpaperGroup.has(profileAvatarWallpaperBrightnessPercentField)) {
      require(legacyWallpaperGroup.strictInt(profileAvatarWallpaperBrightnessPercentField) == resolvedBrightness) {
        "Profile-avatar wallpaper brightness copies disagree."
      }
    }
    wallpaperGroup.put(profileAvatarWallpaperBrightnessPercentField, resolvedBrightness)
    return safePreferences
  }

  @Throws(JSONException::class)
  private fun requireGlobalWallpaperMatchesPreferences(
    globalWallpaper: JSONObject,
    preferences: ChatWallpaperGlobalPreferences
  ) {
    // The None skin maps to mode "none" and must have no skin_id. Any other skin needs mode "skin"
    // and a skin_id equal to its key.
    val expectedMode = if (preferences.skin == ChatWallpaperSkin.None) "none" else "skin"
    require(globalWallpaper.getString("mode") == expectedMode)
    if (preferences.skin == ChatWallpaperSkin.None) require(!globalWallpaper.has("skin_id"))
    else require(globalWallpaper.getString("skin_id") == preferences.skin.key)
    // All three mutation fields must match the preferences exactly.
    require(
      globalWallpaper.getLong("mutation_revision_counter") == preferences.mutationRevision &&
        globalWallpaper.getString("mutation_revision_id") == preferences.mutationRevisionId &&
        globalWallpaper.getLong("mutation_updated_at_millis") == preferences.updatedAtMillis
    ) {
      "Profile-avatar wallpaper preference is not bound to the global mutation."
    }
  }

  /**
   * Locale.US keeps lowercasing independent of the device locale, for example Turkish dotted and
   * dotless i.
   */
  private fun normalizedAddress(value: String): String = value.trim().lowercase(Locale.US)

  /** Reject JSON coercions such as 65.9 -> 65. */
  @Throws(JSONException::class)
  private fun JSONObject.strictInt(name: String): Int {
    // get throws JSONException when the field is missing.
    val rawValue = get(name)
    // Only integral boxed types pass. Doubles, including 65.0, and numeric strings throw.
    val wholeValue = when (rawValue) {
      is Byte -> rawValue.toLong()
      is Short -> rawValue.toLong()
      is Int -> rawValue.toLong()
      is Long -> rawValue
      else -> throw IllegalArgumentException("$name must be an integer.")
    }
    // Long values outside the Int range are rejected, for example 3000000000.
    require(wholeValue in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
    return wholeValue.toInt()
  }
}
