/*
 * Maps local and remote profile settings and KNS profile info to and from their database entities.
 * It also keeps an in-memory cache of profile presentation rows, together with compact avatar blob
 * bindings stored in SQL. Every store built on the same database file path shares one CacheState
 * from the companion map, so warmup, writes, deletes and invalidation all coordinate through its
 * warmLock. Warmup reads all rows, tries to materialize a verified avatar binding for each, then
 * swaps the cache and publishes the owners whose rows changed. Restore and upgrade paths record a
 * per-row debt marker, keyed by row and valued by revision token, when no verified binding can be
 * produced, and the upgrade slice keeps a resumable cursor in the sync marker table.
 */
package com.alnemex.android.profile

import com.alnemex.android.db.KnsProfileCacheEntity
import com.alnemex.android.db.KnsProfileDomainEntity
import com.alnemex.android.db.ProfilePresentationEntity
import java.util.Locale
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Looper
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.PresentationAssetBindingEntity
import com.alnemex.android.db.PresentationAssetMutation
import com.alnemex.android.db.SyncMarkerEntity
import com.alnemex.android.db.avatarTombstoneMutation
import com.alnemex.android.db.compactAvatarAssetMutation
import com.alnemex.android.db.isNewerProfileAvatarThan
import com.alnemex.android.db.isVerifiedCompactBlob
import com.alnemex.android.db.profileAvatarPresentationRevisionCounter
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch


/**
 * Value stored in presentationScope for rows built from local settings; materializeAvatarMutation
 * compares presentationScope against the literal "local" to pick the asset role.
 */
const val localProfilePresentationScope = "local"
/**
 * Value stored in presentationScope for rows built from remote avatars; any scope other than
 * "local" gets the remote asset role.
 */
const val remoteProfilePresentationScope = "remote"

/**
 * Local rows always store a null fileReferenceJson, and a null presentedOwnerAddress falls back to
 * ownerAddress so the column is always filled.
 */
fun AlneMexLocalProfileSettings.toSqlEntity(walletScope: String, ownerAddress: String): ProfilePresentationEntity =
    profilePresentationEntity(
        walletScope = walletScope,
        ownerAddress = ownerAddress,
        presentationScope = localProfilePresentationScope,
        displayName = displayName,
        emoji = avatarEmoji,
        fileReferenceJson = null,
        localImagePath = avatarImagePath,
        updatedAtMillis = updatedAtMillis,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress ?: ownerAddress,
        avatarState = avatarStateV2,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

/**
 * Remote rows always store a null displayName. Unlike local rows, presentedOwnerAddress is stored
 * as-is.
 */
fun AlneMexRemoteProfileAvatar.toSqlEntity(walletScope: String): ProfilePresentationEntity =
    profilePresentationEntity(
        walletScope = walletScope,
        ownerAddress = ownerAddress,
        presentationScope = remoteProfilePresentationScope,
        displayName = null,
        emoji = emoji,
        fileReferenceJson = fileReferenceJson,
        localImagePath = localImagePath,
        updatedAtMillis = updatedAtMillis,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress,
        avatarState = avatarStateV2,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

/**
 * Single place that flattens an optional AvatarStateV2 into the avatar columns; the kind is stored
 * as its wireValue, and when avatarState is null every avatar column is written as null.
 */
private fun profilePresentationEntity(
    walletScope: String,
    ownerAddress: String,
    presentationScope: String,
    displayName: String?,
    emoji: String?,
    fileReferenceJson: String?,
    localImagePath: String?,
    updatedAtMillis: Long,
    avatarAssetId: String?,
    presentedOwnerAddress: String,
    avatarState: AvatarStateV2?,
    knsLocalImagePath: String?,
    knsAvatarAssetId: String?,
    knsAvatarUrl: String?,
    knsObservedSha256Hex: String?,
    knsUpdatedAtMillis: Long,
): ProfilePresentationEntity =
    ProfilePresentationEntity(
        walletScope = walletScope,
        ownerAddress = ownerAddress,
        presentationScope = presentationScope,
        displayName = displayName,
        emoji = emoji,
        fileReferenceJson = fileReferenceJson,
        localImagePath = localImagePath,
        updatedAtMillis = updatedAtMillis,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress,
        avatarRevisionCounter = avatarState?.revisionCounter,
        avatarRevisionId = avatarState?.revisionId,
        avatarKind = avatarState?.kind?.wireValue,
        avatarContentSha256Hex = avatarState?.contentSha256Hex,
        avatarMimeType = avatarState?.mimeType,
        avatarSizeBytes = avatarState?.sizeBytes,
        avatarWidth = avatarState?.width,
        avatarHeight = avatarState?.height,
        avatarEmoji = avatarState?.emoji,
        avatarKnsName = avatarState?.knsName,
        avatarKnsUrl = avatarState?.knsUrl,
        avatarKnsObservedSha256Hex = avatarState?.knsObservedSha256Hex,
        avatarUpdatedAtMillis = avatarState?.updatedAtMillis,
        avatarOwnerSignatureHex = avatarState?.ownerSignatureHex,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

/**
 * Rebuilds the avatar state from the flattened columns, taking ownerAddress from
 * presentedOwnerAddress rather than the key column.
 */
private fun ProfilePresentationEntity.avatarStateOrNull(): AvatarStateV2? {
    // A null from the kind lookup ends here, with no avatar state and no other column read.
    val kind = ProfileAvatarKindV2.fromWireValue(avatarKind) ?: return null
    // Rows with missing or invalid avatar state fields yield no avatar state.
    return runCatching {
        // A signature is demanded only when the row stored one, so unsigned rows can still
        // validate; both the requireNotNull failures and validation failures end in runCatching
        // and give null.
        AvatarStateV2(
            ownerAddress = presentedOwnerAddress,
            revisionCounter = requireNotNull(avatarRevisionCounter),
            revisionId = requireNotNull(avatarRevisionId),
            kind = kind,
            contentSha256Hex = avatarContentSha256Hex,
            mimeType = avatarMimeType,
            sizeBytes = avatarSizeBytes,
            width = avatarWidth,
            height = avatarHeight,
            emoji = avatarEmoji,
            knsName = avatarKnsName,
            knsUrl = avatarKnsUrl,
            knsObservedSha256Hex = avatarKnsObservedSha256Hex,
            updatedAtMillis = requireNotNull(avatarUpdatedAtMillis),
            ownerSignatureHex = avatarOwnerSignatureHex,
        ).validated(requireSignature = avatarOwnerSignatureHex != null)
    }.getOrNull()
}

/**
 * A null displayName becomes an empty string, and an avatar state that fails to rebuild is dropped
 * to null rather than failing the read.
 */
fun ProfilePresentationEntity.toLocalModel(): AlneMexLocalProfileSettings =
    AlneMexLocalProfileSettings(
        displayName = displayName.orEmpty(),
        avatarEmoji = emoji,
        avatarImagePath = localImagePath,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress,
        avatarStateV2 = avatarStateOrNull(),
        updatedAtMillis = updatedAtMillis,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

/**
 * The remote model takes ownerAddress from the key column and has no display name, matching the
 * null displayName that remote rows store.
 */
fun ProfilePresentationEntity.toRemoteModel(): AlneMexRemoteProfileAvatar =
    AlneMexRemoteProfileAvatar(
        ownerAddress = ownerAddress,
        emoji = emoji,
        updatedAtMillis = updatedAtMillis,
        avatarAssetId = avatarAssetId,
        presentedOwnerAddress = presentedOwnerAddress,
        avatarStateV2 = avatarStateOrNull(),
        fileReferenceJson = fileReferenceJson,
        localImagePath = localImagePath,
        knsLocalImagePath = knsLocalImagePath,
        knsAvatarAssetId = knsAvatarAssetId,
        knsAvatarUrl = knsAvatarUrl,
        knsObservedSha256Hex = knsObservedSha256Hex,
        knsUpdatedAtMillis = knsUpdatedAtMillis,
    )

/**
 * The cache key address is trimmed and lowercased with Locale.US, so "  AbC " is stored as "abc";
 * domains are not part of this entity.
 */
internal fun KnsProfileInfo.toEntity(): KnsProfileCacheEntity =
    KnsProfileCacheEntity(
        address = address.trim().lowercase(Locale.US),
        primaryDomain = primaryDomain,
        primaryInscriptionId = primaryInscriptionId,
        profileAvatarUrl = profileAvatarUrl,
        profileBio = profileBio,
        redirectUrl = redirectUrl,
        x = x,
        website = website,
        telegram = telegram,
        discord = discord,
        contactEmail = contactEmail,
        bannerUrl = bannerUrl,
        github = github,
        fetchedAtMillis = fetchedAtMillis,
    )

/**
 * Domain rows come from a separate table and are passed in, and their order is kept as given; the
 * address is returned as stored.
 */
internal fun KnsProfileCacheEntity.toModel(
    domains: List<KnsProfileDomainEntity>,
): KnsProfileInfo =
    KnsProfileInfo(
        address = address,
        primaryDomain = primaryDomain,
        primaryInscriptionId = primaryInscriptionId,
        domains = domains.map { domain ->
            KnsDomainInfo(
                fullName = domain.fullName,
                inscriptionId = domain.inscriptionId,
                status = domain.status,
            )
        },
        profileAvatarUrl = profileAvatarUrl,
        profileBio = profileBio,
        redirectUrl = redirectUrl,
        x = x,
        website = website,
        telegram = telegram,
        discord = discord,
        contactEmail = contactEmail,
        bannerUrl = bannerUrl,
        github = github,
        fetchedAtMillis = fetchedAtMillis,
    )

/**
 * databaseOverride replaces the provider lookup on every access, and passing enableInitialWarmup
 * as false keeps construction from starting a background warmup.
 */
class ProfilePresentationSqlStore(
    context: Context,
    private val databaseOverride: AlneMexDatabase? = null,
    private val enableInitialWarmup: Boolean = true,
) {
    private val appContext = context.applicationContext
    private val visualAssetStore = AlneMexVisualAssetStore(appContext)
    // Cache state is keyed by the absolute path of the database file, so every instance for one
    // database shares rows and the warm flag; this key is taken from that path even when
    // databaseOverride is set.
    private val state = states.computeIfAbsent(appContext.getDatabasePath("alnemex.db").absolutePath) { CacheState() }
    // Resolved on every access rather than stored, so each method captures it once into a local
    // before use.
    private val database: AlneMexDatabase
        get() = databaseOverride ?: AlneMexDatabaseProvider.get(appContext)

    init {
        // warmupStarted makes this launch happen at most once per shared state until a failure or
        // invalidation resets it.
        if (enableInitialWarmup) scheduleWarmup()
    }

    fun get(walletScope: String, ownerAddress: String, presentationScope: String): ProfilePresentationEntity? {
        val key = Key(walletScope, ownerAddress, presentationScope)
        // A cache hit returns without any database work.
        state.rows[key]?.let { return it }
        // Off the main thread this blocks until every row is loaded; on the main thread it only
        // schedules warmup, so the second lookup may still miss and return null.
        ensureWarmOnBackgroundThread()
        return state.rows[key]
    }

    // Reads the table directly, neither consulting nor updating the cache.
    internal fun getBounded(walletScope: String, ownerAddress: String, presentationScope: String): ProfilePresentationEntity? {
        checkNotMainThread("Bounded profile SQL read")
        return database.profilePresentationDao().get(walletScope, ownerAddress, presentationScope)
    }

    fun list(walletScope: String, presentationScope: String): List<ProfilePresentationEntity> {
        // On the main thread before warmup completes this can return an incomplete or empty list;
        // results are sorted by ownerAddress.
        ensureWarmOnBackgroundThread()
        return state.rows.values
            .filter { it.walletScope == walletScope && it.presentationScope == presentationScope }
            .sortedBy { it.ownerAddress }
    }

    // Writes the row and applies any pending avatar blob mutation in one transaction, verifies
    // both, and refreshes the cache only after the transaction has returned.
    fun upsertAndReadBack(entity: ProfilePresentationEntity): ProfilePresentationEntity {
        checkNotMainThread("Profile SQL write")
        val database = database
        // The mutation is prepared before taking the lock, so reading thumbnail files and decoding
        // bounds happen outside the transaction.
        val mutation = materializeAvatarMutation(database, entity)
        // warmLock serializes this write with warmup swaps, deletes and invalidation, so a
        // concurrent warmup cannot replace the cached row with an older snapshot.
        val committed = synchronized(state.warmLock) {
            database.runInTransaction {
                database.profilePresentationDao().upsertRaw(entity)
                mutation?.let {
                    val repairSyntheticLegacyTombstone =
                        allowsSyntheticLegacyMetadataRepair(entity, it)
                    // The mutation must either apply, or lose to a stored binding that is at least
                    // as new and verifies by readback; otherwise check throws inside the
                    // transaction.
                    check(
                        database.profilePresentationDao().applyVerifiedAvatarMutation(
                            it,
                            repairSyntheticLegacyTombstone,
                        ) ||
                            hasDominatingVerifiedAvatarBinding(
                                database,
                                it,
                                repairSyntheticLegacyTombstone,
                            ),
                    ) {
                        "Profile avatar SQL postimage mismatch."
                    }
                }
                // Requires the stored row to equal the entity exactly, so a write that alters any
                // column fails the whole upsert.
                check(database.profilePresentationDao().get(
                    entity.walletScope,
                    entity.ownerAddress,
                    entity.presentationScope,
                ) == entity) {
                    "Profile SQL readback mismatch."
                }
            }
            // Read again after the transaction so the cache holds exactly the stored row.
            val row = requireNotNull(database.profilePresentationDao().get(
                entity.walletScope,
                entity.ownerAddress,
                entity.presentationScope,
            ))
            state.rows[Key(entity.walletScope, entity.ownerAddress, entity.presentationScope)] = row
            row
        }
        return committed
    }

    // Returns the DAO's deleted count; the cache entry is removed even when that count is zero.
    fun delete(walletScope: String, ownerAddress: String, presentationScope: String): Int {
        checkNotMainThread("Profile SQL delete")
        val database = database
        return synchronized(state.warmLock) {
            val deleted = database.profilePresentationDao().delete(walletScope, ownerAddress, presentationScope)
            state.rows.remove(Key(walletScope, ownerAddress, presentationScope))
            deleted
        }
    }

    // True on any thread except the main looper's thread.
    fun mayRunLegacyMigrationOnCurrentThread(): Boolean =
        !isMainThread()

    // Applies any avatar mutation for a restored row without a surrounding transaction or
    // warmLock. It then demands a terminal outcome: either a verified binding, or a debt marker
    // whose cursor equals the row's revision token.
    internal fun materializeRestoredAvatarPostimage(entity: ProfilePresentationEntity) {
        val database = database
        val mutation = materializeAvatarMutation(database, entity)
        mutation?.let {
            database.profilePresentationDao().applyVerifiedAvatarMutation(
                it,
                allowSyntheticLegacyMetadataRepair = allowsSyntheticLegacyMetadataRepair(entity, it),
            )
        }
        // When avatarKind is blank, the kind is inferred from the legacy columns.
        val kind = effectiveRestoredAvatarKind(entity)
        val verifiedBlob = hasCurrentVerifiedAvatarBinding(database, entity)
        // Image-like kinds without a current verified binding get a debt marker, and exactDebt is
        // true only if reading the marker back yields the same token.
        val exactDebt = if (kind in setOf("image", "kns", "legacy_image") && !verifiedBlob) {
            val source = profileUpgradeDebtSource(entity)
            val token = profileUpgradeRevisionToken(entity)
            // Clamped to at least 1 ms, so a clock at or before the epoch still stores a positive
            // time.
            database.syncMarkerDao().upsertImmediate(
                SyncMarkerEntity(
                    source = source,
                    cursor = token,
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
                ),
            )
            database.syncMarkerDao().getImmediate(source)?.cursor == token
        } else {
            false
        }
        // none and emoji rows need a current binding; image-like rows accept a current binding,
        // any verified binding, or exact debt; any other kind passes.
        val terminalOutcome = when (kind) {
            "none", "emoji" -> verifiedBlob
            "image", "kns", "legacy_image" -> verifiedBlob || hasAnyVerifiedAvatarBinding(database, entity) || exactDebt
            else -> true
        }
        check(terminalOutcome) {
            "Restored profile avatar SQL postimage is incomplete for " +
                 "${entity.ownerAddress}:${entity.presentationScope}."
        }
        // A stricter second check for image-like kinds: an older verified binding alone, which the
        // check above accepts, is not enough here.
        check(kind !in setOf("image", "kns", "legacy_image") || verifiedBlob || exactDebt) {
            "Restored profile avatar has neither SQL BLOB nor exact terminal debt for " +
                 "${entity.ownerAddress}:${entity.presentationScope}."
        }
    }

    // Replaces the whole cache with the table contents, marks it warm, and publishes each owner
    // whose row was added, removed or changed. For example, cache {A1, B1} and table {A2, C1}
    // publish owners A, B and C.
    internal fun publishCommittedRestorePostimage() {
        val owners = synchronized(state.warmLock) {
            val publicRows = database.profilePresentationDao().listAll()
                .associateBy { Key(it.walletScope, it.ownerAddress, it.presentationScope) }
            val changed = (state.rows.keys + publicRows.keys)
                .asSequence()
                .filter { state.rows[it] != publicRows[it] }
                .map(Key::ownerAddress)
                .toSet()
            state.rows.clear()
            state.rows.putAll(publicRows)
            state.warm = true
            // Setting warmupStarted keeps a later scheduleWarmup from launching another load right
            // after these rows are published.
            state.warmupStarted.set(true)
            changed
        }
        // Publishing happens after warmLock is released.
        owners.forEach(AlneMexProfileAvatarUpdates::publish)
    }

    // Runs a full upgrade over every row and throws if any row ends with neither a current
    // verified binding nor a debt marker matching its token; only a passing run republishes the
    // cache.
    internal fun materializeAndPublishUpgradePostimage(): ProfilePresentationUpgradeReport {
        checkNotMainThread("Profile presentation upgrade")
        val database = database
        val rows = database.profilePresentationDao().listAll()
        val report = materializeUpgradeRows(database, rows)
        val incomplete = rows.count { row ->
            !hasCurrentVerifiedAvatarBinding(database, row) &&
                database.syncMarkerDao().getImmediate(profileUpgradeDebtSource(row))
                    ?.cursor != profileUpgradeRevisionToken(row)
        }
        check(incomplete == 0) { "Profile presentation upgrade stopped with $incomplete rows incomplete." }
        publishCommittedRestorePostimage()
        return report
    }

    // Processes one cursor-bounded batch per call; callers repeat until hasPendingRows is false.
    internal fun materializeAndPublishUpgradePostimageSlice(
        batchSize: Int = 4,
        walletScope: String? = null,
    ): ProfilePresentationUpgradeReport {
        checkNotMainThread("Profile presentation upgrade slice")
        val database = database
        val markers = database.syncMarkerDao()
        // A blank or whitespace wallet scope counts as none and uses the global cursor; otherwise
        // each normalized wallet gets its own marker.
        val normalizedWalletScope = walletScope
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf(String::isNotEmpty)
        val marker = normalizedWalletScope
            ?.let(::walletProfileUpgradeCursorMarker)
            ?: profileUpgradeCursorMarker
        val cursor =
            ProfilePresentationUpgradeCursor.parse(markers.getImmediate(marker)?.cursor)
        // Once the cursor is complete, further calls report zero rows with nothing pending.
        if (cursor.complete) {
            return ProfilePresentationUpgradeReport(0, 0, 0, false)
        }
        // Batch size is clamped to 1..8, so 0 becomes 1 and 20 becomes 8.
        val boundedBatch = batchSize.coerceIn(1, 8)
        val rows =
            if (normalizedWalletScope == null) {
                database.profilePresentationDao().listUpgradeBatch(
                    afterWalletScope = cursor.afterWalletScope,
                    afterOwnerAddress = cursor.afterOwnerAddress,
                    afterPresentationScope = cursor.afterPresentationScope,
                    limit = boundedBatch,
                )
            } else {
                database.profilePresentationDao().listWalletUpgradeBatch(
                    walletScope = normalizedWalletScope,
                    afterOwnerAddress = cursor.afterOwnerAddress,
                    afterPresentationScope = cursor.afterPresentationScope,
                    limit = boundedBatch,
                )
            }
        val report = materializeUpgradeRows(database, rows)
        // A short batch marks completion: with a limit of 4 and 3 rows returned, complete is true.
        // A full batch keeps the cursor open even if no rows remain, so the next call reads an
        // empty batch and then completes. With no rows, the previous cursor values are kept.
        val nextCursor = ProfilePresentationUpgradeCursor(
            complete = rows.size < boundedBatch,
            afterWalletScope =
                rows.lastOrNull()?.walletScope ?: normalizedWalletScope ?: cursor.afterWalletScope,
            afterOwnerAddress = rows.lastOrNull()?.ownerAddress ?: cursor.afterOwnerAddress,
            afterPresentationScope =
                rows.lastOrNull()?.presentationScope ?: cursor.afterPresentationScope,
        )
        // The cursor is stored only after the batch is materialized, so a failure before this line
        // repeats the same batch on the next call.
        markers.upsertImmediate(
            SyncMarkerEntity(
                source = marker,
                cursor = nextCursor.encoded,
                updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
            ),
        )
        // Only this batch's rows are refreshed in the cache; the other cached rows are left as
        // they are.
        publishCommittedRows(rows)
        return report.copy(hasPendingRows = !nextCursor.complete)
    }

    // Refreshes cache entries from the committed table and publishes owners whose cached value
    // changed; rows deleted since the batch was listed are skipped without touching the cache.
    private fun publishCommittedRows(rows: List<ProfilePresentationEntity>) {
        if (rows.isEmpty()) return
        val owners = linkedSetOf<String>()
        synchronized(state.warmLock) {
            rows.forEach { row ->
                val committed =
                    database.profilePresentationDao().get(
                        walletScope = row.walletScope,
                        ownerAddress = row.ownerAddress,
                        presentationScope = row.presentationScope,
                    ) ?: return@forEach
                val key = Key(committed.walletScope, committed.ownerAddress, committed.presentationScope)
                // put returns the previous value, so an absent or differing previous entry marks
                // the owner as changed.
                if (state.rows.put(key, committed) != committed) owners += committed.ownerAddress
            }
        }
        owners.forEach(AlneMexProfileAvatarUpdates::publish)
    }

    // Per-wallet marker name: the prefix, a colon, then the normalized wallet scope.
    private fun walletProfileUpgradeCursorMarker(walletScope: String): String =
        "$profileUpgradeWalletCursorMarkerPrefix:$walletScope"

    // Rows that already have a current verified binding count only in the total; the others end as
    // repaired or as debt.
    private fun materializeUpgradeRows(
        database: AlneMexDatabase,
        rows: List<ProfilePresentationEntity>,
    ): ProfilePresentationUpgradeReport {
        var repaired = 0
        var existingDebt = 0
        rows.forEach { row ->
            if (hasCurrentVerifiedAvatarBinding(database, row)) return@forEach
            val source = profileUpgradeDebtSource(row)
            val token = profileUpgradeRevisionToken(row)
            // A matching debt marker means this revision already failed, so the row is not retried
            // until its revision token changes.
            if (database.syncMarkerDao().getImmediate(source)?.cursor == token) {
                existingDebt += 1
                return@forEach
            }
            // The mutation is applied in its own transaction, then the binding is checked again,
            // because applying does not guarantee a current binding.
            ensureAvatarBinding(database, row, materializeAvatarMutation(database, row))
            if (hasCurrentVerifiedAvatarBinding(database, row)) {
                repaired += 1
                return@forEach
            }
            // The failure is recorded as debt keyed by the row and valued by its revision token.
            database.syncMarkerDao().upsertImmediate(
                SyncMarkerEntity(
                    source = source,
                    cursor = token,
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
                ),
            )
            existingDebt += 1
        }
        return ProfilePresentationUpgradeReport(rows.size, repaired, existingDebt)
    }

    private fun scheduleWarmup() {
        // compareAndSet allows only one launch per state; a failed warmup resets the flag so a
        // later call can retry, and the error is otherwise dropped.
        if (!state.warmupStarted.compareAndSet(false, true)) return
        scope.launch {
            try {
                warmAllRows()
            } catch (cause: Throwable) {
                state.warmupStarted.set(false)
            }
        }
    }

    // Off the main thread the warmup runs inline, and after warmupStarted is reset its error
    // reaches the caller; on the main thread it is only scheduled.
    private fun ensureWarmOnBackgroundThread() {
        if (state.warm) return
        if (!isMainThread()) {
            try {
                warmAllRows()
            } catch (cause: Throwable) {
                state.warmupStarted.set(false)
                throw cause
            }
        } else {
            scheduleWarmup()
        }
    }

    // Runs in two phases. First, bindings are materialized outside the lock, each in its own
    // transaction. Then the cache is swapped under the lock. Concurrent callers may both run the
    // first phase, but the warm check under the lock lets only one swap.
    private fun warmAllRows() {
        if (state.warm) return
        val database = database
        val rows = database.profilePresentationDao().listAll()
        rows.forEach { row -> ensureAvatarBinding(database, row, materializeAvatarMutation(database, row)) }
        val changedOwners = synchronized(state.warmLock) {
            if (state.warm) return
            // Rows are read again under the lock so that commits made while bindings were being
            // written are included.
            val rowsByKey = database.profilePresentationDao().listAll()
                .associateBy { Key(it.walletScope, it.ownerAddress, it.presentationScope) }
            val changed = (state.rows.keys + rowsByKey.keys)
                .asSequence()
                .filter { state.rows[it] != rowsByKey[it] }
                .map(Key::ownerAddress)
                .toSet()
            state.rows.clear()
            state.rows.putAll(rowsByKey)
            state.warm = true
            changed
        }
        // Owners are published after the lock is released, one call per distinct owner address.
        changedOwners.forEach(AlneMexProfileAvatarUpdates::publish)
    }

    private fun ensureAvatarBinding(
        database: AlneMexDatabase,
        row: ProfilePresentationEntity,
        mutation: PresentationAssetMutation?,
    ) {
        // A null mutation means there is nothing to apply; the DAO's boolean result is ignored, so
        // callers check the binding again afterwards.
        mutation ?: return
        database.runInTransaction {
            database.profilePresentationDao().applyVerifiedAvatarMutation(
                mutation,
                allowSyntheticLegacyMetadataRepair = allowsSyntheticLegacyMetadataRepair(row, mutation),
            )
        }
    }

    // Returns null when the row already has a current verified binding. It returns the tombstone
    // mutation when the row yields one, and otherwise a compact thumbnail mutation. It returns
    // null when no matching asset, readable thumbnail or decodable bytes are found.
    private fun materializeAvatarMutation(
        database: AlneMexDatabase,
        row: ProfilePresentationEntity,
    ): PresentationAssetMutation? {
        if (hasCurrentVerifiedAvatarBinding(database, row)) return null
        // A tombstone mutation takes priority over any asset lookup.
        row.avatarTombstoneMutation()?.let { return it }
        val kind = row.avatarKind?.trim()?.lowercase(Locale.US)
        // Explicit image and kns kinds use their own asset columns, and any other non-blank kind
        // gives up.
        val (assetId, localPath) = when (kind) {
            "image" -> row.avatarAssetId to row.localImagePath
            "kns" -> row.knsAvatarAssetId to row.knsLocalImagePath
            // With no kind, a blank local path prefers a non-blank avatarAssetId and otherwise
            // uses the KNS columns; a non-blank local path uses the primary columns.
            null, "" -> when {
                row.localImagePath.isNullOrBlank() -> row.avatarAssetId.takeIf { !it.isNullOrBlank() }
                    ?.let { it to row.localImagePath }
                    ?: (row.knsAvatarAssetId to row.knsLocalImagePath)
                else -> row.avatarAssetId to row.localImagePath
            }
            else -> return null
        }
        // The presented owner is tried first, falling back to the trimmed key owner; if both are
        // empty there is nothing to resolve.
        val owner = row.presentedOwnerAddress.trim().ifEmpty { row.ownerAddress.trim() }
        if (owner.isEmpty()) return null
        val role = if (row.presentationScope == "local") {
            AlneMexVisualAssetRole.LocalProfileAvatar
        } else {
            AlneMexVisualAssetRole.RemoteProfileAvatar
        }
        // Resolves by asset id first, then by mapping the managed local path to an id and
        // resolving that.
        val asset = visualAssetStore.resolve(row.walletScope, owner, assetId, role)
            ?: visualAssetStore.assetIdForManagedPath(row.walletScope, owner, localPath, role)
                ?.let { visualAssetStore.resolve(row.walletScope, owner, it, role) }
            ?: return null
        // An asset that does not match the row's stored metadata for its kind is not used.
        if (!matchesPresentationSource(asset, row, kind)) return null
        // Uses an existing thumbnail, or else tries to create one; a creation failure yields null.
        val thumbnail: File = visualAssetStore.resolveAvatarThumbnail(asset)
            ?: runCatching { visualAssetStore.ensureAvatarThumbnail(asset) }.getOrNull()
            ?: return null
        // Size is bounded to 1..1,048,576 bytes both before reading and after, since the file may
        // change between the two.
        if (!thumbnail.canRead() ||
            thumbnail.length() !in 1L..maximumSqlAvatarBlobBytes) {
            return null
        }
        val bytes = runCatching { thumbnail.readBytes() }.getOrNull()
            ?.takeIf { it.isNotEmpty() && it.size.toLong() <= maximumSqlAvatarBlobBytes }
            ?: return null
        // Only the bounds are decoded; data that cannot be decoded leaves a non-positive width or
        // height and is rejected.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        return row.compactAvatarAssetMutation(
            bytes = bytes,
            mimeType = "image/png",
            width = bounds.outWidth,
            height = bounds.outHeight,
        )
    }

    private fun hasCurrentVerifiedAvatarBinding(
        database: AlneMexDatabase,
        row: ProfilePresentationEntity,
    ): Boolean {
        // The owner id joins the three key parts, trimmed and lowercased: wallet " W ", owner "Ab"
        // and scope "local" give "w:ab:local".
        val ownerId = listOf(row.walletScope, row.ownerAddress, row.presentationScope)
            .joinToString(":") { it.trim().lowercase(Locale.US) }
        val binding = database.profilePresentationDao().profileAssetBindingForWrite(
            ownerKind = "profile",
            ownerId = ownerId,
            role = "avatar",
        ) ?: return false
        // A stored binding with a higher counter than the row is accepted if it verifies, whatever
        // its revision id.
        val counter = profileAvatarPresentationRevisionCounter(row)
        if (binding.revisionCounter > counter) {
            return hasVerifiedAvatarBindingReadback(database, binding)
        }
        // Rows without a revision id use a synthetic legacy id: updatedAtMillis 1000 and asset "x"
        // give "legacy:1000:x", and no asset gives "legacy:1000:".
        val expectedRevisionId = row.avatarRevisionId?.trim()?.takeIf { it.isNotEmpty() }
            ?: "legacy:${row.updatedAtMillis}:${row.avatarAssetId.orEmpty()}"
        val compatibleLegacyRevisionId = "legacy:${row.updatedAtMillis}:"
        // Accepts a ready legacy_image binding at the same counter whose id is this row's legacy
        // prefix plus a non-empty asset part. This applies only when the row has no revision id
        // and no asset id but does have a file reference.
        val canRepairSyntheticLegacyTombstone =
            row.avatarRevisionId.isNullOrBlank() &&
                row.avatarAssetId.isNullOrBlank() &&
                !row.fileReferenceJson.isNullOrBlank() &&
                binding.revisionCounter == counter &&
                binding.revisionId.startsWith(compatibleLegacyRevisionId) &&
                binding.revisionId.length > compatibleLegacyRevisionId.length &&
                binding.revisionKind == "legacy_image" &&
                binding.state == "ready" &&
                hasVerifiedAvatarBindingReadback(database, binding)
        if (canRepairSyntheticLegacyTombstone) return true
        if (binding.revisionCounter != counter || binding.revisionId != expectedRevisionId) {
            return false
        }
        // Only a null avatarKind triggers inference, and legacy image columns are checked before
        // the KNS and emoji columns.
        val kind = row.avatarKind?.trim()?.lowercase(Locale.US) ?: when {
            !row.fileReferenceJson.isNullOrBlank() -> "legacy_image"
            !row.localImagePath.isNullOrBlank() -> "legacy_image"
            !row.avatarAssetId.isNullOrBlank() -> "legacy_image"
            !row.knsLocalImagePath.isNullOrBlank() || !row.knsAvatarAssetId.isNullOrBlank() -> "kns"
            !row.emoji.isNullOrBlank() || !row.avatarEmoji.isNullOrBlank() -> "emoji"
            else -> "none"
        }
        // none and emoji need a tombstone with no asset; image kinds need a ready binding whose
        // asset verifies; any other kind fails.
        return when (kind) {
            "none", "emoji" -> binding.state == "tombstone" && binding.assetId == null
            "image", "kns", "legacy_image" ->
                binding.state == "ready" && hasVerifiedAvatarBindingReadback(database, binding)
            else -> false
        }
    }

    // Ignores the revision entirely: any binding that verifies by readback counts.
    private fun hasAnyVerifiedAvatarBinding(
        database: AlneMexDatabase,
        row: ProfilePresentationEntity,
    ): Boolean {
        val ownerId = listOf(row.walletScope, row.ownerAddress, row.presentationScope)
            .joinToString(":") { it.trim().lowercase(Locale.US) }
        val binding = database.profilePresentationDao().profileAssetBindingForWrite(
            ownerKind = "profile",
            ownerId = ownerId,
            role = "avatar",
        ) ?: return false
        return hasVerifiedAvatarBindingReadback(database, binding)
    }

    // True when the stored binding is not older than the mutation's binding and also verifies, so
    // the mutation's failure to apply is acceptable.
    private fun hasDominatingVerifiedAvatarBinding(
        database: AlneMexDatabase,
        mutation: PresentationAssetMutation,
        allowSyntheticLegacyMetadataRepair: Boolean,
    ): Boolean {
        val binding = database.profilePresentationDao().profileAssetBindingForWrite(
            mutation.binding.ownerKind,
            mutation.binding.ownerId,
            mutation.binding.role,
        ) ?: return false
        return !mutation.binding.isNewerProfileAvatarThan(
            binding,
            allowSyntheticLegacyMetadataRepair,
        ) && hasVerifiedAvatarBindingReadback(database, binding)
    }

    // Covers only a row with a legacy file reference and no revision, kind or emoji, paired with a
    // ready legacy_image mutation.
    private fun allowsSyntheticLegacyMetadataRepair(
        row: ProfilePresentationEntity,
        mutation: PresentationAssetMutation,
    ): Boolean =
        row.avatarRevisionId.isNullOrBlank() &&
            row.avatarRevisionCounter == null &&
            row.avatarKind.isNullOrBlank() &&
            !row.fileReferenceJson.isNullOrBlank() &&
            row.emoji.isNullOrBlank() &&
            row.avatarEmoji.isNullOrBlank() &&
            mutation.binding.state == "ready" &&
            mutation.binding.revisionKind == "legacy_image"

    // A tombstone verifies only with no asset; a ready binding needs its asset to be a verified
    // compact blob with the same content hash; any other state fails.
    private fun hasVerifiedAvatarBindingReadback(
        database: AlneMexDatabase,
        binding: PresentationAssetBindingEntity,
    ): Boolean =
        when (binding.state) {
            "tombstone" -> binding.assetId == null
            "ready" -> binding.assetId?.let(
                database.profilePresentationDao()::profilePresentationAssetForReadback,
            )?.let { asset ->
                asset.isVerifiedCompactBlob() &&
                    binding.contentSha256Hex == asset.contentSha256Hex
            } == true
            else -> false
        }

    // Trims and lowercases the kind, treats blank as absent, and infers from the legacy columns in
    // the same order as hasCurrentVerifiedAvatarBinding.
    private fun effectiveRestoredAvatarKind(
        row: ProfilePresentationEntity,
    ): String =
        row.avatarKind?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty) ?: when {
            !row.fileReferenceJson.isNullOrBlank() -> "legacy_image"
            !row.localImagePath.isNullOrBlank() -> "legacy_image"
            !row.avatarAssetId.isNullOrBlank() -> "legacy_image"
            !row.knsLocalImagePath.isNullOrBlank() ||
                !row.knsAvatarAssetId.isNullOrBlank() -> "kns"
            !row.emoji.isNullOrBlank() || !row.avatarEmoji.isNullOrBlank() -> "emoji"
            else -> "none"
        }

    // The debt marker key for wallet "W", owner "Ab" and scope "local" is
    // "presentation_upgrade_profile_avatar_failure_v2:w:ab:local".
    private fun profileUpgradeDebtSource(row: ProfilePresentationEntity): String =
        "presentation_upgrade_profile_avatar_failure_v2:" + listOf(
            row.walletScope,
            row.ownerAddress,
            row.presentationScope,
        ).joinToString(":") { it.trim().lowercase(Locale.US) }

    // The token joins the revision counter and the revision id, so 3 and "r1" give "3:r1"; a new
    // revision changes the token, so the old debt no longer matches.
    private fun profileUpgradeRevisionToken(row: ProfilePresentationEntity): String {
        val counter = profileAvatarPresentationRevisionCounter(row)
        val revisionId = row.avatarRevisionId?.trim()?.takeIf { it.isNotEmpty() }
            ?: "legacy:${row.updatedAtMillis}:${row.avatarAssetId.orEmpty()}"
        return "$counter:$revisionId"
    }

    // image needs every stored metadata field to match the asset; kns needs the asset id and an
    // observed hash, preferring the row-level KNS hash over the one in avatar state; no kind
    // accepts any asset.
    private fun matchesPresentationSource(
        asset: AlneMexVisualAsset,
        row: ProfilePresentationEntity,
        kind: String?,
    ): Boolean =
        when (kind) {
            "image" -> {
                row.avatarAssetId == asset.assetId &&
                    row.avatarContentSha256Hex?.equals(asset.sha256Hex, ignoreCase = true) == true &&
                    row.avatarMimeType?.equals(asset.mimeType, ignoreCase = true) == true &&
                    row.avatarSizeBytes == asset.sizeBytes &&
                    row.avatarWidth == asset.width &&
                    row.avatarHeight == asset.height
            }
            "kns" -> {
                row.knsAvatarAssetId == asset.assetId &&
                    (row.knsObservedSha256Hex ?: row.avatarKnsObservedSha256Hex)
                        ?.equals(asset.sha256Hex, ignoreCase = true) == true
            }
            null, "" -> true
            else -> false
        }

    private fun checkNotMainThread(operation: String) {
        // Throws IllegalStateException when called on the main looper's thread.
        check(!isMainThread()) { "$operation must run on Dispatchers.IO." }
    }

    private fun isMainThread(): Boolean =
        Looper.getMainLooper().thread === Thread.currentThread()

    // The cache key uses the raw, unnormalized triple, unlike the lowercased owner ids used for
    // bindings and debt markers.
    private data class Key(
        val walletScope: String,
        val ownerAddress: String,
        val presentationScope: String,
    )

    // One instance per database path; rows is concurrent so get can read without the lock, while
    // compound updates take warmLock.
    private class CacheState {
        val rows = ConcurrentHashMap<Key, ProfilePresentationEntity>()
        // Set when a warmup is launched or a restore is published; reset on failure or
        // invalidation so warmup can run again.
        val warmupStarted = AtomicBoolean(false)
        val warmLock = Any()
        // Read without holding warmLock.
        @Volatile var warm = false
    }

    companion object {
        /**
         * Shared by all instances; SupervisorJob keeps one failed warmup from cancelling the
         * others.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val states = ConcurrentHashMap<String, CacheState>()
        /**
         * Upper bound of 1 MiB on a thumbnail stored as an SQL blob.
         */
        private const val maximumSqlAvatarBlobBytes = 1_048_576L
        private const val profileUpgradeCursorMarker =
            "profile_presentation_postframe_cursor_v1"
        private const val profileUpgradeWalletCursorMarkerPrefix =
            "profile_presentation_postframe_wallet_cursor_v2"

        /**
         * Clears every shared cache and resets both flags so the next read warms again. Owners are
         * collected only when publishOwners is true, and they are published after all locks are
         * released.
         */
        fun invalidateAll(publishOwners: Boolean) {
            val owners = linkedSetOf<String>()
            states.values.forEach { state ->
                synchronized(state.warmLock) {
                    if (publishOwners) state.rows.keys.mapTo(owners, Key::ownerAddress)
                    state.rows.clear()
                    state.warm = false
                    state.warmupStarted.set(false)
                }
            }
            owners.forEach(AlneMexProfileAvatarUpdates::publish)
        }

        fun scheduleHydration(context: Context) {
            // Constructing the store already schedules warmup in init by default, so this explicit
            // call then finds warmupStarted set and returns.
            ProfilePresentationSqlStore(context).scheduleWarmup()
        }
    }
}
