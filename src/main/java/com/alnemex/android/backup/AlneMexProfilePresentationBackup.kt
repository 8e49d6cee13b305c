/*
 * Builds and consumes a JSON sidecar that carries a wallet's profile presentation inside a backup.
 * It holds signed avatar states for the owner and authorized contacts, unsigned legacy contact
 * avatar observations, per-contact and global chat wallpaper choices, and a list of image assets
 * deduplicated by SHA-256. On export, ensureSignedOwnerState runs before collect, because collect
 * throws when it finds no verified owner state. collect reads the profile, visual asset and chat
 * preference stores and returns a hash-sealed manifest, the asset files and a portable preference
 * projection. On import, validateRestore cross-checks the sidecar, the unzipped files and the
 * incoming preferences and returns a plan. materializeAndBindSafePreferences uses that plan to
 * import files and rewrite paths, and mergeNewerLocalPresentation keeps local entries with a newer
 * revision.
 */
package com.alnemex.android.backup

import android.content.Context
import android.graphics.BitmapFactory
import com.alnemex.android.chat.ChatWallpaperSettingsStore
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactAvatarWallpaperMode
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContactChatWallpaperImagePreferences
import com.alnemex.android.chat.ContactProfileAvatarWallpaperPreferences
import com.alnemex.android.profile.AvatarStateV2
import com.alnemex.android.profile.AlneMexKnsAvatarMaterializer
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.profile.AlneMexVisualAsset
import com.alnemex.android.profile.AlneMexVisualAssetRole
import com.alnemex.android.profile.AlneMexVisualAssetStore
import com.alnemex.android.profile.KnsProfileClient
import com.alnemex.android.profile.ProfileAvatarKindV2
import com.alnemex.android.profile.canonicalKnsAvatarHttpsUrl
import com.alnemex.android.profile.ensureSignedLocalProfileAvatarV2
import com.alnemex.android.profile.localProfileKnsAvatarV2Source
import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletRepository
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt

/**
 * Builds, validates and restores the profile presentation sidecar. The sidecar covers signed
 * avatar states, legacy contact avatar observations, per-contact wallpapers, the global wallpaper,
 * and the image assets deduplicated by SHA-256. require failures throw IllegalArgumentException;
 * expected-but-missing data throws AlneMexBackupException.
 */
internal object AlneMexProfilePresentationBackup {
    /**
     * Names shared with the surrounding backup code: the outer manifest field that embeds the
     * sidecar, the zip entry of the sidecar's own copy, and the directory where validateRestore
     * expects each asset as <hash>.jpg or <hash>.png.
     */
    const val manifestFieldName = "profilePresentationBackup"
    const val indexEntryName = "visual-assets/index-v1.json"
    const val assetsDirectoryName = "visual-assets/assets"

    /**
     * validateRestore compares type and schema version for exact equality, so any other value
     * rejects the whole sidecar.
     */
    private const val sidecarType = "profile_presentation_backup_v1"
    private const val sidecarSchemaVersion = 1
    /**
     * The avatar cap bounds the authorized contacts, the signed entries and the signed plus legacy
     * entries together. The wallpaper and asset caps are checked on both export and restore.
     */
    private const val maximumAvatarEntries = 10_000
    private const val maximumWallpaperEntries = 10_000
    private const val maximumUniqueAssets = 20_000
    /**
     * 16 MiB, that is 16,777,216 bytes. Export measures the canonical UTF-8 encoding against it,
     * and restore measures the index file length.
     */
    private const val maximumManifestBytes = 16 * 1024 * 1024
    /**
     * Values of subject_role. Restore requires exactly one owner entry, and every other entry must
     * use the contact role.
     */
    private const val ownerRole = "owner"
    private const val authorizedContactRole = "authorized_contact"
    /**
     * Asset kinds. validateImageFile applies the tighter avatar limits to the first kind and the
     * wallpaper limits to everything else.
     */
    private const val profileAvatarAssetKind = "profile_avatar_image"
    private const val customWallpaperAssetKind = "custom_direct_chat_wallpaper"
    /**
     * Mutation revision id used when a JSON object carries none of the three mutation fields. It
     * is also the default when a stored avatar wallpaper preference lacks mutationRevisionId.
     */
    private const val emptyMutationRevisionId = "00000000000000000000000000000000"
    /**
     * Exactly 64 lowercase hex characters, the format sha256 and the asset store produce. An
     * uppercase digest does not match.
     */
    private val hashPattern = Regex("^[a-f0-9]{64}$")

    /** Per-installation transport bookkeeping removed from contact chat preferences. */
    private val portableExecutableTransportFields = setOf(
        "lastModernProbeSentAtMillis", "lastModernProbeAckAtMillis",
        "lastModernProbeAckContactCreatedAtMillis", "lastModernProbeAckLocalWalletOwnerTag",
        "lastModernProbeAckWalletScopeTag", "lastModernProbeAckedTxId", "lastCapabilityAckSentAtMillis",
        "lastAlneMexInviteSentAtMillis"
    )
    /**
     * Wallpaper mode strings written to wallpaper_entries and global_wallpaper; the global object
     * only ever uses none or skin.
     */
    private const val noneMode = "none"
    private const val skinMode = "skin"
    /**
     * Source tags of legacy observations. The KNS tag additionally requires a canonical source_url
     * on the observation.
     */
    private const val materializedRemoteV1Source = "materialized_remote_v1"
    private const val materializedRemoteKnsV1Source = "materialized_remote_kns_v1"
    /**
     * KNS materialization fields. Export strips them from profile preferences,
     * removeKnsMaterialization clears them, and restore writes them back from the sidecar.
     */
    private val portableKnsCacheKeys = setOf(
        "knsLocalImagePath",
        "knsAvatarAssetId",
        "knsAvatarUrl",
        "knsObservedSha256Hex",
        "knsUpdatedAtMillis"
    )
    /**
     * Keys that must never appear in an exported profile preference: the KNS cache plus the two
     * local image path keys. requireNoPortableProfileCachePaths enforces this.
     */
    private val portableProfileCacheKeys = portableKnsCacheKeys + setOf(
        "avatarImagePath",
        "localImagePath"
    )
    /**
     * The three avatar modes correspond one to one to ContactAvatarWallpaperMode Automatic,
     * Enabled and Disabled.
     */
    private const val customMode = "custom"
    private const val avatarAutoMode = "avatar_auto"
    private const val avatarEnabledMode = "avatar_enabled"
    private const val avatarDisabledMode = "avatar_disabled"
    /**
     * validateRestore rejects any wallpaper entry whose mode is outside this set.
     */
    private val supportedWallpaperModes = setOf(
        skinMode,
        noneMode,
        customMode,
        avatarAutoMode,
        avatarEnabledMode,
        avatarDisabledMode
    )

    /**
     * Ensures this wallet's local profile avatar has a signed state before a
     * backup is collected. A missing wallet or an unsignable state is a hard stop.
     */
    suspend fun ensureSignedOwnerState(
        context: Context,
        walletAddress: String
    ) {
        val appContext = context.applicationContext
        val wallet = walletAddress.normalizedAddress()
        val walletRepository = WalletRepository(appContext)
        // Without a stored wallet nothing can be signed, so this throws AlneMexBackupException
        // rather than returning.
        val storedWallet = walletRepository.loadStoredWallet()
            ?: throw AlneMexBackupException("backup_profile_presentation_wallet_missing")
        // A stored wallet with a different normalized address fails with IllegalArgumentException
        // instead of signing for the wrong owner.
        require(storedWallet.address.normalizedAddress() == wallet)
        val profileStore = AlneMexProfileStore(appContext, wallet)
        val settings = profileStore.loadLocal(wallet)
        // The cached KNS profile feeds a candidate avatar source, which the signer can use when
        // the local avatar is a KNS one.
        val knsCache = KnsProfileClient(appContext).cached(wallet)
        val knsCandidate = localProfileKnsAvatarV2Source(wallet, knsCache)
        // Produces or confirms a signed local avatar state. The wallet is passed as both
        // addresses, and the timestamp is clamped to at least 1 so a clock reading of zero or
        // below still yields a positive time. A null result aborts the backup.
        val prepared = ensureSignedLocalProfileAvatarV2(
            profileStore,
            walletRepository,
            wallet,
            wallet,
            settings,
            System.currentTimeMillis().coerceAtLeast(1L),
            false,
            false,
            knsCandidate
        ) ?: throw AlneMexBackupException("backup_profile_presentation_owner_state_invalid")

        // KNS materialization is best-effort; only cancellation propagates.
        if (prepared.state.kind == ProfileAvatarKindV2.Kns) {
            // Any refresh failure is swallowed. If the signed state records an observed KNS hash
            // and no matching asset was materialized, collect later throws through
            // signedKnsAssetBindingForWriter.
            try {
                AlneMexKnsAvatarMaterializer(appContext)
                    .refresh(wallet)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Reads the owner's and authorized contacts' presentation and returns a manifest sealed by
     * manifest_sha256, the unique asset files sorted by hash, and the portable profile preference
     * projection. It throws when an expected asset is missing or a cap is exceeded.
     */
    fun collect(
        context: Context,
        walletAddress: String,
        exportedAtMillis: Long,
        authorizedContactAddresses: Set<String>
    ): AlneMexProfilePresentationBackupSnapshot {
        val appContext = context.applicationContext
        val wallet = walletAddress.normalizedAddress()
        require(wallet.isNotEmpty()) { "Profile presentation backup wallet is missing." }
        // Normalizes, then drops blanks and the wallet itself; the sorted set merges duplicates,
        // so "  Abc " and "abc" become one contact, and keeps the output order deterministic.
        val contacts = authorizedContactAddresses.map { it.normalizedAddress() }
            .filter { it.isNotEmpty() && it != wallet }.toSortedSet()
        // Checks the contact cap before any store is read.
        require(contacts.size <= maximumAvatarEntries)

        val profileStore = AlneMexProfileStore(appContext, wallet)
        val assetStore = AlneMexVisualAssetStore(appContext)
        val uniqueAssets = linkedMapOf<String, AlneMexProfilePresentationBackupAsset>()

        // Registers an asset in uniqueAssets and returns its hash, which becomes the asset_id in
        // the manifest. It requires the asset to belong to this wallet's scope and to be a
        // regular, non-symlinked file inside its owner's assets directory.
        fun addAsset(asset: AlneMexVisualAsset, kind: String): String {
            require(asset.walletScope == wallet)
            val backupAsset = AlneMexProfilePresentationBackupAsset(
                sha256Hex = asset.sha256Hex,
                kind = kind,
                mimeType = asset.mimeType,
                sizeBytes = asset.sizeBytes,
                sourceFile = asset.file,
                sourceParent = assetStore.assetsDirectory(asset.walletScope, asset.presentedOwner)
            )
            // The path check runs before deduplication, so a bad file throws even when its hash is
            // already registered.
            require(
                AlneMexVisualAssetStore.isRegularFileNoFollow(
                    backupAsset.sourceFile,
                    backupAsset.sourceParent
                )
            ) { "Profile presentation asset source path is invalid." }
            // A repeated hash must agree on MIME type and size, and both source files must still
            // pass the path check. Otherwise the entries are treated as conflicting descriptors.
            val existing = uniqueAssets[asset.sha256Hex]
            if (existing != null) {
                // Failing any of these comparisons throws IllegalArgumentException with the
                // collision message, which aborts the whole collection.
                require(
                    existing.mimeType == backupAsset.mimeType &&
                        existing.sizeBytes == backupAsset.sizeBytes &&
                        AlneMexVisualAssetStore.isRegularFileNoFollow(
                            existing.sourceFile,
                            existing.sourceParent
                        ) &&
                        AlneMexVisualAssetStore.isRegularFileNoFollow(
                            backupAsset.sourceFile,
                            backupAsset.sourceParent
                        )
                ) {
                    "Profile presentation asset descriptor collision."
                }
                // When the same bytes serve as both avatar and wallpaper, the
                // avatar kind wins.
                if (existing.kind != profileAvatarAssetKind && backupAsset.kind == profileAvatarAssetKind) {
                    uniqueAssets[asset.sha256Hex] = backupAsset
                }
            } else {
                uniqueAssets[asset.sha256Hex] = backupAsset
            }
            // Counted after insertion, so the 20,001st distinct hash fails; repeated hashes never
            // add to the count.
            require(uniqueAssets.size <= maximumUniqueAssets)
            return asset.sha256Hex
        }

        // The owner state must verify as inbound for the wallet itself. An unverifiable or missing
        // state stops the backup, because restore requires exactly one owner entry.
        val ownerState = profileStore.loadLocal(wallet).avatarStateV2
            ?.verifiedForInbound(wallet)
            ?: throw AlneMexBackupException("backup_profile_presentation_owner_state_missing")
        require(ownerState.ownerAddress == wallet)
        // Image needs the local asset to match the signed hash, MIME type, size and dimensions.
        // For KNS the asset is optional unless the state records an observed hash. Emoji and None
        // carry no asset.
        val ownerAsset = when (ownerState.kind) {
            ProfileAvatarKindV2.Image -> {
                val asset = profileStore.localAvatarAsset(wallet)
                    ?: throw AlneMexBackupException("backup_profile_presentation_expected_asset_missing")
                require(asset.presentedOwner == wallet)
                asset.requireMatchesState(ownerState)
                addAsset(asset, profileAvatarAssetKind)
            }
            // A KNS asset that exists is registered before the binding check, so its file joins
            // the export whenever the check passes.
            ProfileAvatarKindV2.Kns -> {
                val knsAsset = profileStore.localKnsAvatarAssetForState(wallet, ownerState)
                    ?.let { addAsset(it, profileAvatarAssetKind) }
                signedKnsAssetBindingForWriter(ownerState.knsObservedSha256Hex, knsAsset)
            }
            ProfileAvatarKindV2.Emoji,
            ProfileAvatarKindV2.None -> null
        }
        // Builds the owner's entry: role, x-only public key hex from the address, the signed state
        // JSON, and asset_id only when there is one.
        val ownerEntry = avatarEntry(ownerRole, wallet, ownerState, ownerAsset)

        // Remote avatars are indexed by normalized owner; if two records normalize to the same
        // owner, associateBy keeps the last one.
        val remoteAvatars = profileStore.loadAllRemoteForCurrentScope()
            .associateBy { it.ownerAddress.normalizedAddress() }
        // Contacts with no remote record or with a state that fails verification are skipped
        // silently. A verified image state whose asset is gone throws instead.
        val contactAvatarEntries = contacts.mapNotNull { contact ->
            val rawAvatar = remoteAvatars[contact] ?: return@mapNotNull null
            // Verification is done against the contact's own address, so a state signed for anyone
            // else is dropped here.
            val state = rawAvatar.avatarStateV2?.verifiedForInbound(contact)
                ?: return@mapNotNull null
            require(state.ownerAddress == contact)
            val asset = when (state.kind) {
                ProfileAvatarKindV2.Image -> {
                    val imageAsset = profileStore.remoteAvatarAssetForState(contact, state)
                        ?: throw AlneMexBackupException("backup_profile_presentation_expected_asset_missing")
                    imageAsset.requireMatchesState(state)
                    addAsset(imageAsset, profileAvatarAssetKind)
                }
                ProfileAvatarKindV2.Kns -> {
                    val knsAsset = profileStore.remoteKnsAvatarAssetForState(contact, state)
                        ?.let { addAsset(it, profileAvatarAssetKind) }
                    signedKnsAssetBindingForWriter(state.knsObservedSha256Hex, knsAsset)
                }
                ProfileAvatarKindV2.Emoji,
                ProfileAvatarKindV2.None -> null
            }
            avatarEntry(authorizedContactRole, contact, state, asset)
        }.sortedBy { it.getJSONObject("state").getString("owner_address") }
        // The owner entry always comes first, followed by the contact entries.
        val currentEntries = mutableListOf(ownerEntry)
        currentEntries += contactAvatarEntries
        require(currentEntries.size <= maximumAvatarEntries)
        // Ensures no contact entry claims the wallet as its owner, the same rule validateRestore
        // enforces.
        require(
            contactAvatarEntries.all {
                it.getJSONObject("state").getString("owner_address") != wallet
            }
        )
        // Contacts that already have a signed entry; the legacy pass below excludes them.
        val currentAvatarOwners = contactAvatarEntries.map {
            it.getJSONObject("state").getString("owner_address")
        }.toSet()

        // Contacts without a signed avatar state prefer a retained v1 image
        // and fall back to a retained KNS image.
        val legacyRemoteEntries = contacts.mapNotNull { contact ->
            if (contact in currentAvatarOwners) return@mapNotNull null
            // A contact whose record carries any avatarStateV2 is skipped, even one that failed
            // verification above, so such a contact gets neither a signed nor a legacy entry.
            val rawAvatar = remoteAvatars[contact] ?: return@mapNotNull null
            // Only records without a signed state can produce a legacy observation.
            if (rawAvatar.avatarStateV2 != null) return@mapNotNull null
            // Accepts times from 1 up to but excluding 2^53 (9,007,199,254,740,992), the same
            // range validateRestore requires for observed_at_millis. Outside it, no v1 image is
            // considered.
            val portableAsset = if (rawAvatar.updatedAtMillis in 1L until (1L shl 53)) {
                profileStore.materializedLegacyRemoteAvatarAsset(contact)
            } else {
                null
            }
            // Because hasKns is false here, the result is the v1 source exactly when a
            // materialized v1 image exists; otherwise control falls to the KNS branch.
            if (
                preferredLegacyAvatarObservationSource(
                    hasRegularV1 = portableAsset != null,
                    hasKns = false
                ) == materializedRemoteV1Source
            ) {
                JSONObject()
                    .put("peer_address", contact)
                    .put("asset_id", addAsset(requireNotNull(portableAsset), profileAvatarAssetKind))
                    .put("observed_at_millis", rawAvatar.updatedAtMillis)
                    .put("source", materializedRemoteV1Source)
            } else {
                // The KNS branch needs a canonical HTTPS URL, a KNS timestamp in range and a
                // materialized KNS image; missing any one drops the contact.
                val portableKnsSourceUrl = canonicalPortableKnsSourceUrl(
                    rawAvatar.knsAvatarUrl
                ) ?: return@mapNotNull null
                // Same numeric range as the v1 timestamp, applied to the KNS update time.
                if (rawAvatar.knsUpdatedAtMillis !in 1L until (1L shl 53)) return@mapNotNull null
                val portableKnsAsset = profileStore.materializedLegacyRemoteKnsAvatarAsset(contact)
                // With hasRegularV1 false and hasKns true the preferred source is always KNS, so
                // in practice only a missing KNS asset drops the contact here.
                if (
                    portableKnsAsset == null ||
                    preferredLegacyAvatarObservationSource(
                        hasRegularV1 = false,
                        hasKns = true
                    ) != materializedRemoteKnsV1Source
                ) return@mapNotNull null
                // source_url is written only for KNS observations, matching the exact key set
                // validateRestore demands.
                JSONObject()
                    .put("peer_address", contact)
                    .put("asset_id", addAsset(portableKnsAsset, profileAvatarAssetKind))
                    .put("observed_at_millis", rawAvatar.knsUpdatedAtMillis)
                    .put("source", materializedRemoteKnsV1Source)
                    .put("source_url", portableKnsSourceUrl)
            }
        }.sortedBy { it.getString("peer_address") }
        // Signed and legacy avatar entries share a single cap.
        require(currentEntries.size + legacyRemoteEntries.size <= maximumAvatarEntries)
        require(legacyRemoteEntries.all {
            it.getString("peer_address") !in currentAvatarOwners
        })

        // Every authorized contact gets a wallpaper entry. A custom image takes precedence over a
        // skin override, and a skin override takes precedence over the avatar wallpaper settings.
        val wallpaperStore = ContactChatPreferencesStore(appContext)
        val wallpaperEntries = contacts.map { contact ->
            val preferences = wallpaperStore.load(contact)
            val customWallpaper = preferences.customWallpaperImage
            val avatarWallpaper = preferences.avatarWallpaper.sanitized()
            // Every branch, including custom and skin, is followed by putWallpaperMutation, which
            // stamps the avatar wallpaper's mutation revision that restore compares with the
            // stored preference.
            when {
                customWallpaper != null -> {
                    // A custom wallpaper whose asset cannot be resolved for this wallet and
                    // contact stops the backup.
                    val asset = assetStore.resolve(
                        wallet,
                        contact,
                        customWallpaper.assetId,
                        AlneMexVisualAssetRole.ContactWallpaper
                    ) ?: throw AlneMexBackupException("backup_profile_presentation_expected_asset_missing")
                    val hash = addAsset(asset, customWallpaperAssetKind)
                    // Converts floats to clamped integer percentages. For example, zoom 1.25 gives
                    // 125, offsetX -0.333 gives -33, and blackOverlayAlpha 0.42 gives brightness
                    // 58. The clamps match the ranges wallpaperGeometryIsValid accepts.
                    JSONObject()
                        .put("peer_address", contact)
                        .put("mode", customMode)
                        .put("asset_id", hash)
                        .put("size_percent", (customWallpaper.zoom * 100f).roundToInt().coerceIn(80, 300))
                        .put("position_x_percent", (customWallpaper.offsetX * 100f).roundToInt().coerceIn(-100, 100))
                        .put("position_y_percent", (customWallpaper.offsetY * 100f).roundToInt().coerceIn(-100, 100))
                        .put(
                            "brightness_percent",
                            ((1f - customWallpaper.blackOverlayAlpha) * 100f).roundToInt().coerceIn(0, 100)
                        )
                        .put("rotation_degrees", customWallpaper.rotationDegrees)
                }
                // A skin override of None exports mode none without skin_id; any other skin
                // exports mode skin plus its key.
                preferences.wallpaperSkinOverride != null -> {
                    val skinOverride = requireNotNull(preferences.wallpaperSkinOverride)
                    JSONObject()
                        .put("peer_address", contact)
                        .put(
                            "mode",
                            if (skinOverride == ChatWallpaperSkin.None) noneMode else skinMode
                        )
                        .apply {
                            // skin_id is omitted for mode none, because restore requires it to be
                            // absent in that case.
                            if (skinOverride != ChatWallpaperSkin.None) {
                                put("skin_id", skinOverride.key)
                            }
                        }
                }
                else -> JSONObject()
                    .put("peer_address", contact)
                    .put(
                        "mode",
                        when (avatarWallpaper.mode) {
                            // Each ContactAvatarWallpaperMode maps to one mode string;
                            // validateWallpaperEntryMatchesSafePreference applies the same mapping
                            // in reverse.
                            ContactAvatarWallpaperMode.Automatic -> avatarAutoMode
                            ContactAvatarWallpaperMode.Enabled -> avatarEnabledMode
                            ContactAvatarWallpaperMode.Disabled -> avatarDisabledMode
                        }
                    )
                    .apply {
                        // Disabled entries must not carry avatar_source_address, while auto and
                        // enabled entries must name the contact itself.
                        if (avatarWallpaper.mode != ContactAvatarWallpaperMode.Disabled) {
                            put("avatar_source_address", contact)
                        }
                    }
                    .put("size_percent", avatarWallpaper.sizePercent)
                    .put("position_x_percent", avatarWallpaper.positionXPercent)
                    .put("position_y_percent", avatarWallpaper.positionYPercent)
                    .put("brightness_percent", avatarWallpaper.brightnessPercent)
                    .put("rotation_degrees", 0)
            }.putWallpaperMutation(avatarWallpaper)
        }
        // Checked after building, although the contact cap already bounds this list at the same
        // 10,000.
        require(wallpaperEntries.size <= maximumWallpaperEntries)

        // The global wallpaper mirrors the stored skin and mutation. Restore requires these values
        // to equal alnemex_chat_wallpaper_settings in the incoming preferences.
        val globalPreferences = ChatWallpaperSettingsStore(appContext).loadGlobalPreferences()
        val globalWallpaper = JSONObject()
            .put("mode", if (globalPreferences.skin == ChatWallpaperSkin.None) noneMode else skinMode)
            .apply {
                if (globalPreferences.skin != ChatWallpaperSkin.None) {
                    put("skin_id", globalPreferences.skin.key)
                }
            }
            .put("mutation_revision_counter", globalPreferences.mutationRevision)
            .put("mutation_revision_id", globalPreferences.mutationRevisionId)
            .put("mutation_updated_at_millis", globalPreferences.updatedAtMillis)
        // Assets are sorted by hash so the manifest is deterministic regardless of registration
        // order.
        val sortedAssets = uniqueAssets.values.sortedBy { it.sha256Hex }
        // asset_id and content_sha256 both hold the content hash; restore requires them to be
        // equal and recomputes the file hash.
        val assetEntries = sortedAssets.map { asset ->
            JSONObject()
                .put("asset_id", asset.sha256Hex)
                .put("content_sha256", asset.sha256Hex)
                .put("kind", asset.kind)
                .put("mime_type", asset.mimeType)
                .put("plaintext_bytes", asset.sizeBytes)
                .put("expected_present", true)
        }

        // Coverage counts mirror the array lengths. The three flags are always true on export, and
        // restore rejects a sidecar where any is false.
        val withoutHash = JSONObject()
            .put("type", sidecarType)
            .put("schema_version", sidecarSchemaVersion)
            .put("wallet_address", wallet)
            .put("exported_at_millis", exportedAtMillis)
            .put("global_wallpaper", globalWallpaper)
            .put("avatar_entries", JSONArray(currentEntries))
            .put("legacy_contact_avatar_observations", JSONArray(legacyRemoteEntries))
            .put("wallpaper_entries", JSONArray(wallpaperEntries))
            .put("assets", JSONArray(assetEntries))
            .put(
                "coverage",
                JSONObject()
                    .put("expected_avatar_entries", currentEntries.size)
                    .put("expected_legacy_contact_avatar_observations", legacyRemoteEntries.size)
                    .put("expected_wallpaper_entries", wallpaperEntries.size)
                    .put("expected_unique_assets", sortedAssets.size)
                    .put("all_expected_entries_present", true)
                    .put("all_expected_assets_present", true)
                    .put("remote_readback_verified", true)
            )
        // The hash is taken over the canonical encoding of every field except manifest_sha256.
        // validateRestore removes that one field and recomputes the hash the same way.
        val manifestSha256 = sha256(canonical(withoutHash))
        // A copy made through toString, so withoutHash stays unchanged after the hash field is
        // added.
        val manifest = JSONObject(withoutHash.toString()).put("manifest_sha256", manifestSha256)
        // The size cap applies to the canonical UTF-8 bytes of the sealed manifest.
        require(canonical(manifest).toByteArray(Charsets.UTF_8).size <= maximumManifestBytes)
        // The manifest must contain no key with "path" in its name and no string starting with
        // "/", so device file locations cannot leak into it.
        requireNoAbsoluteLocalPaths(manifest)
        // The profile store supplies the portable projection for the wallet and its contacts;
        // sanitizeSafePreferencesForExport can take it to replace the profile namespace.
        val sanitizedPreferences = profileStore.portableLegacyPreferenceProjectionForBackup(
            wallet, contacts
        )
        return AlneMexProfilePresentationBackupSnapshot(
            manifest,
            sortedAssets,
            sanitizedPreferences
        )
    }

    /**
     * Removes local image paths, KNS materialization caches and transport-only
     * keys from the profile and contact chat preferences before export. A
     * non-empty [portableProfilePreferences] replaces the profile-store namespace.
     */
    fun sanitizeSafePreferencesForExport(
        safePreferences: JSONObject,
        portableProfilePreferences: Map<String, String> = emptyMap()
    ): JSONObject {
        // Starts from a stripped deep copy, so the caller's object is never modified.
        val sanitized = stripRestoredDirectAuxiliaryNetworkAuthority(safePreferences)
        // When given, the projection wholly replaces alnemex_profile_store_v1 before the same
        // per-key stripping runs over it.
        if (portableProfilePreferences.isNotEmpty()) {
            val projection = JSONObject()
            portableProfilePreferences.forEach { (key, value) ->
                projection.put(key, value)
            }
            sanitized.put("alnemex_profile_store_v1", projection)
        }
        // Each namespace maps keys to JSON-encoded strings. Values that are not strings or fail to
        // parse are left untouched.
        listOf("alnemex_profile_store_v1", "alnemex_profile").forEach { namespace ->
            val profilePreferences = sanitized.optJSONObject(namespace) ?: return@forEach
            // Keys are copied to a list first because the loop replaces values while iterating.
            profilePreferences.keys().asSequence().toList().forEach { key ->
                val legacyValue = profilePreferences.opt(key) as? String ?: return@forEach
                // A value that does not parse as an object is skipped, so no stripping is applied
                // to it.
                val legacyPreference = runCatching { JSONObject(legacyValue) }.getOrNull()
                    ?: return@forEach
                // Path keys and the KNS cache are dropped. The transport check below catches keys
                // such as fileReferenceJson and avatar retry or unavailability timers.
                legacyPreference.remove("avatarImagePath")
                legacyPreference.remove("localImagePath")
                portableProfileCacheKeys.forEach { legacyPreference.remove(it) }
                // Retry and unavailability bookkeeping stays on this device.
                legacyPreference.keys().asSequence()
                    .filter(::isPortableProfileTransportOnlyKey)
                    .toList()
                    .forEach { legacyPreference.remove(it) }
                // The cleaned preference is written back as a string, keeping the namespace's
                // string-valued shape.
                profilePreferences.put(key, legacyPreference.toString())
            }
        }
        // For chat preferences only the custom wallpaper's imagePath is removed; the other
        // wallpaper fields stay.
        sanitized.optJSONObject("alnemex_contact_chat_preferences")?.let { chatPreferences ->
            chatPreferences.keys().asSequence().toList().forEach { key ->
                val legacyValue = chatPreferences.opt(key) as? String ?: return@forEach
                val preference = runCatching { JSONObject(legacyValue) }.getOrNull() ?: return@forEach
                // Removing imagePath is what lets requireNoPortableProfileCachePaths pass for this
                // namespace.
                preference.optJSONObject("customWallpaperImage")?.remove("imagePath")
                chatPreferences.put(key, preference.toString())
            }
        }
        // A final check throws if any parsable profile preference still holds a cache key or an
        // absolute path, or if any wallpaper still has imagePath.
        requireNoPortableProfileCachePaths(sanitized)
        return sanitized
    }

    /**
     * Returns a copy of [safePreferences] with the per-installation transport
     * bookkeeping removed from every contact chat preference.
     */
    internal fun stripRestoredDirectAuxiliaryNetworkAuthority(
        safePreferences: JSONObject
    ): JSONObject {
        // The toString and parse round trip produces an independent deep copy.
        val sanitized = JSONObject(safePreferences.toString())
        val chatPreferences = sanitized.optJSONObject(
            "alnemex_contact_chat_preferences"
        ) ?: return sanitized
        // Only string values that parse as JSON objects are rewritten; all other values pass
        // through unchanged.
        chatPreferences.keys().asSequence().toList().forEach { key ->
            val legacyValue = chatPreferences.opt(key) as? String ?: return@forEach
            val preference = runCatching { JSONObject(legacyValue) }.getOrNull()
                ?: return@forEach
            // These fields are removed from each contact preference before the value is
            // re-serialized.
            portableExecutableTransportFields.forEach { preference.remove(it) }
            chatPreferences.put(key, preference.toString())
        }
        return sanitized
    }

    /**
     * True for file references and for avatar retry/unavailability timers,
     * matched on the key's lowercase letters and digits.
     */
    private fun isPortableProfileTransportOnlyKey(key: String): Boolean {
        // Matching uses only letters and digits in lowercase, so "file_reference_json" and
        // "fileReferenceJson" both normalize to "filereferencejson".
        val normalized = key.filter(Char::isLetterOrDigit).lowercase(Locale.US)
        // File reference payloads are always treated as local.
        if (normalized == "filereferencejson") return true
        if (normalized in setOf(
                "retryaftermillis",
                "temporarilyunavailableuntilmillis"
            )
        ) return true
        // A key that names avatar or v2 together with retry or unavailable matches. For example,
        // "lastAvatarRetryAtMillis" normalizes to "lastavatarretryatmillis" and returns true.
        return (normalized.contains("avatar") ||
            normalized.contains("profileavatar") ||
            normalized.contains("v2")) &&
            (normalized.contains("retry") || normalized.contains("unavailable"))
    }

    /**
     * Checks the sidecar's structure, hash, coverage, signatures, contact membership, asset
     * references and asset files, and checks the incoming preferences against the sidecar. It
     * returns a plan that maps each hash to its verified unzipped file, or throws on the first
     * violation.
     */
    fun validateRestore(
        sidecarFromOuterManifest: JSONObject,
        sidecarIndexFile: File,
        unzipDir: File,
        expectedWalletAddress: String,
        authorizedContactAddresses: Set<String>,
        safePreferences: JSONObject
    ): AlneMexProfilePresentationRestorePlan {
        // The index must be a regular file reached without following symlinks.
        require(AlneMexVisualAssetStore.isRegularFileNoFollow(sidecarIndexFile, sidecarIndexFile.parentFile)) {
            "Profile presentation sidecar index is missing."
        }
        // An empty file or one larger than 16 MiB is rejected before it is read.
        require(sidecarIndexFile.length() in 1L..maximumManifestBytes.toLong())
        val sidecarText = sidecarIndexFile.readText()
        val sidecar = JSONObject(sidecarText)
        // The zip copy and the copy embedded in the outer manifest must encode identically.
        require(canonical(sidecar) == canonical(sidecarFromOuterManifest)) {
            "Profile presentation sidecar copies disagree."
        }
        // The exact type and schema version come first, before any field-specific check.
        require(sidecar.getString("type") == sidecarType)
        require(sidecar.strictInt("schema_version") == sidecarSchemaVersion)
        val wallet = sidecar.getString("wallet_address").normalizedAddress()
        require(wallet == expectedWalletAddress.normalizedAddress())
        // strictLong rejects non-integral values, and the export time must be positive.
        require(sidecar.strictLong("exported_at_millis") > 0L)
        // The declared hash must be well formed and must equal the SHA-256 of the canonical
        // sidecar without manifest_sha256.
        val declaredHash = sidecar.getString("manifest_sha256")
        require(hashPattern.matches(declaredHash))
        // The hash is removed from a copy, so the sidecar kept in the plan still contains it.
        val withoutHash = JSONObject(sidecar.toString()).apply { remove("manifest_sha256") }
        require(sha256(canonical(withoutHash)) == declaredHash)
        // The same path-leak rule as export, applied to the received sidecar.
        requireNoAbsoluteLocalPaths(sidecar)

        // The global wallpaper mode is none or skin. A skin needs a non-blank string skin_id of at
        // most 128 UTF-8 bytes; none must omit it.
        val global = sidecar.getJSONObject("global_wallpaper")
        val globalMode = global.getString("mode")
        require(globalMode == skinMode || globalMode == noneMode)
        if (globalMode == skinMode) {
            // The type check comes first because getString would coerce a number into text.
            require(global.get("skin_id") is String)
            val globalSkinId = global.getString("skin_id")
            require(globalSkinId.isNotBlank())
            require(globalSkinId.toByteArray(Charsets.UTF_8).size <= 128)
        } else require(!global.has("skin_id"))
        // Called for its checks only; partial or out-of-range mutation fields throw.
        requireWallpaperMutationIsValid(global)

        val avatarEntries = sidecar.getJSONArray("avatar_entries")
        val legacyAvatarEntries = sidecar.getJSONArray("legacy_contact_avatar_observations")
        val wallpaperEntries = sidecar.getJSONArray("wallpaper_entries")
        val assets = sidecar.getJSONArray("assets")
        // At least one entry is required, since the owner entry must always be present.
        require(avatarEntries.length() in 1..maximumAvatarEntries)
        require(
            avatarEntries.length() + legacyAvatarEntries.length() <=
                maximumAvatarEntries
        )
        require(wallpaperEntries.length() <= maximumWallpaperEntries)
        require(assets.length() <= maximumUniqueAssets)
        // Each coverage count must equal the actual array length, which catches truncated or
        // padded arrays.
        val coverage = sidecar.getJSONObject("coverage")
        require(coverage.strictInt("expected_avatar_entries") == avatarEntries.length())
        require(
            coverage.strictInt("expected_legacy_contact_avatar_observations") ==
                legacyAvatarEntries.length()
        )
        require(coverage.strictInt("expected_wallpaper_entries") == wallpaperEntries.length())
        require(coverage.strictInt("expected_unique_assets") == assets.length())
        // All three flags must be true, exactly as collect writes them.
        require(coverage.getBoolean("all_expected_entries_present"))
        require(coverage.getBoolean("all_expected_assets_present"))
        require(coverage.getBoolean("remote_readback_verified"))

        // Descriptors indexed by hash. Every hash must be well formed and equal content_sha256,
        // the kind and MIME type must be known, and the byte count must be positive.
        val declaredAssets = mutableMapOf<String, JSONObject>()
        for (index in 0 until assets.length()) {
            val asset = assets.getJSONObject(index)
            val assetId = asset.getString("asset_id")
            require(hashPattern.matches(assetId))
            require(asset.getString("content_sha256") == assetId)
            require(asset.getString("kind") in setOf(profileAvatarAssetKind, customWallpaperAssetKind))
            require(asset.getString("mime_type") in setOf("image/jpeg", "image/png"))
            require(asset.strictLong("plaintext_bytes") > 0L)
            require(asset.getBoolean("expected_present"))
            // put returns the previous descriptor, so a hash listed twice fails here.
            require(declaredAssets.put(assetId, asset) == null)
        }

        // Authorized contacts are normalized the same way collect normalizes them.
        val contacts = authorizedContactAddresses.map { it.normalizedAddress() }.toSet()
        val ownerEntries = mutableListOf<AvatarStateV2>()
        val contactEntries = mutableMapOf<String, AvatarStateV2>()
        val referencedAssetIds = mutableSetOf<String>()
        for (index in 0 until avatarEntries.length()) {
            val entry = avatarEntries.getJSONObject(index)
            val subjectRole = entry.getString("subject_role")
            require(subjectRole == ownerRole || subjectRole == authorizedContactRole)
            // The state is parsed with the flag set to true, and a null result is reported as a
            // bad signature.
            val state = AvatarStateV2.fromJson(entry.getJSONObject("state"), true)
                ?: throw IllegalArgumentException("Invalid profile avatar backup signature.")
            // The entry's key must equal the one derived from the state's owner address; a
            // script-hash address yields null and fails.
            require(entry.getString("owner_public_key_xonly_hex") == publicKeyXOnlyHex(state.ownerAddress))
            // The owner entry must belong to the wallet. A contact entry must name an authorized
            // contact other than the wallet, and each contact may appear only once.
            if (subjectRole == ownerRole) {
                require(state.ownerAddress == wallet)
                ownerEntries += state
            } else {
                require(state.ownerAddress in contacts)
                require(state.ownerAddress != wallet)
                require(contactEntries.put(state.ownerAddress, state) == null)
            }
            // A missing, non-string or empty asset_id all count as no asset.
            val assetId = entry.optionalString("asset_id")
            val assetDescriptor = assetId?.let { declaredAssets[it] }
            // Image states must reference their own content hash with a descriptor whose MIME type
            // and size match. KNS bindings follow signedKnsAssetBindingIsValid. Emoji and None
            // must carry no asset.
            when (state.kind) {
                ProfileAvatarKindV2.Image -> {
                    require(assetId == state.contentSha256Hex)
                    require(assetDescriptor?.getString("mime_type") == state.mimeType)
                    require(assetDescriptor?.strictLong("plaintext_bytes") == state.sizeBytes)
                    referencedAssetIds += requireNotNull(assetId)
                }
                // KNS with an observed hash must use exactly that hash. Without one, any declared
                // avatar asset or none is allowed.
                ProfileAvatarKindV2.Kns -> {
                    require(
                        signedKnsAssetBindingIsValid(
                            state.knsObservedSha256Hex,
                            assetId
                        )
                    )
                    // A KNS asset_id that is not declared leaves assetDescriptor null, so the kind
                    // check fails.
                    if (assetId != null) {
                        require(assetDescriptor?.getString("kind") == profileAvatarAssetKind)
                        referencedAssetIds += assetId
                    }
                }
                // A stray asset_id on an emoji or empty avatar is rejected.
                ProfileAvatarKindV2.Emoji,
                ProfileAvatarKindV2.None -> require(assetId == null)
            }
        }
        // Exactly one owner entry, and the owner is not also listed as a contact.
        require(ownerEntries.size == 1)
        require(ownerEntries.single().ownerAddress !in contactEntries)
        val legacyContactObservations = mutableMapOf<String, JSONObject>()
        val legacyReferencedAssetIds = mutableSetOf<String>()
        // Legacy observations are checked strictly: the exact key set, a peer already in
        // normalized form, an authorized peer other than the wallet, a known source and an
        // in-range time.
        for (index in 0 until legacyAvatarEntries.length()) {
            val entry = legacyAvatarEntries.getJSONObject(index)
            val source = entry.optString("source")
            // source_url is required for KNS observations and forbidden for v1 ones.
            requireExactKeys(
                entry,
                buildSet {
                    add("peer_address")
                    add("asset_id")
                    add("observed_at_millis")
                    add("source")
                    if (source == materializedRemoteKnsV1Source) add("source_url")
                }
            )
            // The raw peer must already be normalized, so "Abc" fails even though it would
            // normalize to an authorized "abc".
            val rawPeer = entry.get("peer_address")
            require(rawPeer is String)
            val peer = rawPeer.normalizedAddress()
            require(rawPeer == peer && peer.isNotEmpty() && peer in contacts && peer != wallet)
            // A contact with a signed avatar entry cannot also carry a legacy observation.
            require(peer !in contactEntries)
            // The source must be an actual string, not a value getString would coerce.
            require(entry.get("source") is String)
            require(
                source == materializedRemoteV1Source ||
                    source == materializedRemoteKnsV1Source
            )
            // A KNS observation must also carry a URL that is already in canonical form.
            if (source == materializedRemoteKnsV1Source) {
                require(legacyKnsObservationIsPortable(entry))
            }
            // The same range collect applies: from 1 up to but excluding 2^53.
            require(entry.strictLong("observed_at_millis") in 1L until (1L shl 53))
            // The asset must be a declared, well-formed hash that refers to an avatar-kind JPEG or
            // PNG of at most 2,097,152 bytes.
            val assetId = entry.get("asset_id")
            require(assetId is String)
            require(hashPattern.matches(assetId))
            val asset = requireNotNull(declaredAssets[assetId]) {
                "Legacy contact avatar asset descriptor is missing."
            }
            require(asset.getString("kind") == profileAvatarAssetKind)
            require(asset.getString("mime_type") in setOf("image/jpeg", "image/png"))
            // 2 MiB is the same limit validateImageFile later enforces on the file itself.
            require(asset.strictLong("plaintext_bytes") in 1L..2_097_152L)
            // Each peer may carry at most one legacy observation.
            require(legacyContactObservations.put(peer, entry) == null)
            legacyReferencedAssetIds += assetId
        }

        // customWallpaperAssets collects each custom wallpaper's hash by contact for the final
        // reference check.
        val customWallpaperAssets = mutableMapOf<String, String>()
        for (index in 0 until wallpaperEntries.length()) {
            val entry = wallpaperEntries.getJSONObject(index)
            requireWallpaperMutationIsValid(entry)
            // Wallpaper peers are compared after normalization, unlike legacy peers, which must
            // already be normalized.
            val contact = entry.getString("peer_address").normalizedAddress()
            require(contact in contacts && contact != wallet)
            val mode = entry.getString("mode")
            require(mode in supportedWallpaperModes)
            // Auto and enabled modes must name the contact itself as their avatar source; the
            // other modes must not carry that field.
            if (mode == avatarAutoMode || mode == avatarEnabledMode) {
                require(entry.getString("avatar_source_address").normalizedAddress() == contact)
            } else {
                require(!entry.has("avatar_source_address"))
            }
            // The custom hash is only checked for form here. Its declaration is proven by the set
            // equality below.
            if (mode == customMode) {
                val assetId = entry.getString("asset_id")
                require(hashPattern.matches(assetId))
                customWallpaperAssets[contact] = assetId
            }
            // wallpaperGeometryIsValid returns false rather than throwing, so its result is
            // wrapped in require.
            require(wallpaperGeometryIsValid(entry))
        }

        // All avatar references, signed and legacy, feed the kind check below.
        val avatarAssetIds = referencedAssetIds + legacyReferencedAssetIds
        // The referenced hashes must equal the declared ones exactly: an unreferenced descriptor
        // or an undeclared reference both fail.
        require(avatarAssetIds + customWallpaperAssets.values == declaredAssets.keys)
        // A hash used by any avatar must be avatar kind, even if a wallpaper uses it as well,
        // matching collect's rule that the avatar kind wins.
        declaredAssets.forEach { (assetId, descriptor) ->
            val expectedKind = if (assetId in avatarAssetIds) profileAvatarAssetKind else customWallpaperAssetKind
            require(descriptor.getString("kind") == expectedKind)
        }
        // The incoming preferences must already reference what the sidecar describes, so restore
        // can rebind them without guessing.
        validateSidecarBindingsInSafePreferences(sidecar, safePreferences, wallet)

        // Each declared hash resolves to, for example, visual-assets/assets/<hash>.png for
        // image/png. The file must be regular and not a symlink, readable, of the declared length
        // and matching hash, and a decodable image within the limits for its kind.
        val plan = AlneMexProfilePresentationRestorePlan(
            sidecar = sidecar,
            sourceByHash = declaredAssets.mapValues { (hash, descriptor) ->
                val expectedRelativePath = "$assetsDirectoryName/$hash.${extensionForMime(descriptor.getString("mime_type"))}"
                val assetFile = File(unzipDir, expectedRelativePath)
                require(AlneMexVisualAssetStore.isRegularFileNoFollow(assetFile, assetFile.parentFile))
                require(assetFile.canRead())
                require(assetFile.length() == descriptor.strictLong("plaintext_bytes"))
                // The file's content hash is recomputed, so a file renamed over another asset's
                // name fails here.
                require(AlneMexVisualAssetStore.sha256Hex(assetFile) == hash)
                validateImageFile(assetFile, descriptor.getString("kind"))
                assetFile
            }
        )
        return plan
    }

    /**
     * Runs inside AlneMexVisualAssetStore.withBindingTransaction. It expects a plan from
     * validateRestore, imports every referenced asset, and returns a copy of safePreferences
     * rewritten to the imported files and the sidecar's global wallpaper.
     */
    fun materializeAndBindSafePreferences(
        context: Context,
        walletAddress: String,
        plan: AlneMexProfilePresentationRestorePlan,
        safePreferences: JSONObject
    ): JSONObject = AlneMexVisualAssetStore.withBindingTransaction {
        // Runs inside the asset store's binding transaction; everything below happens within that
        // single call.
        val appContext = context.applicationContext
        val wallet = walletAddress.normalizedAddress()
        val assetStore = AlneMexVisualAssetStore(appContext)
        // Maps role:owner:hash to the absolute path of the imported file. The preference rewrites
        // below look paths up here and throw on any miss.
        val bindings = mutableMapOf<String, String>()

        // Only image and KNS entries that carry an asset are imported. The owner entry goes under
        // the local avatar role and contacts under the remote one.
        val avatarEntries = plan.sidecar.getJSONArray("avatar_entries")
        for (index in 0 until avatarEntries.length()) {
            val entry = avatarEntries.getJSONObject(index)
            val state = requireNotNull(AvatarStateV2.fromJson(entry.getJSONObject("state"), true))
            // Emoji and None states never have an asset to import.
            if (state.kind != ProfileAvatarKindV2.Image && state.kind != ProfileAvatarKindV2.Kns) continue
            val hash = entry.optionalString("asset_id") ?: continue
            val role = if (entry.getString("subject_role") == ownerRole) {
                AlneMexVisualAssetRole.LocalProfileAvatar
            } else {
                AlneMexVisualAssetRole.RemoteProfileAvatar
            }
            val source = requireNotNull(plan.sourceByHash[hash])
            // Imports into this wallet's scope for the state's owner, naming the expected hash.
            val asset = assetStore.importFile(source, role, wallet, state.ownerAddress, hash, true)
            bindings[bindingKey(role, state.ownerAddress, hash)] = asset.file.absolutePath
        }

        // Legacy observations are always imported as remote avatars of their peer.
        val legacyContactAvatarEntries = plan.sidecar.getJSONArray("legacy_contact_avatar_observations")
        for (index in 0 until legacyContactAvatarEntries.length()) {
            val entry = legacyContactAvatarEntries.getJSONObject(index)
            val contact = entry.getString("peer_address").normalizedAddress()
            val hash = entry.getString("asset_id")
            val source = requireNotNull(plan.sourceByHash[hash])
            val asset = assetStore.importFile(
                source,
                AlneMexVisualAssetRole.RemoteProfileAvatar,
                wallet,
                contact,
                hash,
                true
            )
            bindings[bindingKey(AlneMexVisualAssetRole.RemoteProfileAvatar, contact, hash)] = asset.file.absolutePath
        }

        // Only custom wallpaper entries carry files.
        val wallpaperEntries = plan.sidecar.getJSONArray("wallpaper_entries")
        for (index in 0 until wallpaperEntries.length()) {
            val entry = wallpaperEntries.getJSONObject(index)
            if (entry.getString("mode") != customMode) continue
            val contact = entry.getString("peer_address").normalizedAddress()
            val hash = entry.getString("asset_id")
            val source = requireNotNull(plan.sourceByHash[hash])
            val asset = assetStore.importFile(source, AlneMexVisualAssetRole.ContactWallpaper, wallet, contact, hash, true)
            bindings[bindingKey(AlneMexVisualAssetRole.ContactWallpaper, contact, hash)] = asset.file.absolutePath
        }

        // Transport bookkeeping is removed from a copy; every later edit works on that copy.
        val sanitizedPreferences = stripRestoredDirectAuxiliaryNetworkAuthority(safePreferences)

        // Point every profile preference carrying a signed avatar state at the
        // file imported for its matching sidecar entry.
        listOf("alnemex_profile_store_v1", "alnemex_profile").forEach { storeName ->
            val profile = sanitizedPreferences.optJSONObject(storeName) ?: return@forEach
            // Keys are copied before iteration because values are replaced in place.
            profile.keys().asSequence().toList().forEach { key ->
                val legacyValue = profile.opt(key) as? String ?: return@forEach
                val legacyPreference = runCatching { JSONObject(legacyValue) }.getOrNull() ?: return@forEach
                // Preferences without a parsable signed state are left untouched by this pass.
                val legacyState = AvatarStateV2.fromJson(
                    legacyPreference.optJSONObject("avatarStateV2"),
                    true
                ) ?: return@forEach
                // The key text decides the role: a key containing "local:" binds as the owner's
                // avatar, and any other key binds as a remote avatar.
                val role = if (key.contains("local:")) {
                    AlneMexVisualAssetRole.LocalProfileAvatar
                } else {
                    AlneMexVisualAssetRole.RemoteProfileAvatar
                }
                // Throws unless exactly one sidecar entry with that role has a canonically
                // identical state, even for emoji and empty states.
                val selected = findAvatarEntry(avatarEntries, legacyState, role)
                when (legacyState.kind) {
                    // Image states point avatarAssetId and the role's path key at the imported
                    // file and drop any KNS cache.
                    ProfileAvatarKindV2.Image -> {
                        val hash = requireNotNull(legacyState.contentSha256Hex)
                        val localPath = bindings[bindingKey(role, legacyState.ownerAddress, hash)]
                            ?: throw IllegalArgumentException("Restored avatar binding is incomplete.")
                        // The owner uses avatarImagePath and contacts use localImagePath.
                        legacyPreference.put("avatarAssetId", AlneMexVisualAssetStore.assetIdForHash(hash))
                        legacyPreference.put(
                            if (role == AlneMexVisualAssetRole.LocalProfileAvatar) "avatarImagePath" else "localImagePath",
                            localPath
                        )
                        legacyPreference.removeKnsMaterialization()
                    }
                    // KNS states drop the image fields and re-create the KNS cache only when the
                    // selected sidecar entry exported an image.
                    ProfileAvatarKindV2.Kns -> {
                        legacyPreference.remove("avatarImagePath")
                        legacyPreference.remove("localImagePath")
                        legacyPreference.remove("avatarAssetId")
                        // The hash comes from the selected entry rather than from the preference,
                        // so the binding points at the file actually imported.
                        val observedHash = selected.optionalString("asset_id")
                        if (observedHash == null) {
                            // No KNS image was exported for this state.
                            legacyPreference.removeKnsMaterialization()
                        } else {
                            // The URL comes from the signed state, and the update time is clamped
                            // to at least 1.
                            val localPath = bindings[bindingKey(role, legacyState.ownerAddress, observedHash)]
                                ?: throw IllegalArgumentException("Restored KNS avatar binding is incomplete.")
                            legacyPreference
                                .put(
                                    "knsAvatarAssetId",
                                    AlneMexVisualAssetStore.assetIdForHash(observedHash)
                                )
                                .put("knsLocalImagePath", localPath)
                                .put("knsAvatarUrl", legacyState.knsUrl)
                                .put("knsObservedSha256Hex", observedHash)
                                .put(
                                    "knsUpdatedAtMillis",
                                    legacyState.updatedAtMillis.coerceAtLeast(1L)
                                )
                        }
                    }
                    // Emoji and empty states clear every image and KNS field.
                    ProfileAvatarKindV2.Emoji,
                    ProfileAvatarKindV2.None -> {
                        legacyPreference.remove("avatarImagePath")
                        legacyPreference.remove("localImagePath")
                        legacyPreference.remove("avatarAssetId")
                        legacyPreference.removeKnsMaterialization()
                    }
                }
                // The rewritten preference is stored back as a string under the same key.
                profile.put(key, legacyPreference.toString())
            }
        }

        // "alnemex_profile_store_v1" is required, because legacy observations can only be rebound
        // there.
        val restoredRemoteAvatars = sanitizedPreferences.optJSONObject("alnemex_profile_store_v1")
            ?: throw IllegalArgumentException("Profile preference snapshot is missing.")
        // Each legacy observation is rebound onto exactly one unsigned remote preference of its
        // peer in alnemex_profile_store_v1. Zero or several candidates throw.
        legacyContactAvatarEntries.let { observations ->
            for (index in 0 until observations.length()) {
                val observation = observations.getJSONObject(index)
                val contact = observation.getString("peer_address").normalizedAddress()
                val hash = observation.getString("asset_id")
                // Candidates are keys containing "remote:" whose ownerAddress normalizes to the
                // peer and that carry no avatarStateV2 object.
                val candidateKeys = restoredRemoteAvatars.keys().asSequence()
                    .filter { it.contains("remote:") }
                    .filter { key ->
                        val value = restoredRemoteAvatars.opt(key) as? String
                            ?: return@filter false
                        val preference = runCatching { JSONObject(value) }.getOrNull()
                            ?: return@filter false
                        preference.optString("ownerAddress").normalizedAddress() == contact &&
                            preference.optJSONObject("avatarStateV2") == null
                    }
                    .toList()
                // Validation already demanded a unique match, so this holds unless the preferences
                // differ from those that were validated.
                require(candidateKeys.size == 1)
                val newKey = candidateKeys.single()
                val legacyPreference = JSONObject(restoredRemoteAvatars.getString(newKey))
                val localPath = bindings[bindingKey(AlneMexVisualAssetRole.RemoteProfileAvatar, contact, hash)]
                    ?: throw IllegalArgumentException("Restored legacy contact avatar binding is incomplete.")
                // Both owner fields are set to the normalized peer.
                legacyPreference.put("ownerAddress", contact)
                    .put("presentedOwnerAddress", contact)
                // KNS observations restore the full KNS cache, including the source URL. v1
                // observations restore avatarAssetId, localImagePath and updatedAtMillis.
                if (observation.getString("source") == materializedRemoteKnsV1Source) {
                    legacyPreference
                        .put("knsAvatarAssetId", AlneMexVisualAssetStore.assetIdForHash(hash))
                        .put("knsLocalImagePath", localPath)
                        .put("knsObservedSha256Hex", hash)
                        .put(
                            "knsUpdatedAtMillis",
                            observation.strictLong("observed_at_millis")
                        )
                        .put("knsAvatarUrl", observation.getString("source_url"))
                } else {
                    legacyPreference
                        .put("avatarAssetId", AlneMexVisualAssetStore.assetIdForHash(hash))
                        .put("localImagePath", localPath)
                        .put("updatedAtMillis", observation.strictLong("observed_at_millis"))
                }
                // The file reference and any null avatarStateV2 are removed, so the rebound record
                // holds only what the observation supplies.
                legacyPreference.remove("fileReferenceJson")
                legacyPreference.remove("avatarStateV2")
                restoredRemoteAvatars.put(newKey, legacyPreference.toString())
            }
        }

        // Custom wallpapers are rebound under each contact's hashed preference key. If the
        // namespace is absent, this step is skipped.
        sanitizedPreferences.optJSONObject("alnemex_contact_chat_preferences")?.let { preferences ->
            for (index in 0 until wallpaperEntries.length()) {
                val entry = wallpaperEntries.getJSONObject(index)
                if (entry.getString("mode") != customMode) continue
                val contact = entry.getString("peer_address").normalizedAddress()
                val hash = entry.getString("asset_id")
                // The key is "contact_" followed by the SHA-256 hex of the normalized address.
                val preferenceKey = contactPreferenceKey(contact)
                val rawPreference = preferences.opt(preferenceKey) as? String
                    ?: throw IllegalArgumentException("Restored wallpaper preference is missing.")
                val preference = JSONObject(rawPreference)
                // getJSONObject throws when a custom entry's preference has no
                // customWallpaperImage.
                val image = preference.getJSONObject("customWallpaperImage")
                val localPath = bindings[bindingKey(AlneMexVisualAssetRole.ContactWallpaper, contact, hash)]
                    ?: throw IllegalArgumentException("Restored wallpaper binding is incomplete.")
                // Sets the store's asset id for the hash and the new local path.
                image.put("assetId", AlneMexVisualAssetStore.assetIdForHash(hash))
                image.put("imagePath", localPath)
                preferences.put(preferenceKey, preference.toString())
            }
        }

        // The global skin comes from the sidecar; a mode other than none or skin, or an unknown
        // skin key, throws.
        val globalObject = plan.sidecar.getJSONObject("global_wallpaper")
        val globalMode = globalObject.getString("mode")
        val globalSkin = if (globalMode == noneMode) {
            ChatWallpaperSkin.None
        } else {
            if (globalMode != skinMode) {
                throw IllegalArgumentException("Restored global wallpaper mode is unsupported.")
            }
            // fromKey returning null means this build does not know the skin, which aborts the
            // restore.
            ChatWallpaperSkin.fromKey(globalObject.getString("skin_id"))
                ?: throw IllegalArgumentException("Restored global wallpaper skin is unsupported.")
        }
        // Re-parses and re-checks the global mutation fields.
        val wallpaperMutation = globalObject.wallpaperMutation()
        // The settings namespace is created when the incoming preferences lack it.
        val wallpaperSettings = sanitizedPreferences.optJSONObject(
            "alnemex_chat_wallpaper_settings"
        ) ?: JSONObject().also {
            sanitizedPreferences.put("alnemex_chat_wallpaper_settings", it)
        }
        // The skin and mutation revision overwrite the stored settings; any other field in the
        // namespace is kept.
        wallpaperSettings.put("global_skin", globalSkin.key)
            .put("mutation_revision", wallpaperMutation.revisionCounter)
            .put("mutation_revision_id", wallpaperMutation.revisionId)
            .put("mutation_updated_at_millis", wallpaperMutation.updatedAtMillis)
        // The rewritten copy becomes the result of the transaction block.
        sanitizedPreferences
    }

    /**
     * Starts from the incoming preferences and lets current entries win when the incoming side
     * lacks them or holds an older revision. It throws when the global settings share a revision
     * but differ in content.
     */
    fun mergeNewerLocalPresentation(
        incomingSafePreferences: JSONObject,
        currentSafePreferences: JSONObject
    ): JSONObject {
        // Works on a deep copy, so the incoming object is not modified.
        val merged = JSONObject(incomingSafePreferences.toString())
        // For profile namespaces, current keys absent from the incoming side are added. When both
        // exist, current replaces incoming only if its signed state parses and is newer by
        // AvatarStateV2.compare or incoming has none.
        listOf("alnemex_profile_store_v1", "alnemex_profile").forEach { storeName ->
            val currentProfile = currentSafePreferences.optJSONObject(storeName) ?: return@forEach
            val mergedProfile = merged.optJSONObject(storeName)
                ?: JSONObject().also { merged.put(storeName, it) }
            currentProfile.keys().asSequence().toList().forEach { key ->
                val currentValue = currentProfile.opt(key) as? String ?: return@forEach
                val mergedValue = mergedProfile.opt(key) as? String
                // Keys unique to current are copied regardless of their content.
                if (mergedValue == null) {
                    mergedProfile.put(key, currentValue)
                    return@forEach
                }
                // A parse failure of either value counts as having no signed state.
                val currentState = runCatching {
                    AvatarStateV2.fromJson(
                        JSONObject(currentValue).optJSONObject("avatarStateV2"),
                        true
                    )
                }.getOrNull()
                val mergedState = runCatching {
                    AvatarStateV2.fromJson(
                        JSONObject(mergedValue).optJSONObject("avatarStateV2"),
                        true
                    )
                }.getOrNull()
                // A current entry without a valid signed state never replaces
                // the incoming one.
                if (currentState != null) {
                    if (mergedState == null || AvatarStateV2.compare(currentState, mergedState) > 0) {
                        mergedProfile.put(key, currentValue)
                    }
                }
            }
        }

        // Returns 0 when left lacks a parsable avatarWallpaper, so current never wins then, and 1
        // when only right lacks it. Otherwise it compares mutationRevision numerically and then
        // mutationRevisionId as strings.
        fun compareWallpaperRevision(left: String, right: String): Int {
            val leftPreferences = runCatching {
                JSONObject(left).getJSONObject("avatarWallpaper")
            }.getOrNull() ?: return 0
            val rightPreferences = runCatching {
                JSONObject(right).getJSONObject("avatarWallpaper")
            }.getOrNull() ?: return 1
            // For example, revisions 4 and 3 give a positive result. Equal revisions fall through
            // to the string order of the ids.
            return leftPreferences.optLong("mutationRevision", 0L)
                .compareTo(rightPreferences.optLong("mutationRevision", 0L))
                .takeIf { it != 0 }
                ?: leftPreferences.optString("mutationRevisionId")
                    .compareTo(rightPreferences.optString("mutationRevisionId"))
        }
        // A current chat preference replaces the incoming one when the incoming is missing or the
        // comparison is strictly positive; ties keep the incoming value.
        val currentWallpapers = currentSafePreferences.optJSONObject("alnemex_contact_chat_preferences")
        if (currentWallpapers != null) {
            val mergedWallpapers = merged.optJSONObject("alnemex_contact_chat_preferences")
                ?: JSONObject().also { merged.put("alnemex_contact_chat_preferences", it) }
            currentWallpapers.keys().asSequence().toList().forEach { key ->
                val currentValue = currentWallpapers.opt(key) as? String ?: return@forEach
                val mergedValue = mergedWallpapers.opt(key) as? String
                // Keys missing from incoming are always taken from current.
                if (mergedValue == null || compareWallpaperRevision(currentValue, mergedValue) > 0) {
                    mergedWallpapers.put(key, currentValue)
                }
            }
        }

        // The same ordering for the global settings, using mutation_revision and
        // mutation_revision_id.
        fun compareGlobalRevision(left: JSONObject, right: JSONObject): Int {
            return left.optLong("mutation_revision", 0L)
                .compareTo(right.optLong("mutation_revision", 0L))
                .takeIf { it != 0 }
                ?: left.optString("mutation_revision_id")
                    .compareTo(right.optString("mutation_revision_id"))
        }
        // The conflict check below applies only when both sides carry all three mutation fields.
        fun JSONObject.hasCompleteGlobalMutation(): Boolean =
            has("mutation_revision") && has("mutation_revision_id") &&
                has("mutation_updated_at_millis")
        // Effective values with defaults: the Default skin for an absent or unknown key, avatar
        // wallpapers enabled, and brightness 25.
        fun JSONObject.resolvedGlobalSkin(): ChatWallpaperSkin =
            ChatWallpaperSkin.fromKey(optString("global_skin")) ?: ChatWallpaperSkin.Default
        // A present switch that is not a Boolean throws rather than defaulting.
        fun JSONObject.resolvedAvatarWallpapersEnabled(): Boolean = when {
            !has("profile_avatar_wallpapers_enabled") -> true
            else -> get("profile_avatar_wallpapers_enabled") as? Boolean
                ?: throw IllegalArgumentException("Global profile-avatar wallpaper switch must be Boolean.")
        }
        // Brightness must be an integer from 0 to 100 when present.
        fun JSONObject.resolvedAvatarWallpaperBrightness(): Int = when {
            !has("profile_avatar_wallpaper_brightness_percent") -> 25
            else -> strictInt("profile_avatar_wallpaper_brightness_percent").also {
                require(it in 0..100) {
                    "Global profile-avatar wallpaper brightness must be between 0 and 100."
                }
            }
        }
        // Global settings are taken from current when the incoming side has none or current's
        // revision is strictly newer.
        val currentGlobalWallpaper = currentSafePreferences.optJSONObject("alnemex_chat_wallpaper_settings")
        if (currentGlobalWallpaper != null) {
            val mergedGlobalWallpaper = merged.optJSONObject("alnemex_chat_wallpaper_settings")
            val ordering = if (mergedGlobalWallpaper != null) {
                compareGlobalRevision(currentGlobalWallpaper, mergedGlobalWallpaper)
            } else {
                null
            }
            // Equal revisions with complete mutation fields must describe the same state. For
            // example, revision 5 with the same id but different update times or skins throws.
            if (
                mergedGlobalWallpaper != null &&
                ordering == 0 &&
                currentGlobalWallpaper.hasCompleteGlobalMutation() &&
                mergedGlobalWallpaper.hasCompleteGlobalMutation() &&
                (
                    currentGlobalWallpaper.strictLong("mutation_updated_at_millis") !=
                        mergedGlobalWallpaper.strictLong("mutation_updated_at_millis") ||
                        currentGlobalWallpaper.resolvedGlobalSkin() !=
                        mergedGlobalWallpaper.resolvedGlobalSkin() ||
                        currentGlobalWallpaper.resolvedAvatarWallpapersEnabled() !=
                        mergedGlobalWallpaper.resolvedAvatarWallpapersEnabled() ||
                        currentGlobalWallpaper.resolvedAvatarWallpaperBrightness() !=
                        mergedGlobalWallpaper.resolvedAvatarWallpaperBrightness()
                    )
            ) {
                throw IllegalArgumentException(
                    "Global profile-avatar wallpaper preferences disagree for one mutation."
                )
            }
            // ordering is non-null whenever incoming settings exist, so requireNotNull cannot fail
            // here.
            if (mergedGlobalWallpaper == null || requireNotNull(ordering) > 0) {
                merged.put("alnemex_chat_wallpaper_settings", JSONObject(currentGlobalWallpaper.toString()))
            }
        }
        return merged
    }

    /**
     * The state's owner must equal the normalized address, and the address must yield a public
     * key; a script-hash address throws.
     */
    private fun avatarEntry(subjectRole: String, stableAddress: String, state: AvatarStateV2, assetId: String?): JSONObject {
        require(state.ownerAddress == stableAddress.normalizedAddress())
        return JSONObject()
            .put("subject_role", subjectRole)
            .put("owner_public_key_xonly_hex", requireNotNull(publicKeyXOnlyHex(state.ownerAddress)))
            .put("state", state.toJson())
            .apply { assetId?.let { put("asset_id", it) } }
    }

    /**
     * The asset must match the signed image state exactly: hash, MIME type, size, width and
     * height.
     */
    private fun AlneMexVisualAsset.requireMatchesState(state: AvatarStateV2) {
        require(
            state.kind == ProfileAvatarKindV2.Image &&
                sha256Hex == state.contentSha256Hex &&
                mimeType == state.mimeType &&
                sizeBytes == state.sizeBytes &&
                width == state.width &&
                height == state.height
        )
    }

    /** Without an observed KNS hash any binding is accepted; otherwise it must be that hash. */
    internal fun signedKnsAssetBindingIsValid(
        observedContentSha256Hex: String?,
        assetId: String?
    ): Boolean = observedContentSha256Hex == null || assetId == observedContentSha256Hex

    /**
     * Returns [materializedAssetId], failing when a KNS state records an
     * observed hash that the materialized asset does not match.
     */
    internal fun signedKnsAssetBindingForWriter(
        observedContentSha256Hex: String?,
        materializedAssetId: String?
    ): String? {
        // An observed hash requires the materialized asset to exist with that very hash; otherwise
        // the backup stops as missing an expected asset.
        if (observedContentSha256Hex != null) {
            if (materializedAssetId != observedContentSha256Hex) {
                throw AlneMexBackupException("backup_profile_presentation_expected_asset_missing")
            }
        }
        return materializedAssetId
    }

    /**
     * Checks that the incoming preferences already contain exactly the records the sidecar
     * describes. It throws on the first mismatch.
     */
    private fun validateSidecarBindingsInSafePreferences(
        sidecar: JSONObject,
        safePreferences: JSONObject,
        wallet: String
    ) {
        // The stored global skin defaults to Default when absent or unknown, so a sidecar exported
        // with mode skin and the Default key matches settings that lack global_skin.
        val global = sidecar.getJSONObject("global_wallpaper")
        val globalObject = safePreferences.optJSONObject("alnemex_chat_wallpaper_settings") ?: JSONObject()
        // A None skin requires mode none; any other skin requires mode skin with the same key.
        val selectedSkin = ChatWallpaperSkin.fromKey(globalObject.optString("global_skin")) ?: ChatWallpaperSkin.Default
        require(global.getString("mode") == if (selectedSkin == ChatWallpaperSkin.None) noneMode else skinMode)
        if (selectedSkin != ChatWallpaperSkin.None) {
            require(global.getString("skin_id") == selectedSkin.key)
        }
        val globalMutation = global.wallpaperMutation()
        // Missing stored mutation fields default to 0, the empty revision id and 0, which match a
        // sidecar global without mutation fields.
        require(
            globalMutation.revisionCounter == globalObject.optLong("mutation_revision", 0L) &&
                globalMutation.revisionId ==
                globalObject.optString("mutation_revision_id", emptyMutationRevisionId) &&
                globalMutation.updatedAtMillis ==
                globalObject.optLong("mutation_updated_at_millis", 0L)
        )

        // The profile store namespace is mandatory, because every avatar entry must be found in
        // it.
        val profilePreferences = safePreferences.optJSONObject("alnemex_profile_store_v1")
            ?: throw IllegalArgumentException("Profile preference snapshot is missing.")
        // All parsable entries are collected regardless of key prefix; each filter below applies
        // its own prefix rule.
        val remotePreferences = profilePreferences.keys().asSequence().mapNotNull { key ->
            val value = profilePreferences.opt(key) as? String ?: return@mapNotNull null
            runCatching { key to JSONObject(value) }.getOrNull()
        }.toList()
        val avatarEntries = sidecar.getJSONArray("avatar_entries")
        // Each signed entry must match exactly one preference with a canonically identical state.
        // The owner's must sit under a "local:" key with owner_address equal to the wallet, and
        // contacts' under a "remote:" key.
        for (index in 0 until avatarEntries.length()) {
            val entry = avatarEntries.getJSONObject(index)
            val encodedState = entry.getJSONObject("state")
            val canonicalState = canonical(encodedState)
            val subjectRole = entry.getString("subject_role")
            val matches = remotePreferences.filter { (key, value) ->
                val legacyState = value.optJSONObject("avatarStateV2") ?: return@filter false
                if (canonical(legacyState) != canonicalState) return@filter false
                if (subjectRole == ownerRole) {
                    key.contains("local:") && legacyState.getString("owner_address").normalizedAddress() == wallet
                } else key.contains("remote:")
            }
            require(matches.size == 1)
        }
        // Contacts with signed entries, which may not also appear as legacy peers.
        val authorizedContactAvatarOwners = (0 until avatarEntries.length())
            .map(avatarEntries::getJSONObject)
            .filter { it.getString("subject_role") == authorizedContactRole }
            .map { it.getJSONObject("state").getString("owner_address").normalizedAddress() }
            .toSet()

        // Each legacy observation must correspond to exactly one unsigned remote preference of its
        // peer with no file reference.
        val legacyAvatarEntries = sidecar.getJSONArray("legacy_contact_avatar_observations")
        for (index in 0 until legacyAvatarEntries.length()) {
            val entry = legacyAvatarEntries.getJSONObject(index)
            val peer = entry.getString("peer_address").normalizedAddress()
            val hash = entry.getString("asset_id")
            val source = entry.getString("source")
            require(peer !in authorizedContactAvatarOwners)
            // Exactly one unsigned remote preference of this peer must carry
            // the observation.
            val matches = remotePreferences.filter { (key, value) ->
                val observedContact = value.opt("ownerAddress") as? String
                    ?: return@filter false
                // avatarStateV2 must be absent or JSON null, and fileReferenceJson absent, so the
                // record looks exactly as export left it.
                key.contains("remote:") &&
                    observedContact.normalizedAddress() == peer &&
                    value.optJSONObject("avatarStateV2") == null &&
                    (!value.has("avatarStateV2") || value.isNull("avatarStateV2")) &&
                    !value.has("fileReferenceJson") &&
                    when (source) {
                        // KNS observations require every KNS cache field to be absent. v1
                        // observations require avatarAssetId to decode to the observation's hash
                        // and updatedAtMillis to equal the observed time.
                        materializedRemoteKnsV1Source ->
                            !value.has("knsLocalImagePath") &&
                                !value.has("knsAvatarAssetId") &&
                                !value.has("knsAvatarUrl") &&
                                !value.has("knsObservedSha256Hex") &&
                                !value.has("knsUpdatedAtMillis")
                        else ->
                            (value.opt("avatarAssetId") as? String)
                                ?.let { AlneMexVisualAssetStore.hashFromAssetId(it) } == hash &&
                                value.strictLong("updatedAtMillis") ==
                                entry.strictLong("observed_at_millis")
                    }
            }
            // A missing updatedAtMillis on a v1 candidate throws inside the filter rather than
            // merely failing to match.
            require(matches.size == 1)
        }

        // A missing chat namespace counts as no preferences, so only default auto wallpapers can
        // validate against it.
        val contactPreferences = safePreferences.optJSONObject("alnemex_contact_chat_preferences") ?: JSONObject()
        val wallpaperEntries = sidecar.getJSONArray("wallpaper_entries")
        for (index in 0 until wallpaperEntries.length()) {
            val entry = wallpaperEntries.getJSONObject(index)
            val contact = entry.getString("peer_address").normalizedAddress()
            // The lookup uses the same hashed key as materialization.
            val value = contactPreferences.opt(contactPreferenceKey(contact)) as? String
            validateWallpaperEntryMatchesSafePreference(entry, value)
            val preferenceValue = value?.let { JSONObject(it) }
            // Custom entries need a stored preference whose custom image asset id decodes to the
            // entry's hash.
            if (entry.getString("mode") == customMode) {
                requireNotNull(preferenceValue)
                val preferenceHash = AlneMexVisualAssetStore.hashFromAssetId(
                    preferenceValue.getJSONObject("customWallpaperImage").getString("assetId")
                )
                require(preferenceHash == entry.getString("asset_id"))
            }
        }
    }

    /**
     * Rebuilds the expected export values from the stored preference, or from defaults when there
     * is none, and requires the entry to match them, including the mutation revision.
     */
    private fun validateWallpaperEntryMatchesSafePreference(entry: JSONObject, rawPreference: String?) {
        val mode = entry.getString("mode")
        val preference = rawPreference?.let { JSONObject(it) }
        // Only the mutation fields are read here and sanitized; a missing avatarWallpaper gives
        // the default preferences.
        val avatarWallpaper = preference?.optJSONObject("avatarWallpaper")?.let { value ->
            ContactProfileAvatarWallpaperPreferences(
                mutationRevision = value.optLong("mutationRevision", 0L),
                mutationRevisionId = value.optString("mutationRevisionId", emptyMutationRevisionId),
                updatedAtMillis = value.optLong("updatedAtMillis", 0L)
            ).sanitized()
        } ?: ContactProfileAvatarWallpaperPreferences()
        val entryMutation = entry.wallpaperMutation()
        // The entry's mutation must equal the stored avatar wallpaper's mutation, whatever the
        // mode.
        require(
            entryMutation.revisionCounter == avatarWallpaper.mutationRevision &&
                entryMutation.revisionId == avatarWallpaper.mutationRevisionId &&
                entryMutation.updatedAtMillis == avatarWallpaper.updatedAtMillis
        )
        // Without a stored preference only the default auto entry is accepted: size 90, position 0
        // and 0, brightness 25, rotation 0.
        if (rawPreference == null) {
            // A contact without a stored preference exports the default avatar wallpaper.
            require(
                mode == avatarAutoMode &&
                    entry.strictInt("size_percent") == 90 &&
                    entry.strictInt("position_x_percent") == 0 &&
                    entry.strictInt("position_y_percent") == 0 &&
                    entry.strictInt("brightness_percent") == 25 &&
                    entry.strictInt("rotation_degrees") == 0
            )
            return
        }
        // A stored preference exists from here on; its custom image and skin override decide which
        // mode is acceptable.
        val storedPreference = requireNotNull(preference)
        val image = storedPreference.optJSONObject("customWallpaperImage")
        val skin = ChatWallpaperSkin.fromKey(storedPreference.optString("wallpaperSkinOverride"))
        when (mode) {
            // The custom image is rebuilt with the same defaults the export sees (zoom 1.0,
            // offsets 0, overlay alpha 0.42, rotation 0) and sanitized, then converted the same
            // way collect converts it.
            customMode -> {
                require(image != null)
                val expected = requireNotNull(
                    ContactChatWallpaperImagePreferences(
                        imagePath = image.optString("imagePath", "restored-asset"),
                        zoom = image.optDouble("zoom", 1.0).toFloat(),
                        offsetX = image.optDouble("offsetX", 0.0).toFloat(),
                        offsetY = image.optDouble("offsetY", 0.0).toFloat(),
                        blackOverlayAlpha = image.optDouble("blackOverlayAlpha", 0.42).toFloat(),
                        rotationDegrees = image.optInt("rotationDegrees", 0),
                        assetId = image.optString("assetId")
                    ).sanitized()
                )
                // Size is derived from the raw zoom, while position, brightness and rotation use
                // the sanitized values. A missing zoom yields 100.
                val expectedSize = (image.optDouble("zoom", 1.0).toFloat() * 100f).roundToInt().coerceIn(80, 300)
                require(entry.strictInt("size_percent") == expectedSize)
                require(entry.strictInt("position_x_percent") == (expected.offsetX * 100f).roundToInt().coerceIn(-100, 100))
                require(entry.strictInt("position_y_percent") == (expected.offsetY * 100f).roundToInt().coerceIn(-100, 100))
                require(entry.strictInt("brightness_percent") == ((1f - expected.blackOverlayAlpha) * 100f).roundToInt().coerceIn(0, 100))
                require(entry.strictInt("rotation_degrees") == expected.rotationDegrees)
            }
            // Mode none requires no custom image and an override that resolves to the None skin.
            noneMode -> {
                require(image == null && skin == ChatWallpaperSkin.None)
            }
            // Mode skin requires no custom image and an override that resolves to a skin other
            // than None, with the same key as skin_id.
            skinMode -> {
                require(image == null && skin != null && skin != ChatWallpaperSkin.None)
                require(entry.getString("skin_id") == skin.key)
            }
            // Avatar modes require no custom image and no override that fromKey resolves.
            avatarAutoMode,
            avatarEnabledMode,
            avatarDisabledMode -> {
                require(image == null && skin == null)
                val avatarPreference = storedPreference.optJSONObject("avatarWallpaper")
                // Missing avatar fields fall back to mode from the wire value, size 90, position 0
                // and 0, and brightness 25, sanitized like the export's values.
                val expected = ContactProfileAvatarWallpaperPreferences(
                    mode = ContactAvatarWallpaperMode.fromWireValue(avatarPreference?.optString("mode")),
                    sizePercent = avatarPreference?.optInt("sizePercent", 90) ?: 90,
                    positionXPercent = avatarPreference?.optInt("positionXPercent", 0) ?: 0,
                    positionYPercent = avatarPreference?.optInt("positionYPercent", 0) ?: 0,
                    brightnessPercent = avatarPreference?.optInt("brightnessPercent", 25) ?: 25
                ).sanitized()
                val expectedMode = when (expected.mode) {
                    ContactAvatarWallpaperMode.Automatic -> avatarAutoMode
                    ContactAvatarWallpaperMode.Enabled -> avatarEnabledMode
                    ContactAvatarWallpaperMode.Disabled -> avatarDisabledMode
                }
                require(
                    mode == expectedMode &&
                        entry.strictInt("size_percent") == expected.sizePercent &&
                        entry.strictInt("position_x_percent") == expected.positionXPercent &&
                        entry.strictInt("position_y_percent") == expected.positionYPercent &&
                        entry.strictInt("brightness_percent") == expected.brightnessPercent &&
                        entry.strictInt("rotation_degrees") == 0
                )
            }
            else -> Unit
        }
    }

    /**
     * Decodes bounds only, so no pixel memory is allocated. The detected type must be JPEG or PNG
     * and the image static, and the file and dimension limits depend on the asset kind.
     */
    @Suppress("DEPRECATION")
    private fun validateImageFile(file: File, kind: String) {
        // With inJustDecodeBounds, decodeFile fills outWidth, outHeight and outMimeType without
        // returning a bitmap.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        // The type comes from the file's content, not from the descriptor.
        val detectedMime = bounds.outMimeType?.lowercase(Locale.US)
        require(detectedMime == "image/jpeg" || detectedMime == "image/png")
        // Only static images are accepted; size limits depend on the asset kind.
        AlneMexVisualAssetStore.requireStaticImage(file, requireNotNull(detectedMime))
        // Avatars may be at most 2 MiB and 1,280 pixels per side. Wallpapers may be at most 8 MiB
        // and 1,800 pixels per side.
        if (kind == profileAvatarAssetKind) {
            require(file.length() <= 2 * 1024 * 1024)
            require(bounds.outWidth <= 1_280 && bounds.outHeight <= 1_280)
            // The pixel area is multiplied in Long so the product cannot overflow Int.
            require(bounds.outWidth.toLong() * bounds.outHeight.toLong() <= 1_280L * 1_280L)
        } else {
            require(file.length() <= 8 * 1024 * 1024)
            require(bounds.outWidth <= 1_800 && bounds.outHeight <= 1_800)
            require(bounds.outWidth.toLong() * bounds.outHeight.toLong() <= 1_800L * 1_800L)
        }
    }

    /**
     * Checks the size, position, brightness and rotation ranges of custom and
     * avatar wallpaper entries; other modes carry no geometry to check.
     */
    internal fun wallpaperGeometryIsValid(entry: JSONObject): Boolean = runCatching {
        // Any exception, including a missing or non-integral field, makes the result false instead
        // of propagating.
        when (entry.getString("mode")) {
            // Custom wallpapers allow size 80 to 300, positions -100 to 100, brightness 0 to 100,
            // and rotation of 0, 90, 180 or 270.
            customMode -> {
                require(entry.strictInt("size_percent") in 80..300)
                require(entry.strictInt("position_x_percent") in -100..100)
                require(entry.strictInt("position_y_percent") in -100..100)
                require(entry.strictInt("brightness_percent") in 0..100)
                require(entry.strictInt("rotation_degrees") in setOf(0, 90, 180, 270))
            }
            // Avatar wallpapers allow size 25 to 200, positions -50 to 50, brightness 0 to 100,
            // and rotation 0 only.
            avatarAutoMode,
            avatarEnabledMode,
            avatarDisabledMode -> {
                require(entry.strictInt("size_percent") in 25..200)
                require(entry.strictInt("position_x_percent") in -50..50)
                require(entry.strictInt("position_y_percent") in -50..50)
                require(entry.strictInt("brightness_percent") in 0..100)
                require(entry.strictInt("rotation_degrees") == 0)
            }
            else -> Unit
        }
    }.isSuccess

    /**
     * Writes the three mutation fields that wallpaperMutation reads back.
     */
    private fun JSONObject.putWallpaperMutation(
        preferences: ContactProfileAvatarWallpaperPreferences
    ): JSONObject = put("mutation_revision_counter", preferences.mutationRevision)
        .put("mutation_revision_id", preferences.mutationRevisionId)
        .put("mutation_updated_at_millis", preferences.updatedAtMillis)

    /**
     * Exists for its checks; wallpaperMutation throws on invalid fields and the parsed value is
     * discarded.
     */
    private fun requireWallpaperMutationIsValid(value: JSONObject) {
        value.wallpaperMutation()
    }

    /**
     * Reads the mutation fields into WallpaperMutation. The three fields must be all present or
     * all absent.
     */
    private fun JSONObject.wallpaperMutation(): WallpaperMutation {
        val encodedNames = listOf(
            "mutation_revision_counter",
            "mutation_revision_id",
            "mutation_updated_at_millis"
        )
        val present = encodedNames.map { has(it) }
        // present always holds three flags, so the rule is that either all or none of the fields
        // exist.
        require(present.isEmpty() || present.all { it } || present.none { it })
        return if (present.any { it }) {
            val revisionCounter = strictLong("mutation_revision_counter")
            // A non-string id becomes the empty string, which must then satisfy the revision id
            // pattern.
            val revisionId = opt("mutation_revision_id") as? String ?: ""
            val updatedAtMillis = strictLong("mutation_updated_at_millis")
            // The counter and update time must lie from 0 up to but excluding 2^53, and the id
            // must match ChatWallpaperSettingsStore's pattern.
            require(
                revisionCounter in 0L until (1L shl 53) &&
                    ChatWallpaperSettingsStore.mutationRevisionIdPattern.matches(revisionId) &&
                    updatedAtMillis in 0L until (1L shl 53)
            )
            // The named arguments fill the same three fields as the positional defaults below.
            WallpaperMutation(revisionCounter, revisionId = revisionId, updatedAtMillis = updatedAtMillis)
        } else {
            // Without mutation fields the entry has the zero mutation identity.
            WallpaperMutation(0L, emptyMutationRevisionId, 0L)
        }
    }

    /**
     * Walks objects and arrays recursively. Any key containing "path" in any case fails regardless
     * of its value, and any string starting with "/" fails wherever it appears. Other value types
     * pass.
     */
    private fun requireNoAbsoluteLocalPaths(value: Any?) {
        when (value) {
            is JSONObject -> value.keys().forEach { key ->
                require(!key.contains("path", ignoreCase = true))
                // Nested values are checked, but a JSON document stored inside a string is not
                // parsed.
                requireNoAbsoluteLocalPaths(value.get(key))
            }
            is JSONArray -> for (index in 0 until value.length()) requireNoAbsoluteLocalPaths(value.get(index))
            is String -> require(!value.startsWith("/"))
        }
    }

    /**
     * Applies to parsable preferences in both profile namespaces and to custom wallpapers in the
     * chat namespace.
     */
    private fun requireNoPortableProfileCachePaths(safePreferences: JSONObject) {
        listOf("alnemex_profile_store_v1", "alnemex_profile").forEach { storeName ->
            val profile = safePreferences.optJSONObject(storeName) ?: return@forEach
            profile.keys().asSequence().forEach { key ->
                val raw = profile.opt(key) as? String ?: return@forEach
                val preference = runCatching { JSONObject(raw) }.getOrNull() ?: return@forEach
                // None of the portable cache keys may be present, whatever their values.
                portableProfileCacheKeys.forEach { forbidden ->
                    require(!preference.has(forbidden)) {
                        "Portable profile preferences contain local cache field $forbidden."
                    }
                }
                // Any string field whose name contains "path" must not hold an absolute path.
                preference.keys().asSequence().forEach { fieldName ->
                    val fieldValue = preference.opt(fieldName) as? String ?: return@forEach
                    require(!fieldName.contains("path", ignoreCase = true) || !fieldValue.startsWith("/")) {
                        "Portable profile preferences contain an absolute local path."
                    }
                }
            }
        }
        // Without the chat namespace there is nothing further to check.
        val wallpapers = safePreferences.optJSONObject("alnemex_contact_chat_preferences") ?: return
        wallpapers.keys().asSequence().forEach { key ->
            val raw = wallpapers.opt(key) as? String ?: return@forEach
            val image = runCatching { JSONObject(raw).optJSONObject("customWallpaperImage") }.getOrNull()
            // Any imagePath fails, whether relative or absolute.
            require(image == null || !image.has("imagePath")) {
                "Portable wallpaper preferences contain a local image path."
            }
        }
    }

    /**
     * Returns the single sidecar entry with the role's subject role whose state encodes
     * canonically the same as the given state, and throws on zero or several matches.
     */
    private fun findAvatarEntry(avatarEntries: JSONArray, state: AvatarStateV2, role: AlneMexVisualAssetRole): JSONObject {
        val expectedSubjectRole = if (role == AlneMexVisualAssetRole.LocalProfileAvatar) ownerRole else authorizedContactRole
        val compared = canonical(state.toJson())
        // All entries are scanned, so duplicates are detected rather than the first match being
        // returned.
        return (0 until avatarEntries.length())
            .map(avatarEntries::getJSONObject)
            .filter { it.getString("subject_role") == expectedSubjectRole && canonical(it.getJSONObject("state")) == compared }
            .also { require(it.size == 1) }
            .single()
    }

    /** Drops every cached KNS materialization field. */
    private fun JSONObject.removeKnsMaterialization() {
        portableKnsCacheKeys.forEach { remove(it) }
    }

    /**
     * Accepts only integral boxed types, unlike getLong, which would coerce 5.0 or "5". A missing
     * field throws the JSONException from get.
     */
    private fun JSONObject.strictLong(name: String): Long {
        return when (val value = get(name)) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("$name must be an integer.")
        }
    }

    /**
     * Widens through strictLong, then rejects values outside Int's range instead of truncating
     * them.
     */
    private fun JSONObject.strictInt(name: String): Int {
        return strictLong(name).also { require(it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) }.toInt()
    }

    /**
     * An absent, non-string or empty value all give null.
     */
    private fun JSONObject.optionalString(name: String): String? {
        if (!has(name)) return null
        return (get(name) as? String)?.takeIf { it.isNotEmpty() }
    }

    /**
     * The key set must equal the expected set exactly: no missing keys and no extra keys.
     */
    private fun requireExactKeys(value: JSONObject, expected: Set<String>) {
        require(value.keys().asSequence().toSet() == expected) {
            "Profile presentation entry fields are invalid."
        }
    }

    /** The canonical KNS avatar HTTPS URL, or null when [value] has none. */
    internal fun canonicalPortableKnsSourceUrl(value: String?): String? =
        canonicalKnsAvatarHttpsUrl(value)

    /** A retained regular v1 image is preferred over a KNS image. */
    internal fun preferredLegacyAvatarObservationSource(
        hasRegularV1: Boolean,
        hasKns: Boolean
    ): String? = when {
        // The v1 source wins when both are available; with neither the result is null.
        hasRegularV1 -> materializedRemoteV1Source
        hasKns -> materializedRemoteKnsV1Source
        else -> null
    }

    /**
     * Any exception makes the result false. The peer must already be normalized and non-empty, the
     * asset id a hash, the time in range, and the URL unchanged by canonicalization.
     */
    internal fun legacyKnsObservationIsPortable(observation: JSONObject): Boolean = runCatching {
        requireExactKeys(
            observation,
            setOf("peer_address", "asset_id", "observed_at_millis", "source", "source_url")
        )
        // A non-string peer, asset id or URL returns false early.
        val peer = observation.get("peer_address") as? String
            ?: return@runCatching false
        val assetId = observation.get("asset_id") as? String
            ?: return@runCatching false
        val sourceUrl = observation.get("source_url") as? String
            ?: return@runCatching false
        // The source must be the KNS tag, because this check is only meaningful for KNS
        // observations.
        if (
            peer.normalizedAddress() != peer ||
            peer.isEmpty() ||
            !hashPattern.matches(assetId) ||
            observation.getString("source") != materializedRemoteKnsV1Source
        ) return@runCatching false
        // Round-tripping the URL through canonicalization must leave it unchanged, so only
        // already-canonical URLs pass.
        observation.strictLong("observed_at_millis") in 1L until (1L shl 53) &&
            canonicalPortableKnsSourceUrl(sourceUrl) == sourceUrl
    }.getOrDefault(false)

    /**
     * For example, "ContactWallpaper:<owner>:<hash>". The owner is normalized so differently cased
     * addresses share a binding.
     */
    private fun bindingKey(role: AlneMexVisualAssetRole, owner: String, hash: String): String =
        "${role.name}:${owner.normalizedAddress()}:$hash"

    /**
     * The chat preference key: "contact_" plus the SHA-256 hex of the normalized address.
     */
    private fun contactPreferenceKey(address: String): String = "contact_${sha256(address.normalizedAddress())}"

    /**
     * Parsed mutation identity: revision counter, revision id and update time.
     */
    private data class WallpaperMutation(
        val revisionCounter: Long,
        val revisionId: String,
        val updatedAtMillis: Long,
    )

    /**
     * Every hash and every state comparison in this object goes through this single encoder.
     */
    private fun canonical(value: Any?): String = AlneMexGroupsV2CanonicalJson.encode(value)

    /**
     * Formats each byte as two lowercase hex digits, producing 64 characters that match
     * hashPattern.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Returns the decoded address payload as lowercase hex for public-key addresses, or null for
     * undecodable or script-hash addresses.
     */
    private fun publicKeyXOnlyHex(address: String): String? {
        val decoded = KaspaAddress.decode(address) ?: return null
        // The when is exhaustive over the three address types, so a new type would fail to compile
        // here.
        return when (decoded.type) {
            KaspaAddressType.PubKey,
            KaspaAddressType.PubKeyEcdsa -> decoded.payload.joinToString("") { "%02x".format(it) }
            KaspaAddressType.ScriptHash -> null
        }
    }

    /**
     * Lowercasing with Locale.US keeps results independent of the device locale, for example under
     * Turkish dotted-i rules.
     */
    private fun String.normalizedAddress(): String = trim().lowercase(Locale.US)

    /**
     * Maps each accepted MIME type to the file extension restore expects; any other type throws.
     */
    private fun extensionForMime(mimeType: String): String = when (mimeType) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        else -> throw IllegalArgumentException("Unsupported profile-presentation MIME type.")
    }
}
