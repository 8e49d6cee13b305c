/*
 * Keeps the automatic-backup schedule, last outcome, a short run history, one in-flight run claim
 * and one verified success receipt in a private SharedPreferences file. Every write batches its
 * changes in one editor and calls commit(); if that returns false, check() throws. Construction
 * first raises sub-daily intervals to the 24-hour minimum, then realigns the next planned run to
 * local midnight when the stored policy version or zone is stale. An automatic run follows a fixed
 * order: beginAutomaticRunClaim, optional target and export updates keyed by runId, then
 * commitSuccessfulAutomaticRun. That last call stores the receipt and drops the claim in the same
 * commit. All plan times come from nextRunAfter, which counts whole local days.
 */
package com.alnemex.android.backup

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Persistiert die Auto-Backup-Einstellungen in SharedPreferences; alle Schreibvorgaenge nutzen commit().
class AlneMexAutoBackupSettingsStore(context: Context) {
    /**
     * The application context is also handed to the change-state store and the change observer in
     * save().
     */
    private val appContext = context.applicationContext
    /**
     * Both migrations and every accessor read this one file, so a key written by one method is
     * seen by the next load().
     */
    private val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    init {
        // Gespeicherte Intervalle unter 24 Stunden werden auf das Mindestintervall angehoben.
        migrateLegacySubDailyScheduleIfNeeded()
        // Runs after the legacy step. When the version or zone is stale and backups are enabled,
        // it recomputes the plan from the anchor and overwrites whatever the legacy step wrote.
        migrateCalendarSchedulePolicyIfNeeded()
    }

    /**
     * A stored 0 means "unset" and becomes null. A stored interval of 12 reads back as 24.
     * maxSnapshots is always 7, whatever is stored. Broken history JSON yields an empty list
     * instead of failing the load.
     */
    fun load(): AlneMexAutoBackupSettings = AlneMexAutoBackupSettings(
        enabled = prefs.getBoolean(keyEnabled, false),
        intervalHours = prefs.getLong(keyIntervalHours, defaultIntervalHours).coerceAtLeast(minimumIntervalHours),
        maxSnapshots = 7,
        includeOriginalMedia = prefs.getBoolean(keyIncludeOriginalMedia, true),
        enabledAtMillis = prefs.getLong(keyEnabledAtMillis, 0L).takeIf { it > 0L },
        nextPlannedRunAtMillis = prefs.getLong(keyNextPlannedRunAtMillis, 0L).takeIf { it > 0L },
        lastSuccessAtMillis = prefs.getLong(keyLastSuccessAtMillis, 0L).takeIf { it > 0L },
        lastFailureAtMillis = prefs.getLong(keyLastFailureAtMillis, 0L).takeIf { it > 0L },
        lastMessage = prefs.getString(keyLastMessage, null),
        history = decodeHistory(prefs.getString(keyHistory, null))
    )

    /**
     * Reads only the flag, so callers avoid decoding history just to test it.
     */
    internal val isEnabledRaw: Boolean
        get() = prefs.getBoolean(keyEnabled, false)

    fun save(
        enabled: Boolean,
        intervalHours: Long,
        includeOriginalMedia: Boolean? = null,
        nowMillis: Long = System.currentTimeMillis(),
    ): AlneMexAutoBackupSettings {
        val current = load()
        // Callers may pass any value; 6 or 0 is stored as 24, while 48 stays 48.
        val normalizedInterval = intervalHours.coerceAtLeast(minimumIntervalHours)
        // Der Aktivierungsanker bleibt erhalten; der naechste Termin wird nur bei Aktivierung oder Intervallaenderung neu berechnet.
        val firstEnable = !(current.enabled && current.normalizedIntervalHours == normalizedInterval)
        val editor = prefs.edit()
            .putBoolean(keyEnabled, enabled)
            .putLong(keyIntervalHours, normalizedInterval)
            .putInt(keyMaxSnapshots, 7)
            .putBoolean(keyIncludeOriginalMedia, includeOriginalMedia ?: current.includeOriginalMedia)
        // Stamping the current policy version and zone here keeps the next constructor's calendar
        // migration from realigning a plan this call just computed.
        if (enabled) {
            editor
                .putInt(keyCalendarSchedulePolicyVersion, calendarSchedulePolicyVersion)
                .putString(keyCalendarScheduleZoneId, ZoneId.systemDefault().id)
            // The anchor is written only when missing, so changing the interval on an enabled
            // store keeps the original activation time.
            if (current.enabledAtMillis == null) editor.putLong(keyEnabledAtMillis, nowMillis)
            // Example: enabled at 24 hours and saved again at 24 gives firstEnable false, so the
            // existing plan is kept. Saving at 48, or saving while disabled, gives true and
            // schedules the local midnight two days (or one day) after now.
            if (firstEnable || current.nextPlannedRunAtMillis == null) {
                editor.putLong(keyNextPlannedRunAtMillis, nextRunAfter(nowMillis, normalizedInterval))
            }
        } else {
            // Disabling drops both anchor and plan, so the next enable starts a fresh anchor and
            // plan.
            editor.remove(keyEnabledAtMillis).remove(keyNextPlannedRunAtMillis)
        }
        // Observer changes below happen only after this commit succeeds. On failure the exception
        // leaves the observer as it was.
        check(editor.commit()) { "Auto-Backup-Einstellungen konnten nicht gespeichert werden." }
        if (enabled) {
            // Die Aenderungsbeobachtung wird erst nach erfolgreichem Commit angepasst.
            if (!current.enabled) AlneMexAutoBackupChangeStateStore(appContext).markRelevantDataChanged()
            AlneMexAutoBackupChangeObserver.install(appContext)
        } else {
            AlneMexAutoBackupChangeObserver.uninstall()
        }
        // Reloads so the caller sees coerced values and the computed plan rather than the raw
        // arguments.
        return load()
    }

    fun markSuccess(
        message: String,
        nowMillis: Long = System.currentTimeMillis(),
        kind: AlneMexBackupRunKind = AlneMexBackupRunKind.Automatic,
        displayName: String? = null,
        rowCount: Int? = null,
        backupBytes: Long? = null,
    ) {
        val current = load()
        // Der gespeicherte Erfolgszeitpunkt laeuft nie rueckwaerts.
        val committedSuccessBudgetStartMillis = maxOf(nowMillis, current.lastSuccessAtMillis ?: 0L)
        val next = prependHistory(
            current.history,
            AlneMexBackupHistoryEntry(nowMillis, true, kind, displayName, rowCount, backupBytes, message.take(maxMessageLength)),
        )
        val editor = prefs.edit()
            .putLong(keyLastSuccessAtMillis, committedSuccessBudgetStartMillis)
            .remove(keyLastFailureAtMillis)
            .putString(keyLastMessage, message.take(maxMessageLength))
        // The plan is only moved while enabled. A disabled store records the success but keeps no
        // plan.
        if (current.enabled) {
            editor
                .putString(keyCalendarScheduleZoneId, ZoneId.systemDefault().id)
                .putLong(
                    keyNextPlannedRunAtMillis,
                    nextRunAfter(committedSuccessBudgetStartMillis, current.normalizedIntervalHours),
                )
        }
        // History, status and plan go out in one commit, so they cannot disagree after a crash.
        editor
            .putString(keyHistory, encodeHistory(next))
        check(editor.commit()) { "Auto-Backup-Verlauf konnte nicht gespeichert werden." }
    }

    /**
     * Does the same status and plan update as markSuccess but writes no history or message. It
     * also records the owner coverage token, cut to 240 characters, which later drives
     * requiresSetupCoverage.
     */
    fun markSuccessfulRunBudget(nowMillis: Long = System.currentTimeMillis(), ownerCoverageToken: String) {
        val current = load()
        val committedSuccessBudgetStartMillis = maxOf(nowMillis, current.lastSuccessAtMillis ?: 0L)
        val editor = prefs.edit()
            .putLong(keyLastSuccessAtMillis, committedSuccessBudgetStartMillis)
            .putString(keyLastSuccessfulOwnerCoverageToken, ownerCoverageToken.take(maxOwnerCoverageTokenLength))
            .remove(keyLastFailureAtMillis)
        if (current.enabled) {
            editor
                .putString(keyCalendarScheduleZoneId, ZoneId.systemDefault().id)
                .putLong(
                    keyNextPlannedRunAtMillis,
                    nextRunAfter(committedSuccessBudgetStartMillis, current.normalizedIntervalHours),
                )
        }
        check(editor.commit()) { "Backup-Erfolgsbudget konnte nicht gespeichert werden." }
    }

    internal fun beginAutomaticRunClaim(
        ownerCoverageToken: String,
        displayName: String,
        treeUriString: String?,
        nowMillis: Long = System.currentTimeMillis(),
        runId: String = UUID.randomUUID().toString(),
    ): AlneMexAutomaticBackupRunClaim {
        val existing = loadAutomaticRunClaim()
        // Any stored claim blocks a new one, even one left over from an aborted run. It must first
        // be removed with clearAutomaticRunClaim and its own runId.
        check(existing == null) { "Ein automatischer Backup-Lauf ist bereits vorgemerkt." }
        // The claim is committed before it is returned, so a crash after this call still leaves it
        // on disk.
        return AlneMexAutomaticBackupRunClaim(
            runId = runId,
            ownerCoverageToken = ownerCoverageToken,
            displayName = displayName,
            startedAtMillis = nowMillis,
            treeUriString = treeUriString,
        ).also(::persistAutomaticRunClaim)
    }

    internal fun updateAutomaticRunClaimTarget(
        runId: String,
        targetUriString: String,
        treeUriString: String?,
    ): AlneMexAutomaticBackupRunClaim {
        // Throws when no claim is stored or its runId differs. The update then replaces both URIs,
        // and a null tree URI clears the stored one.
        val claim = requireAutomaticRunClaim(runId)
        return claim.copy(
            treeUriString = treeUriString,
            targetUriString = targetUriString,
        ).also(::persistAutomaticRunClaim)
    }

    internal fun updateAutomaticRunClaimExport(
        runId: String,
        exportResult: AlneMexBackupExportResult,
    ): AlneMexAutomaticBackupRunClaim {
        val claim = requireAutomaticRunClaim(runId)
        // The export result is stored with the claim. decodeAutomaticRunClaim rejects a claim
        // whose export result fails validation.
        return claim.copy(exportResult = exportResult).also(::persistAutomaticRunClaim)
    }

    /**
     * Returns null both when no claim exists and when the stored JSON cannot be decoded. A corrupt
     * claim therefore does not block beginAutomaticRunClaim, which then overwrites it.
     */
    internal fun loadAutomaticRunClaim(): AlneMexAutomaticBackupRunClaim? =
        decodeAutomaticRunClaim(prefs.getString(keyAutomaticRunClaim, null))

    internal fun clearAutomaticRunClaim(runId: String) {
        val current = loadAutomaticRunClaim()
        // Absent or foreign claims are left alone, so cleanup from a finished run cannot delete a
        // newer run's claim.
        if (current?.runId == runId) {
            check(prefs.edit().remove(keyAutomaticRunClaim).commit()) {
                "Backup-Laufvormerkung konnte nicht entfernt werden."
            }
        }
    }

    internal fun commitSuccessfulAutomaticRun(
        claim: AlneMexAutomaticBackupRunClaim,
        receipt: AlneMexVerifiedAutomaticBackupReceipt,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        // requireAutomaticRunClaim also throws when the claim is gone. A receipt can only be
        // committed while its run's claim is still stored and its token matches.
        check(requireAutomaticRunClaim(claim.runId).ownerCoverageToken == receipt.ownerCoverageToken) {
            "Check failed."
        }
        check(receipt.runId == claim.runId) {
            "Check failed."
        }
        val current = load()
        val committedSuccessBudgetStartMillis = maxOf(nowMillis, current.lastSuccessAtMillis ?: 0L)
        // Success time, token, receipt, claim removal and failure clearing share one commit.
        // Either the run is fully recorded or the claim stays for a retry.
        val editor = prefs.edit()
            .putLong(keyLastSuccessAtMillis, committedSuccessBudgetStartMillis)
            .putString(keyLastSuccessfulOwnerCoverageToken, receipt.ownerCoverageToken.take(maxOwnerCoverageTokenLength))
            .putString(keyVerifiedAutomaticBackupReceipt, encodeAutomaticReceipt(receipt))
            .remove(keyAutomaticRunClaim)
            .remove(keyLastFailureAtMillis)
        if (current.enabled) {
            editor
                .putString(keyCalendarScheduleZoneId, ZoneId.systemDefault().id)
                .putLong(
                    keyNextPlannedRunAtMillis,
                    nextRunAfter(committedSuccessBudgetStartMillis, current.normalizedIntervalHours),
                )
        }
        check(editor.commit()) { "Automatischer Backup-Erfolg konnte nicht atomar gespeichert werden." }
    }

    /**
     * Returns a receipt only for the matching owner token. An undecodable receipt also yields
     * null.
     */
    internal fun loadVerifiedAutomaticBackupReceipt(ownerCoverageToken: String): AlneMexVerifiedAutomaticBackupReceipt? =
        decodeAutomaticReceipt(prefs.getString(keyVerifiedAutomaticBackupReceipt, null))
            ?.takeIf { it.ownerCoverageToken == ownerCoverageToken }

    fun invalidateVerifiedAutomaticBackupReceipt(ownerCoverageToken: String) {
        val receipt = decodeAutomaticReceipt(prefs.getString(keyVerifiedAutomaticBackupReceipt, null))
        // A receipt for another token is kept untouched.
        if (receipt?.ownerCoverageToken == ownerCoverageToken) {
            val editor = prefs.edit().remove(keyVerifiedAutomaticBackupReceipt)
            // Clearing the matching token as well makes requiresSetupCoverage return true for that
            // owner again.
            if (lastSuccessfulOwnerCoverageToken == ownerCoverageToken) {
                editor.remove(keyLastSuccessfulOwnerCoverageToken)
            }
            check(editor.commit()) { "Ungueltiger Backup-Erfolgsbeleg konnte nicht entfernt werden." }
        }
    }

    /**
     * Returns 0 when there is no success yet. Otherwise it counts down to the local midnight after
     * the last success, not 24 hours. Example: a success at 23:00 local leaves at most one hour.
     */
    fun successBudgetRemainingMillis(
        nowMillis: Long = System.currentTimeMillis(),
        settings: AlneMexAutoBackupSettings = load(),
    ): Long {
        val last = settings.lastSuccessAtMillis?.takeIf { it > 0L } ?: return 0L
        // Das Erfolgsbudget nutzt immer das Mindestintervall, unabhaengig vom eingestellten Intervall.
        return (nextRunAfter(last, minimumIntervalHours) - nowMillis).coerceAtLeast(0L)
    }

    /**
     * A blank stored token counts as absent.
     */
    val lastSuccessfulOwnerCoverageToken: String?
        get() = prefs.getString(keyLastSuccessfulOwnerCoverageToken, null)?.takeIf { it.isNotBlank() }

    /**
     * True when no token is stored or it belongs to another owner.
     */
    fun requiresSetupCoverage(ownerCoverageToken: String): Boolean =
        lastSuccessfulOwnerCoverageToken != ownerCoverageToken

    // Verschiebt den naechsten geplanten Lauf nur nach hinten, nie nach vorne.
    fun deferNextPlannedRunUntil(targetMillis: Long): AlneMexAutoBackupSettings {
        val current = load()
        if (!current.enabled) return current
        // Negative targets become 0. A missing plan compares as 0, so any positive target is
        // written, while a target of 0 changes nothing.
        val target = targetMillis.coerceAtLeast(0L)
        if ((current.nextPlannedRunAtMillis ?: 0L) >= target) return current
        // Only the plan time is written; the stored zone and anchor stay as they were.
        check(prefs.edit().putLong(keyNextPlannedRunAtMillis, target).commit()) {
            "Backup-Plan konnte nicht verschoben werden."
        }
        return load()
    }

    /**
     * advancePeriodicSchedule defaults to false for manual runs and true for every other kind.
     * lastSuccessAtMillis is never touched, so the success budget is unaffected.
     */
    fun markFailure(
        message: String,
        nowMillis: Long = System.currentTimeMillis(),
        kind: AlneMexBackupRunKind = AlneMexBackupRunKind.Automatic,
        nextRunAtMillis: Long? = null,
        advancePeriodicSchedule: Boolean = kind != AlneMexBackupRunKind.Manual,
    ) {
        val current = load()
        val next = prependHistory(
            current.history,
            // Fehlgeschlagene Laeufe tragen weder Dateiname noch Zaehler.
            AlneMexBackupHistoryEntry(
                completedAtMillis = nowMillis,
                succeeded = false,
                kind = kind,
                displayName = null,
                rowCount = null,
                backupBytes = null,
                message = message.take(maxMessageLength),
            ),
        )
        val editor = prefs.edit()
        // Manuelle Fehlschlaege landen nur im Verlauf und veraendern weder Fehlerstatus noch Plan.
        if (kind != AlneMexBackupRunKind.Manual) {
            editor
                .putLong(keyLastFailureAtMillis, nowMillis)
                .putString(keyLastMessage, message.take(maxMessageLength))
            // An explicit nextRunAtMillis is used only when it is strictly after now. Passing a
            // value equal to now falls back to the next local midnight.
            if (current.enabled && advancePeriodicSchedule) {
                // Fehler verschieben den Plan ebenfalls strikt in die Zukunft, nutzen aber dieselbe lokale Tagesgrenze.
                editor
                    .putString(keyCalendarScheduleZoneId, ZoneId.systemDefault().id)
                    .putLong(
                        keyNextPlannedRunAtMillis,
                        nextRunAtMillis?.takeIf { it > nowMillis } ?: nextRunAfter(nowMillis, current.normalizedIntervalHours),
                    )
            }
        }
        // History is written for every kind, manual included.
        editor.putString(keyHistory, encodeHistory(next))
        check(editor.commit()) { "Auto-Backup-Fehlerstatus konnte nicht gespeichert werden." }
    }

    /**
     * The new entry comes first, so distinctBy keeps it and drops an older duplicate. Failures
     * carry no name, so two failures of the same kind in the same millisecond keep only the newer
     * one. The list is capped at 10.
     */
    private fun prependHistory(
        current: List<AlneMexBackupHistoryEntry>,
        entry: AlneMexBackupHistoryEntry,
    ): List<AlneMexBackupHistoryEntry> {
        // Eintraege mit gleichem Zeitpunkt, gleicher Art und gleichem Namen werden nur einmal behalten; der neue Eintrag steht vorn.
        return (listOf(entry) + current)
            .distinctBy { "${it.completedAtMillis}:${it.kind.wireName}:${it.displayName.orEmpty()}" }
            .take(maxHistoryEntries)
    }

    /**
     * Null fields are omitted. The decoder's defaults turn their absence back into null.
     */
    private fun encodeHistory(entries: List<AlneMexBackupHistoryEntry>): String {
        val array = JSONArray()
        // Namen und Meldungen werden gekuerzt gespeichert.
        entries.take(maxHistoryEntries).forEach { entry ->
            array.put(
                JSONObject().apply {
                    put("completedAtMillis", entry.completedAtMillis)
                    put("succeeded", entry.succeeded)
                    put("kind", entry.kind.wireName)
                    entry.displayName?.let { put("displayName", it.take(maxDisplayNameLength)) }
                    entry.rowCount?.let { put("rowCount", it) }
                    entry.backupBytes?.let { put("backupBytes", it) }
                    entry.message?.let { put("message", it.take(maxMessageLength)) }
                },
            )
        }
        return array.toString()
    }

    private fun decodeHistory(raw: String?): List<AlneMexBackupHistoryEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                // Only the first 10 array slots are read, so slots skipped below are not refilled
                // from later ones.
                for (index in 0 until minOf(array.length(), maxHistoryEntries)) {
                    val item = array.optJSONObject(index) ?: continue
                    // Entries without a positive completion time are dropped rather than failing
                    // the whole list.
                    val completedAt = item.optLong("completedAtMillis", 0L).takeIf { it > 0L } ?: continue
                    add(
                        AlneMexBackupHistoryEntry(
                            completedAtMillis = completedAt,
                            succeeded = item.optBoolean("succeeded", false),
                            kind = AlneMexBackupRunKind.fromWireName(item.optString("kind")),
                            displayName = item.optString("displayName").takeIf { it.isNotBlank() },
                            rowCount = item.optInt("rowCount", -1).takeIf { it >= 0 },
                            backupBytes = item.optLong("backupBytes", -1L).takeIf { it >= 0L },
                            message = item.optString("message").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Each claim update is a separate commit that throws on failure, so callers never continue
     * with an unsaved claim.
     */
    private fun persistAutomaticRunClaim(claim: AlneMexAutomaticBackupRunClaim) {
        check(prefs.edit().putString(keyAutomaticRunClaim, encodeAutomaticRunClaim(claim)).commit()) {
            "Backup-Laufvormerkung konnte nicht gespeichert werden."
        }
    }

    /**
     * Throws IllegalStateException via error() when the claim is missing or belongs to another
     * run.
     */
    private fun requireAutomaticRunClaim(runId: String): AlneMexAutomaticBackupRunClaim =
        loadAutomaticRunClaim()
            ?.takeIf { it.runId == runId }
            ?: error("Backup-Laufvormerkung stimmt nicht mit dem aktiven Lauf ueberein.")

    private fun encodeAutomaticRunClaim(claim: AlneMexAutomaticBackupRunClaim): String =
        JSONObject()
            .put("runId", claim.runId)
            .put("ownerCoverageToken", claim.ownerCoverageToken)
            .put("displayName", claim.displayName)
            .put("startedAtMillis", claim.startedAtMillis)
            .apply {
                // Optional fields are left out when null and decode back to null through optString
                // and a blank check.
                claim.treeUriString?.let { put("treeUriString", it) }
                claim.targetUriString?.let { put("targetUriString", it) }
                claim.exportResult?.let { put("exportResult", encodeExportResult(it)) }
            }
            .toString()

    private fun decodeAutomaticRunClaim(raw: String?): AlneMexAutomaticBackupRunClaim? {
        if (raw.isNullOrBlank()) return null
        // getString and getLong throw on missing keys, and blank or non-positive values raise
        // error(). runCatching turns any such failure, including an invalid export result, into
        // null.
        return runCatching {
            val json = JSONObject(raw)
            AlneMexAutomaticBackupRunClaim(
                runId = json.getString("runId").takeIf { it.isNotBlank() } ?: error("missing run id"),
                ownerCoverageToken = json.getString("ownerCoverageToken").takeIf { it.isNotBlank() } ?: error("missing owner token"),
                displayName = json.getString("displayName").takeIf { it.isNotBlank() } ?: error("missing display name"),
                startedAtMillis = json.getLong("startedAtMillis").takeIf { it > 0L } ?: error("missing start time"),
                treeUriString = json.optString("treeUriString").takeIf { it.isNotBlank() },
                targetUriString = json.optString("targetUriString").takeIf { it.isNotBlank() },
                exportResult = json.optJSONObject("exportResult")?.let(::decodeExportResult),
            )
        }.getOrNull()
    }

    /**
     * Every receipt field is required; decodeAutomaticReceipt rejects a receipt missing any of
     * them.
     */
    private fun encodeAutomaticReceipt(receipt: AlneMexVerifiedAutomaticBackupReceipt): String =
        JSONObject()
            .put("runId", receipt.runId)
            .put("ownerCoverageToken", receipt.ownerCoverageToken)
            .put("uriString", receipt.uriString)
            .put("displayName", receipt.displayName)
            .put("sizeBytes", receipt.sizeBytes)
            .put("modifiedAtMillis", receipt.modifiedAtMillis)
            .put("exportResult", encodeExportResult(receipt.exportResult))
            .put("completedAtMillis", receipt.completedAtMillis)
            .toString()

    private fun decodeAutomaticReceipt(raw: String?): AlneMexVerifiedAutomaticBackupReceipt? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            AlneMexVerifiedAutomaticBackupReceipt(
                runId = json.getString("runId").takeIf { it.isNotBlank() } ?: error("missing run id"),
                ownerCoverageToken = json.getString("ownerCoverageToken").takeIf { it.isNotBlank() } ?: error("missing owner token"),
                uriString = json.getString("uriString").takeIf { it.isNotBlank() } ?: error("missing uri"),
                displayName = json.getString("displayName").takeIf { it.isNotBlank() } ?: error("missing display name"),
                sizeBytes = json.getLong("sizeBytes").takeIf { it >= 0L } ?: error("invalid size"),
                modifiedAtMillis = json.getLong("modifiedAtMillis").takeIf { it > 0L } ?: error("invalid modified time"),
                exportResult = decodeExportResult(json.getJSONObject("exportResult")),
                completedAtMillis = json.getLong("completedAtMillis").takeIf { it > 0L } ?: error("invalid completion time"),
            )
        }.getOrNull()
    }

    private fun encodeExportResult(result: AlneMexBackupExportResult): JSONObject =
        JSONObject()
            .put("exportedAtMillis", result.exportedAtMillis)
            .put("tableCount", result.tableCount)
            .put("rowCount", result.rowCount)
            .put("mediaFileCount", result.mediaFileCount)
            .put("mediaBytes", result.mediaBytes)
            .put("backupBytes", result.backupBytes)

    /**
     * Throws on missing keys or values out of range. backupBytes must be above 0, while the counts
     * and mediaBytes may be 0. Both callers wrap this in runCatching.
     */
    private fun decodeExportResult(json: JSONObject): AlneMexBackupExportResult =
        AlneMexBackupExportResult(
            exportedAtMillis = json.getLong("exportedAtMillis"),
            tableCount = json.getInt("tableCount"),
            rowCount = json.getInt("rowCount"),
            mediaFileCount = json.getInt("mediaFileCount"),
            mediaBytes = json.getLong("mediaBytes"),
            backupBytes = json.getLong("backupBytes"),
        ).also { result ->
            require(result.exportedAtMillis > 0L)
            require(result.tableCount >= 0)
            require(result.rowCount >= 0)
            require(result.mediaFileCount >= 0)
            require(result.mediaBytes >= 0L)
            require(result.backupBytes > 0L)
        }

    private fun migrateLegacySubDailyScheduleIfNeeded() {
        // Runs only when an interval is stored and is below 24. Fresh installs and daily settings
        // return immediately.
        if (!prefs.contains(keyIntervalHours) || prefs.getLong(keyIntervalHours, defaultIntervalHours) >= minimumIntervalHours) return
        val lastSuccess = prefs.getLong(keyLastSuccessAtMillis, 0L).takeIf { it > 0L }
        val enabledAt = prefs.getLong(keyEnabledAtMillis, 0L).takeIf { it > 0L }
        val nextPlan = prefs.getLong(keyNextPlannedRunAtMillis, 0L).takeIf { it > 0L }
        // The last success wins over the activation time. With neither, no aligned date exists and
        // the old plan is kept.
        val enabledAnchor = lastSuccess ?: enabledAt
        val daysAlignedNext = enabledAnchor?.let { nextRunAfter(it, minimumIntervalHours) }
        val editor = prefs.edit().putLong(keyIntervalHours, minimumIntervalHours)
        // Bei aktivem Plan gilt der spaetere Termin: bisheriger Plan oder der am Tagesraster ausgerichtete Folgetermin.
        if (prefs.getBoolean(keyEnabled, false)) {
            // Example: old plan at 06:00 tomorrow and last success at 20:00 today. The aligned
            // date is tomorrow 00:00, so 06:00 is kept because it is later.
            val migratedNextPlan = maxOf(nextPlan ?: 0L, daysAlignedNext ?: 0L).takeIf { it > 0L }
            if (migratedNextPlan != null) {
                editor.putLong(keyNextPlannedRunAtMillis, migratedNextPlan)
            }
        }
        // Disabled stores only get the interval rewritten.
        check(editor.commit()) { "Legacy-Backup-Intervall konnte nicht migriert werden." }
    }

    // Richtet den naechsten Termin nach einer Politik- oder Zeitzonenaenderung neu an lokalen Tagesgrenzen aus.
    private fun migrateCalendarSchedulePolicyIfNeeded(
        nowMillis: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ) {
        val version = prefs.getInt(keyCalendarSchedulePolicyVersion, 0)
        val storedZone = prefs.getString(keyCalendarScheduleZoneId, null)
        // Returns early only when both the version and the zone are current. A zone change alone
        // triggers realignment.
        if (version >= calendarSchedulePolicyVersion && storedZone == zoneId.id) return

        val interval = prefs.getLong(keyIntervalHours, defaultIntervalHours)
            .coerceAtLeast(minimumIntervalHours)
        val lastSuccess = prefs.getLong(keyLastSuccessAtMillis, 0L).takeIf { it > 0L }
        val enabledAt = prefs.getLong(keyEnabledAtMillis, 0L).takeIf { it > 0L }
        // Without a success or activation time, the anchor falls back to now.
        val anchor = lastSuccess ?: enabledAt ?: nowMillis
        val editor = prefs.edit()
            .putInt(keyCalendarSchedulePolicyVersion, calendarSchedulePolicyVersion)
            .putString(keyCalendarScheduleZoneId, zoneId.id)
        if (prefs.getBoolean(keyEnabled, false)) {
            // Der Ankerzeitpunkt bleibt unveraendert; nur der naechste Termin wird kalendarisch ausgerichtet.
            editor.putLong(keyNextPlannedRunAtMillis, nextRunAfter(anchor, interval, zoneId))
        }
        // Version and zone are stored even when disabled, so a later construction skips this step
        // until one of them changes.
        check(editor.commit()) { "Kalendergebundener Backup-Plan konnte nicht migriert werden." }
    }

    companion object {
        const val prefsName = "alnemex_auto_backup_settings_v1"
        const val defaultIntervalHours = 24L
        // Auswaehlbare Intervalle in Stunden.
        val supportedIntervalHours = listOf(24L, 48L)
        /**
         * Also the day length of the success budget.
         */
        const val minimumIntervalHours = 24L
        // Version der kalendergebundenen Planungspolitik.
        private const val calendarSchedulePolicyVersion = 1
        /**
         * Caps the stored, encoded and decoded history.
         */
        private const val maxHistoryEntries = 10

        private const val keyEnabled = "enabled"
        private const val keyIntervalHours = "interval_hours"
        private const val keyMaxSnapshots = "max_snapshots"
        private const val keyIncludeOriginalMedia = "include_original_media"
        // enabledAtMillis ist der Anker seit der Aktivierung; nextPlannedRunAtMillis ist der gespeicherte naechste Termin.
        private const val keyEnabledAtMillis = "enabled_at_millis"
        private const val keyNextPlannedRunAtMillis = "next_planned_run_at_millis"
        private const val keyCalendarSchedulePolicyVersion = "calendar_schedule_policy_version"
        private const val keyCalendarScheduleZoneId = "calendar_schedule_zone_id"
        private const val keyLastSuccessAtMillis = "last_success_at_millis"
        private const val keyLastSuccessfulOwnerCoverageToken = "last_successful_owner_coverage_token_v1"
        private const val keyLastFailureAtMillis = "last_failure_at_millis"
        private const val keyLastMessage = "last_message"
        private const val keyHistory = "history_v1"
        private const val keyAutomaticRunClaim = "automatic_run_claim_v1"
        private const val keyVerifiedAutomaticBackupReceipt = "verified_automatic_backup_receipt_v1"
        /**
         * Token, name and message limits are applied by take() before writing, so longer input is
         * cut, not rejected.
         */
        private const val maxOwnerCoverageTokenLength = 240
        private const val maxDisplayNameLength = 180
        private const val maxMessageLength = 240

        /**
         * Returns the local start of the day dayStep days after now's date in zoneId. The result
         * is always strictly after nowMillis, because that day starts after the day containing
         * now.
         */
        internal fun nextRunAfter(
            nowMillis: Long,
            intervalHours: Long,
            zoneId: ZoneId = ZoneId.systemDefault(),
        ): Long {
            // Rounds up to whole days. Examples: 24 gives 1, 30 gives (30 + 23) / 24 = 2, and 48
            // gives 2. Values below 24 are treated as 24.
            val dayStep = (intervalHours.coerceAtLeast(minimumIntervalHours) + 23L) / 24L
            return Instant.ofEpochMilli(nowMillis)
                .atZone(zoneId)
                .toLocalDate()
                .plusDays(dayStep)
                .atStartOfDay(zoneId)
                .toInstant()
                .toEpochMilli()
        }
    }
}
