/*
 * Moves legacy image paths in the profile store and the contact-thread store onto resolved or
 * imported visual assets for one normalized wallet scope, and records the outcome in a private
 * journal preferences file. Every entry point normalizes the wallet and runs runForWallet under
 * one shared Mutex. Each rewritten record is bracketed by a prepared journal entry before the
 * preference write and a published entry after it, and each entry raises the backup revision the
 * scope must reach. A scope is marked complete only when no prepared entry remains for it and that
 * revision has been backed up; its binding entries are then cleared.
 */
package com.alnemex.android.profile

import android.content.Context
import android.content.SharedPreferences

import com.alnemex.android.backup.AlneMexVisualBackupChangeNotifier
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.wallet.WalletRepository

import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/** Upgrades v1 profile/wallpaper image paths to visual assets once per wallet scope. */
object AlneMexVisualAssetMigration {
    private const val journalPreferencesName = "alnemex_visual_asset_migration_journal_v1"
    /**
     * Part of the completion, backup-required and coverage-checkpoint keys, so a different value
     * gives every scope fresh keys and a fresh run.
     */
    private const val migrationSchemaVersion = 2
    /**
     * One lock for the whole singleton, so runs for different wallets also wait on each other.
     */
    private val migrationMutex = Mutex()
    /**
     * A prepared entry means a revision was marked but the preference write may not have happened;
     * a published entry means the write was committed.
     */
    private const val preparedPhase = "prepared_backup_dirty"
    private const val publishedPhase = "binding_published_backup_dirty"

    private const val contactPreferencesName = "alnemex_contact_chat_preferences"
    /**
     * Only journal keys with this prefix and a matching scope tag are removed when a scope
     * completes.
     */
    private const val bindingPrefix = "binding:"

    /**
     * The SupervisorJob keeps a failed launched run from cancelling the scope for later installs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The first point fires after the prepared entry is committed and before the preference write;
     * the second fires after that write and before the published entry.
     */
    enum class FaultPoint {
        AfterBackupCheckpointBeforeBinding,
        AfterBindingBeforePostPublishCheckpoint,
    }

    /**
     * ownersNeedingRefresh holds lowercased key owners whose avatar binding was written or
     * recovered in this run, in first-seen order.
     */
    private data class ProfileMigrationResult(
        val changed: Boolean,
        val ownersNeedingRefresh: Set<String>,
    )

    /** Returns immediately; the migration runs in the background on the IO scope. */
    fun install(context: Context) {
        /**
         * Keeps only the application context, so the launched job does not hold on to the caller's
         * context.
         */
        val appContext = context.applicationContext
        scope.launch {
            runForActiveWallet(appContext)
        }
    }

    suspend fun runForActiveWallet(context: Context): Boolean {
        val appContext = context.applicationContext
        // With no stored wallet the scope is null, and runForWalletScope returns false.
        val active = WalletRepository(appContext).loadStoredWallet()
        return runForWalletScope(appContext, active?.address)
    }

    internal suspend fun runForWalletScope(
        context: Context,
        walletScope: String?,
    ): Boolean {
        val appContext = context.applicationContext
        // For example " 0xAB " becomes "0xab"; a null or blank scope returns false before the
        // journal is opened.
        val normalizedWallet = walletScope?.trim()?.lowercase(Locale.US).orEmpty()
        if (normalizedWallet.isEmpty()) return false
        return runSerialized(
            context = appContext,
            walletScope = normalizedWallet,
            contactAddressLoader = {
                val contactDao = AlneMexDatabaseProvider.get(appContext).contactDao()
                contactDao.listContacts().map { contact -> contact.address }
            },
            faultInjector = null,
        )
    }

    /**
     * Takes the contact loader and the fault hook from the caller instead of the database query,
     * then runs the same serialized path.
     */
    @Suppress("unused")
    internal suspend fun runForWalletForTesting(
        context: Context,
        walletScope: String,
        contactAddressLoader: suspend () -> List<String>,
        faultInjector: ((FaultPoint) -> Unit)? = null,
    ): Boolean {
        val appContext = context.applicationContext
        val normalizedWallet = walletScope.trim().lowercase(Locale.US)
        return runSerialized(appContext, normalizedWallet, contactAddressLoader, faultInjector)
    }

    /**
     * The lock is held across the whole run, including the suspending contact loader; Mutex is not
     * reentrant, so nothing inside may call back into these entry points.
     */
    private suspend fun runSerialized(
        context: Context,
        walletScope: String,
        contactAddressLoader: suspend () -> List<String>,
        faultInjector: ((FaultPoint) -> Unit)?,
    ): Boolean = migrationMutex.withLock {
        runForWallet(context, walletScope, contactAddressLoader, faultInjector)
    }

    private suspend fun runForWallet(
        context: Context,
        walletScope: String,
        contactAddressLoader: suspend () -> List<String>,
        faultInjector: ((FaultPoint) -> Unit)?,
    ): Boolean {
        val appContext = context.applicationContext
        val journal = appContext.getSharedPreferences(
            journalPreferencesName,
            Context.MODE_PRIVATE,
        )
        // Only this 32-hex-character hash of the scope appears in journal keys and entries, never
        // the address.
        val walletTag = scopeTag(walletScope)
        val completionKey = "completed:v$migrationSchemaVersion:$walletTag"
        val backupRequiredKey = "backup_required_revision:v$migrationSchemaVersion:$walletTag"
        val coverageCheckpointKey = "coverage_checkpoint:v$migrationSchemaVersion:$walletTag"
        // Once the flag is set, later runs return false without looking at any record.
        if (journal.getBoolean(completionKey, false)) return false
        // Runs before any record is touched, so the scope owes a backup even when nothing needs
        // rewriting.
        ensureCoverageCheckpoint(
            context = appContext,
            journal = journal,
            coverageCheckpointKey = coverageCheckpointKey,
            backupRequiredKey = backupRequiredKey,
        )

        // Bind one resolved asset per profile record.
        val profileResult = migrateProfiles(
            context = appContext,
            walletScope = walletScope,
            scopeKey = walletTag,
            backupRequiredKey = backupRequiredKey,
            journal = journal,
            faultInjector = faultInjector,
        )
        // Published before the contact lookup, so avatar refreshes still go out if that lookup
        // fails.
        profileResult.ownersNeedingRefresh.forEach(AlneMexProfileAvatarUpdates::publish)
        // A failing contact lookup leaves the migration incomplete so it is retried later.
        val contactAddresses = runCatching { contactAddressLoader() }
            .getOrElse { return profileResult.changed }
        // The wallpaper pass sits on the left of ||, so it runs even when profiles already
        // changed.
        val changed = migrateContactWallpapers(
            context = appContext,
            walletScope = walletScope,
            scopeKey = walletTag,
            backupRequiredKey = backupRequiredKey,
            contactAddresses = contactAddresses,
            journal = journal,
            faultInjector = faultInjector,
        ) || profileResult.changed
        // This is the highest revision raised by the checkpoint or by any prepared or published
        // entry for this scope.
        val requiredRevision = journal.getLong(backupRequiredKey, 0L)
        // Scans every journal value that parses as JSON. Any prepared entry for this scope defers
        // completion, and the next run retries it.
        val pendingBindingVerification = journal.all.values.any { rawValue ->
            val json = (rawValue as? String)?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            json != null &&
                json.optString("wallet_scope_tag") == walletTag &&
                json.optString("phase") == preparedPhase
        }
        if (pendingBindingVerification) return changed

        // Example: checkpoint revision 5, prepared 6, published 7 gives a required revision of 7,
        // so completion waits until isBackedUpThrough(7) is true. Until then each run returns
        // changed and tries again.
        if (
            requiredRevision == 0L ||
            AlneMexVisualBackupChangeNotifier.isBackedUpThrough(appContext, requiredRevision)
        ) {
            // The flag, the removal of the required revision and the removal of binding entries go
            // out in one commit. The coverage checkpoint key is kept.
            val editor = journal.edit()
                .putBoolean(completionKey, true)
                .remove(backupRequiredKey)
            journal.all.forEach { (key, rawValue) ->
                val json = (rawValue as? String)?.let { raw ->
                    runCatching { JSONObject(raw) }.getOrNull()
                }
                if (key.startsWith(bindingPrefix) && json?.optString("wallet_scope_tag") == walletTag) {
                    editor.remove(key)
                }
            }
            // A failed commit throws IllegalStateException out of the locked run and leaves the
            // scope incomplete.
            check(editor.commit()) { "Visual migration completion could not be persisted." }
        }
        return changed
    }

    private fun ensureCoverageCheckpoint(
        context: Context,
        journal: SharedPreferences,
        coverageCheckpointKey: String,
        backupRequiredKey: String,
    ) {
        // The checkpoint is taken only once per scope, as long as the stored revision is positive.
        if (journal.getLong(coverageCheckpointKey, 0L) > 0L) return
        val checkpointRevision = AlneMexVisualBackupChangeNotifier.markChanged(context)
        check(
            journal.edit()
                .putLong(coverageCheckpointKey, checkpointRevision)
                .putLong(
                    backupRequiredKey,
                    maxOf(journal.getLong(backupRequiredKey, 0L), checkpointRevision),
                )
                .commit(),
        ) { "Visual migration coverage checkpoint could not be persisted." }
    }

    /**
     * Returns whether any binding was written, plus the owners to refresh.
     */
    private fun migrateProfiles(
        context: Context,
        walletScope: String,
        scopeKey: String,
        backupRequiredKey: String,
        journal: SharedPreferences,
        faultInjector: ((FaultPoint) -> Unit)?,
    ): ProfileMigrationResult {
        val profileStore = context.getSharedPreferences("alnemex_profile_store_v1", Context.MODE_PRIVATE)
        val assetStore = AlneMexVisualAssetStore(context)
        val scopedPrefix = "scope:${scopeTag(walletScope)}:"
        val ownersNeedingRefresh = linkedSetOf<String>()
        var changed = false

        // Sorted keys give a fixed processing order. Legacy local: and remote: keys are taken, and
        // scoped keys only for this wallet's prefix.
        profileStore.all.toSortedMap().forEach { (key, rawValue) ->
            if (
                rawValue !is String ||
                (!key.startsWith("local:") && !key.startsWith("remote:") && !key.startsWith(scopedPrefix))
            ) {
                return@forEach
            }
            val profile = runCatching { JSONObject(rawValue) }.getOrNull() ?: return@forEach
            // Any key containing "remote:", scoped or not, takes its owner from the JSON. Local
            // keys take the text after the last "local:", so "scope:t:local:0xab" gives "0xab".
            val keyOwner = if (key.contains("remote:")) {
                profile.optString("ownerAddress")
            } else {
                key.substringAfterLast("local:")
            }.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() } ?: return@forEach

            // The asset owner falls back from presentedOwnerAddress to avatarStateV2.owner_address
            // and then to the key owner.
            val contextOwner = profile.optString("presentedOwnerAddress")
                .trim()
                .lowercase(Locale.US)
                .takeIf { it.isNotEmpty() }
                ?: profile.optJSONObject("avatarStateV2")
                    ?.optString("owner_address")
                    ?.trim()
                    ?.lowercase(Locale.US)
                    ?.takeIf { it.isNotEmpty() }
                ?: keyOwner

            val pathKey = if (key.contains("remote:")) {
                "localImagePath"
            } else {
                "avatarImagePath"
            }
            val sourcePath = profile.optString(pathKey).trim().takeIf { it.isNotEmpty() } ?: return@forEach
            val role = if (key.contains("remote:")) {
                AlneMexVisualAssetRole.RemoteProfileAvatar
            } else {
                AlneMexVisualAssetRole.LocalProfileAvatar
            }
            val assetId = profile.optString("avatarAssetId").trim().takeIf { it.isNotEmpty() }
            // An asset already known by id is tried before importing the legacy file. If both
            // fail, the record is skipped and nothing is journaled.
            val asset = assetStore.resolve(walletScope, contextOwner, assetId, role)
                ?: assetStore.importLegacyPath(sourcePath, role, walletScope, contextOwner)
                ?: return@forEach
            // A legacy key such as "remote:x" with ownerAddress 0xab maps to scopedPrefix +
            // "remote:0xab". The legacy key itself is left in place.
            val destinationKey = if (key.startsWith(scopedPrefix)) {
                key
            } else {
                scopedPrefix + (if (key.contains("remote:")) "remote" else "local") + ":" + keyOwner
            }
            // Checks the destination record when it exists, so a rerun after publication sees that
            // the binding is already in place.
            val destinationJson = profileStore.getString(destinationKey, null)
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: profile
            if (
                destinationJson.optString("avatarAssetId") == asset.assetId &&
                destinationJson.optString(pathKey) == asset.file.absolutePath &&
                destinationJson.optString("presentedOwnerAddress") == contextOwner
            ) {
                // The binding is present, but a prepared entry may remain from a run interrupted
                // after the write. Promoting that entry to published still counts the owner for
                // refresh.
                if (recoverPublishedBindingCheckpoint(
                    context = context,
                    journal = journal,
                    journalKey = bindingJournalKey("profile", key),
                    scopeKey = scopeKey,
                    backupRequiredKey = backupRequiredKey,
                )
                ) {
                    ownersNeedingRefresh += keyOwner
                }
                return@forEach
            }

            // The journal key is derived from the source key, not from the destination key.
            val journalKey = bindingJournalKey("profile", key)
            journalPrepared(
                context = context,
                journal = journal,
                journalKey = journalKey,
                scopeKey = scopeKey,
                backupRequiredKey = backupRequiredKey,
                preferenceName = "alnemex_profile_store_v1",
                preferenceKey = key,
                sourcePath = sourcePath,
                asset = asset,
            )
            faultInjector?.invoke(FaultPoint.AfterBackupCheckpointBeforeBinding)
            // The parsed source record, not destinationJson, is updated and written to the
            // destination key.
            profile.put("avatarAssetId", asset.assetId)
            profile.put(pathKey, asset.file.absolutePath)
            profile.put("presentedOwnerAddress", contextOwner)
            check(
                profileStore.edit()
                    .putString(destinationKey, profile.toString())
                    .putString("__visual_v2_legacy_claim_scope", scopeTag(walletScope))
                    .commit(),
            ) { "Visual profile migration could not publish its binding." }
            // A crash here leaves a prepared entry; the next run finds the binding in place and
            // recovers it.
            faultInjector?.invoke(FaultPoint.AfterBindingBeforePostPublishCheckpoint)
            journalPublished(context, journal, journalKey, backupRequiredKey)
            changed = true
            ownersNeedingRefresh += keyOwner
        }
        return ProfileMigrationResult(changed, ownersNeedingRefresh)
    }

    private fun migrateContactWallpapers(
        context: Context,
        walletScope: String,
        scopeKey: String,
        backupRequiredKey: String,
        contactAddresses: List<String>,
        journal: SharedPreferences,
        faultInjector: ((FaultPoint) -> Unit)?,
    ): Boolean {
        val contactStore = context.getSharedPreferences(
            contactPreferencesName,
            Context.MODE_PRIVATE,
        )
        val assetStore = AlneMexVisualAssetStore(context)
        var changed = false
        // Addresses are trimmed, lowercased, deduplicated and sorted. Each thread lives under
        // "contact_" plus the SHA-256 of the normalized address.
        contactAddresses
            .map { address -> address.trim().lowercase(Locale.US) }
            .filter(String::isNotEmpty)
            .distinct()
            .sorted()
            .forEach { contactAddress ->
                val preferenceKey = contactPreferenceKey(contactAddress)
                val rawThread = contactStore.getString(preferenceKey, null) ?: return@forEach
                val thread = runCatching { JSONObject(rawThread) }.getOrNull() ?: return@forEach
                val wallpaper = thread.optJSONObject("customWallpaperImage") ?: return@forEach
                val sourcePath = wallpaper.optString("imagePath").trim().takeIf(String::isNotEmpty)
                    ?: return@forEach
                val assetId = wallpaper.optString("assetId").trim().takeIf(String::isNotEmpty)
                val asset = assetStore.resolve(
                    walletScope,
                    contactAddress,
                    assetId,
                    AlneMexVisualAssetRole.ContactWallpaper,
                ) ?: assetStore.importLegacyPath(
                    sourcePath,
                    AlneMexVisualAssetRole.ContactWallpaper,
                    walletScope,
                    contactAddress,
                ) ?: return@forEach
                // The assetId read from the thread, not the resolved one, must match, together
                // with the stored path.
                if (
                    assetId == asset.assetId &&
                    wallpaper.optString("imagePath") == asset.file.absolutePath
                ) {
                    // The return value is ignored because wallpapers have no refresh step.
                    recoverPublishedBindingCheckpoint(
                        context = context,
                        journal = journal,
                        journalKey = bindingJournalKey("wallpaper", preferenceKey),
                        scopeKey = scopeKey,
                        backupRequiredKey = backupRequiredKey,
                    )
                    return@forEach
                }

                val journalKey = bindingJournalKey("wallpaper", preferenceKey)
                journalPrepared(
                    context = context,
                    journal = journal,
                    journalKey = journalKey,
                    scopeKey = scopeKey,
                    backupRequiredKey = backupRequiredKey,
                    preferenceName = contactPreferencesName,
                    preferenceKey = preferenceKey,
                    sourcePath = sourcePath,
                    asset = asset,
                )
                faultInjector?.invoke(FaultPoint.AfterBackupCheckpointBeforeBinding)
                wallpaper.put("assetId", asset.assetId)
                wallpaper.put("imagePath", asset.file.absolutePath)
                // Stamps the thread with the scope it was migrated under.
                thread.put("visualWalletScopeTag", scopeTag(walletScope))
                check(
                    contactStore.edit()
                        .putString(preferenceKey, thread.toString())
                        .commit(),
                ) { "Visual wallpaper migration could not publish its binding." }
                faultInjector?.invoke(FaultPoint.AfterBindingBeforePostPublishCheckpoint)
                journalPublished(context, journal, journalKey, backupRequiredKey)
                changed = true
            }
        return changed
    }

    private fun journalPrepared(
        context: Context,
        journal: SharedPreferences,
        journalKey: String,
        scopeKey: String,
        backupRequiredKey: String,
        preferenceName: String,
        preferenceKey: String,
        sourcePath: String,
        asset: AlneMexVisualAsset,
    ) {
        // A fresh revision is taken before the preference write, and the required revision is
        // raised to at least that value; maxOf never lowers it.
        val revision = AlneMexVisualBackupChangeNotifier.markChanged(context)
        val entry = JSONObject()
            .put("schema_version", 1)
            .put("phase", preparedPhase)
            .put("wallet_scope_tag", scopeKey)
            .put("preference_name", preferenceName)
            .put("preference_key", preferenceKey)
            .put("source_path_sha256", sha256(sourcePath))
            .put("asset_id", asset.assetId)
            .put("asset_sha256", asset.sha256Hex)
            .put("backup_required_revision", revision)
        check(
            journal.edit()
                .putString(journalKey, entry.toString())
                .putLong(
                    backupRequiredKey,
                    maxOf(journal.getLong(backupRequiredKey, 0L), revision),
                )
                .commit(),
        ) { "Visual migration journal could not be persisted." }
    }

    /**
     * Moves an existing prepared entry to published under a new revision, so completion needs a
     * backup taken after the write.
     */
    private fun journalPublished(
        context: Context,
        journal: SharedPreferences,
        journalKey: String,
        backupRequiredKey: String,
    ) {
        // The entry is always written by journalPrepared beforehand; a missing entry throws
        // IllegalStateException.
        val entry = JSONObject(
            journal.getString(journalKey, null)
                ?: error("Visual migration journal entry is missing."),
        )
        val revision = AlneMexVisualBackupChangeNotifier.markChanged(context)
        entry.put("phase", publishedPhase)
        entry.put("backup_required_revision", revision)
        check(
            journal.edit()
                .putString(journalKey, entry.toString())
                .putLong(
                    backupRequiredKey,
                    maxOf(journal.getLong(backupRequiredKey, 0L), revision),
                )
                .commit(),
        ) { "Visual migration post-publication checkpoint could not be persisted." }
    }

    /**
     * Returns true only for a parsable entry of this scope that is still prepared. Published
     * entries and entries of other scopes are left untouched.
     */
    private fun recoverPublishedBindingCheckpoint(
        context: Context,
        journal: SharedPreferences,
        journalKey: String,
        scopeKey: String,
        backupRequiredKey: String,
    ): Boolean {
        val pendingJson = journal.getString(journalKey, null)
            ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            ?: return false
        if (
            pendingJson.optString("wallet_scope_tag") != scopeKey ||
            pendingJson.optString("phase") != preparedPhase
        ) {
            return false
        }
        journalPublished(context, journal, journalKey, backupRequiredKey)
        return true
    }

    private fun contactPreferenceKey(address: String): String =
        "contact_${sha256(address)}"

    /**
     * Example form: "binding:profile:" followed by 32 hex characters of the hashed preference key.
     */
    private fun bindingJournalKey(
        owner: String,
        preferenceKey: String,
    ): String = "$bindingPrefix$owner:${sha256(preferenceKey).take(32)}"

    /**
     * 32 hex characters, the first 128 bits of the digest.
     */
    private fun scopeTag(scope: String): String = sha256(scope).take(32)

    /**
     * Lowercase hex of the digest, 64 characters; each byte, including negative ones, formats as
     * two digits.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
}
