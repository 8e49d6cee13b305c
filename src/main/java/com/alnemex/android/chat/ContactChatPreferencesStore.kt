/*
 * Keeps one JSON record per contact in a private SharedPreferences file, keyed by a SHA-256 hash
 * of the normalized address, and converts it to and from ContactChatPreferences. The mark,
 * remember and save helpers share one read-modify-write path: load the current record, copy it
 * with new fields, then pass it to save. save rebinds wallpaper assets to the current wallet
 * scope, advances the avatar wallpaper revision when visuals change, commits, and signals a visual
 * backup change. Wallpaper and avatar fields survive a load only when the record's scope tag
 * matches the current wallet scope, and tagless records are claimed by the first scope that reads
 * them. The should methods are read-only gates over stored probe, ACK and invite times.
 * markModernProbeAck checks an acknowledgement against a time window, a contact incarnation and an
 * owner tag before recording it.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.backup.AlneMexVisualBackupChangeNotifier
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.profile.AlneMexVisualAssetDraftLeaseStore
import com.alnemex.android.profile.AlneMexVisualAssetRole
import com.alnemex.android.profile.AlneMexVisualAssetStore
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-contact chat preferences stored locally; wallpaper visuals are bound to a wallet scope.
 */
class ContactChatPreferencesStore(
    context: Context,
    private val walletScopeOverride: String? = null,
    private val walletScopeProvider: (() -> String?)? = null
) {
    /**
     * Millisecond limits used by the probe, ACK and invite gates below. The owner tag domain is
     * hashed directly in front of a wallet address to derive the default ACK owner tag.
     */
    companion object {
        /**
         * Preference key holding the scope tag that claimed tagless visual records. It does not
         * start with contact_, so scans over contact records skip it.
         */
        const val legacyVisualScopeClaimKey = "__visual_v2_legacy_scope_claim"
        private const val directAuxiliaryProbeAckOwnerTagDomain =
            "ALNEMEX_DIRECT_AUX_PROBE_ACK_OWNER_V1\n"
        /**
         * An ACK time may lie at most five minutes ahead of the local clock, both when it is
         * recorded and when it is checked later.
         */
        private const val directAuxiliaryAckFutureToleranceMillis =
            5 * 60 * 1000L
        /**
         * Default minimum gap between modern probes to one contact: ten minutes.
         */
        private const val modernProbeIntervalMillis = 10 * 60 * 1000L
        /**
         * A probe ACK is accepted only if it is observed within two minutes of the probe being
         * sent.
         */
        private const val maximumModernProbeAgeMillis =
            2 * 60 * 1000L
        private const val capabilityProbeAckIntervalMillis = 24 * 60 * 60 * 1000L
        /**
         * Default minimum gap between AlneMex invites to one contact: one day.
         */
        private const val alnemexInviteIntervalMillis = 24 * 60 * 60 * 1000L
    }

    /**
     * The application context is reused for the asset stores, the push refresh worker and the
     * backup notifier, so the store holds no shorter-lived context.
     */
    private val appContext = context.applicationContext
    /**
     * All contacts share this single private file. Each contact is one string entry holding a JSON
     * object, stored under the key built by keyFor.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "alnemex_contact_chat_preferences",
        Context.MODE_PRIVATE
    )
    /**
     * Resolves and imports wallpaper files by wallet scope, owner address, asset id and role, for
     * both load and save.
     */
    private val visualStore = AlneMexVisualAssetStore(appContext)

    /**
     * Delegates to the top-level appendAlias, which lowercases the alias, removes duplicates and
     * keeps the last 24 aliases.
     */
    private fun appendAlias(aliases: List<String>, alias: String?): List<String> = aliases.appendAlias(alias)

    /**
     * Returns the stored preferences, or a default ContactChatPreferences when no entry exists or
     * anything inside the parse throws, including a failing asset lookup. Loading is not purely a
     * read: a record without a scope tag can write the legacy claim key through
     * claimLegacyVisualScope.
     */
    fun load(address: String): ContactChatPreferences {
        return preferences.getString(keyFor(address), null)
            ?.let { raw ->
                runCatching {
                    val json = JSONObject(raw)
                    // A record with no skin key finds no entry in fromKey, so its skin override
                    // comes back null.
                    val wallpaper = ChatWallpaperSkin.fromKey(json.optString("wallpaperSkinOverride"))

                    val customWallpaperJson = json.optJSONObject("customWallpaperImage")
                    // The scope is read on every load, so switching wallets between calls changes
                    // which visual fields come back.
                    val walletScope = currentWalletScope()
                    val visualScopeTag = json.optString("visualWalletScopeTag").trim().ifEmpty { null }
                    // This is false whenever there is no wallet scope. If the record has a tag,
                    // the tag must equal the first 32 hex characters of SHA-256 of the current
                    // scope. If it has no tag, the record is accepted only if this scope already
                    // holds, or now wins, the single legacy claim.
                    val visualScopeBelongsToCurrentWallet =
                        walletScope != null && when {
                            visualScopeTag != null -> visualScopeTag == visualScopeTag(walletScope)
                            else -> claimLegacyVisualScope(walletScope)
                        }

                    // Enum overrides are matched by exact name; anything else, including a missing
                    // key, falls back to Default, Default and Auto respectively. Text fields pass
                    // through normalizedOptionalString, so absent keys, blank text and the word
                    // null all come back as null. Missing numeric fields default to zero.
                    ContactChatPreferences(
                        notificationModeOverride = json.optString("notificationModeOverride")
                            .let { raw ->
                                ContactNotificationModeOverride.values().firstOrNull { it.name == raw }
                            }
                            ?: ContactNotificationModeOverride.Default,
                        vibrationOverride = json.optString("vibrationOverride")
                            .let { raw ->
                                ContactVibrationOverride.values().firstOrNull { it.name == raw }
                            }
                            ?: ContactVibrationOverride.Default,
                        compatibilityOverride = json.optString("compatibilityOverride")
                            .let { raw ->
                                ContactCompatibilityOverride.values().firstOrNull { it.name == raw }
                            }
                            ?: ContactCompatibilityOverride.Auto,
                        wallpaperSkinOverride = wallpaper,
                        customWallpaperImage = customWallpaperJson?.let { image ->
                            if (walletScope == null || !visualScopeBelongsToCurrentWallet) {
                                // A wallpaper image stored under another wallet scope is left out
                                // of the result but stays in storage.
                                return@let null
                            }
                            // Missing fields take the defaults shown, and sanitized may reject the
                            // image entirely. If the asset store resolves the asset id for this
                            // scope and address, its file path and id replace the stored ones;
                            // otherwise the stored path is kept as is.
                            ContactChatWallpaperImagePreferences(
                                imagePath = image.optString("imagePath"),
                                zoom = image.optDouble("zoom", 1.0).toFloat(),
                                offsetX = image.optDouble("offsetX", 0.0).toFloat(),
                                offsetY = image.optDouble("offsetY", 0.0).toFloat(),
                                blackOverlayAlpha = image.optDouble("blackOverlayAlpha", 0.42).toFloat(),
                                rotationDegrees = image.optInt("rotationDegrees", 0),
                                assetId = image.optString("assetId").normalizedOptionalString()
                            ).sanitized()?.let { preferences ->
                                visualStore.resolve(
                                    walletScope = walletScope,
                                    presentedOwner = address,
                                    assetId = preferences.assetId,
                                    role = AlneMexVisualAssetRole.ContactWallpaper
                                )?.let { asset ->
                                    preferences.copy(
                                        imagePath = asset.file.absolutePath,
                                        assetId = asset.assetId
                                    )
                                } ?: preferences
                            }
                        },
                        avatarWallpaper = json.optJSONObject("avatarWallpaper")?.let { avatar ->
                            if (!visualScopeBelongsToCurrentWallet) {
                                // Avatar settings from another scope are replaced by the default
                                // ContactProfileAvatarWallpaperPreferences further down, not by
                                // null.
                                return@let null
                            }
                            // Missing fields take the defaults shown. The revision number and id
                            // are read back so save can compare them against incoming changes.
                            ContactProfileAvatarWallpaperPreferences(
                                mode = ContactAvatarWallpaperMode.fromWireValue(
                                    avatar.optString("mode")
                                ),
                                sizePercent = avatar.optInt("sizePercent", 90),
                                positionXPercent = avatar.optInt("positionXPercent", 0),
                                positionYPercent = avatar.optInt("positionYPercent", 0),
                                brightnessPercent = avatar.optInt("brightnessPercent", 25),
                                mutationRevision = avatar.optLong("mutationRevision", 0L),
                                mutationRevisionId = avatar.optString(
                                    "mutationRevisionId",
                                    "00000000000000000000000000000000"
                                ),
                                updatedAtMillis = avatar.optLong("updatedAtMillis", 0L)
                            ).sanitized()
                        } ?: ContactProfileAvatarWallpaperPreferences(),
                        customBubbleColors = json.optJSONObject("customBubbleColors")?.let { colors ->
                            ContactChatBubbleColorPreferences(
                                bubbleColorArgb = colors.optInt("bubbleColorArgb", 0xFF167060.toInt()),
                                textColorArgb = colors.optInt("textColorArgb", 0xFFFFFFFF.toInt())
                            ).sanitized()
                        },
                        deterministicMyAlias = json.optString("deterministicMyAlias")
                            .normalizedOptionalString(),
                        deterministicTheirAlias = json.optString("deterministicTheirAlias")
                            .normalizedOptionalString(),
                        deterministicAliasLearnedAtMillis = json.optLong(
                            "deterministicAliasLearnedAtMillis",
                            0L
                        ),
                        legacyIncomingAliases = json.optJSONArray("legacyIncomingAliases")
                            .toStringList(::normalizeAlias),
                        legacyOutgoingAliases = json.optJSONArray("legacyOutgoingAliases")
                            .toStringList(::normalizeAlias),
                        observedIncomingAliases = json.optJSONArray("observedIncomingAliases")
                            .toStringList(::normalizeAlias),
                        lastIncomingAlias = json.optString("lastIncomingAlias")
                            .normalizedOptionalString(),
                        lastIncomingPayloadClass = json.optString("lastIncomingPayloadClass")
                            .normalizedOptionalString(),
                        lastCompatibleIncomingAtMillis = json.optLong(
                            "lastCompatibleIncomingAtMillis",
                            0L
                        ),
                        lastKasiaAlias = json.optString("lastKasiaAlias")
                            .takeIf(String::isKasiaBaseAlias),
                        lastKasiaSignalAtMillis = json.optLong("lastKasiaSignalAtMillis", 0L),
                        lastModernAlneMexAlias = json.optString("lastModernAlneMexAlias")
                            .normalizedOptionalString(),
                        lastModernAlneMexSignalAtMillis = json.optLong(
                            "lastModernAlneMexSignalAtMillis",
                            0L
                        ),
                        preferredCompatibleOutgoingAlias = json.optString("preferredCompatibleOutgoingAlias")
                            .normalizedOptionalString(),
                        preferredModernOutgoingAlias = json.optString("preferredModernOutgoingAlias")
                            .normalizedOptionalString(),
                        lastPlaintextRouteUsed = json.optString("lastPlaintextRouteUsed")
                            .normalizedOptionalString(),
                        lastPaymentRouteUsed = json.optString("lastPaymentRouteUsed")
                            .normalizedOptionalString(),
                        lastHandshakeRouteUsed = json.optString("lastHandshakeRouteUsed")
                            .normalizedOptionalString(),
                        lastModernProbeSentAtMillis = json.optLong(
                            "lastModernProbeSentAtMillis",
                            0L
                        ),
                        lastModernProbeAckAtMillis = json.optLong(
                            "lastModernProbeAckAtMillis",
                            0L
                        ),
                        lastModernProbeAckContactCreatedAtMillis = json.optLong(
                            "lastModernProbeAckContactCreatedAtMillis",
                            0L
                        ),
                        lastModernProbeAckLocalWalletOwnerTag = json.optString(
                            "lastModernProbeAckLocalWalletOwnerTag"
                        ).takeIf { tag -> Regex("[0-9a-f]{64}").matches(tag) },
                        lastModernProbeAckedTxId = json.optString("lastModernProbeAckedTxId")
                            .normalizedTxIdOrNull(),
                        lastCapabilityAckSentAtMillis = json.optLong(
                            "lastCapabilityAckSentAtMillis",
                            0L
                        ),
                        lastAlneMexInviteSentAtMillis = json.optLong(
                            "lastAlneMexInviteSentAtMillis",
                            0L
                        ),
                        lastManualOverrideChangedAtMillis = json.optLong(
                            "lastManualOverrideChangedAtMillis",
                            0L
                        ),
                        lastCompatibilityRoute = json.optString("lastCompatibilityRoute")
                            .normalizedOptionalString(),
                        lastCompatibilityReason = json.optString("lastCompatibilityReason")
                            .normalizedOptionalString(),
                        translation = json.optJSONObject("translation")
                            ?.let { translation ->
                                ContactTranslationPreferences(
                                    usesGlobalDefaults = translation.optBoolean("usesGlobalDefaults", true),
                                    outgoingTargetLanguageCode = translation
                                        .optString("outgoingTargetLanguageCode")
                                        .normalizedLanguageCodeOrNull(),
                                    incomingDisplayLanguageCode = translation
                                        .optString("incomingDisplayLanguageCode")
                                        .normalizedLanguageCodeOrNull(),
                                    autoTranslateOutgoing =
                                        translation.optBoolean("autoTranslateOutgoing", false),
                                    reviewBeforeSendingTranslation =
                                        translation.optBoolean("reviewBeforeSendingTranslation", false),
                                    autoTranslateIncoming =
                                        translation.optBoolean("autoTranslateIncoming", false),
                                    showOriginalAlongsideTranslation =
                                        translation.optBoolean("showOriginalAlongsideTranslation", true)
                                )
                            }
                            ?: ContactTranslationPreferences()
                    )
                }.getOrNull()
            }
            ?: ContactChatPreferences()
    }

    /**
     * Persists values for the address. Without a wallet scope, the custom wallpaper is dropped.
     * With a scope, the wallpaper is rebound to a scoped asset, and a failed rebinding also drops
     * it. The previous record is loaded first so that visual changes can be detected and the
     * revision advanced. A failed commit throws IllegalStateException.
     */
    fun save(address: String, values: ContactChatPreferences) {
        // Everything below, including the nested load, the asset lookups and the write, runs
        // inside this binding transaction block.
        AlneMexVisualAssetStore.withBindingTransaction {
            val walletScope = currentWalletScope()
            // Asset ownership uses the trimmed, lowercased address, which is the same form keyFor
            // hashes.
            val normalizedAddress = address.trim().lowercase(java.util.Locale.US)
            // The previous record is read under the same scope rules as load, so a wallpaper
            // belonging to another scope compares as null.
            val previous = load(address)
            val importedWallpaper = if (walletScope == null) null else values.customWallpaperImage?.let { requested ->
                val sanitized = requested.sanitized() ?: return@let null
                // An asset already known by its id is reused first. Only if that lookup fails is
                // the image path imported as a new asset. In both cases the stored path becomes
                // the asset file's absolute path.
                val asset = visualStore.resolve(
                    walletScope = walletScope,
                    presentedOwner = normalizedAddress,
                    assetId = sanitized.assetId,
                    role = AlneMexVisualAssetRole.ContactWallpaper
                ) ?: visualStore.importLegacyPath(
                    path = sanitized.imagePath,
                    role = AlneMexVisualAssetRole.ContactWallpaper,
                    walletScope = walletScope,
                    presentedOwner = normalizedAddress
                ) ?: return@let null
                sanitized.copy(imagePath = asset.file.absolutePath, assetId = asset.assetId)
            }
            var stored = if (walletScope == null) {
                values.copy(customWallpaperImage = null)
            } else {
                values.copy(
                    customWallpaperImage = importedWallpaper,
                    avatarWallpaper = values.avatarWallpaper.sanitized()
                )
            }
            // A visual change that does not advance the stored revision gets a fresh
            // local revision, capped at the largest integer a double holds exactly.
            val visualSettingsChanged =
                stored.wallpaperSkinOverride != previous.wallpaperSkinOverride ||
                    stored.customWallpaperImage != previous.customWallpaperImage ||
                    stored.avatarWallpaper != previous.avatarWallpaper
            // Example: the previous revision is 5, and values carry revision 5 with a new zoom.
            // The comparison returns 0, so the revision becomes 6 with a fresh random id and the
            // current time. If values carry revision 7, the change is kept as given. Ties are
            // broken by id, so an equal number with a greater id also skips the bump.
            if (
                visualSettingsChanged &&
                compareWallpaperRevision(
                    stored.avatarWallpaper,
                    previous.avatarWallpaper
                ) <= 0
            ) {
                // updatedAtMillis is held at 1 or more, even if the clock reads zero or earlier.
                stored = stored.copy(
                    avatarWallpaper = stored.avatarWallpaper.copy(
                        mutationRevision = (previous.avatarWallpaper.mutationRevision + 1L)
                            .coerceAtMost(9007199254740991L),
                        mutationRevisionId = randomWallpaperMutationRevisionId(),
                        updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L)
                    )
                )
            }

            // The previous JSON is read inside this gate so the notifier can skip writes that
            // leave the stored text unchanged.
            WalletV2AdvancedPersistenceGate.withExternalMutation {
                val key = keyFor(address)
                // The scope tag is written only when a scope exists. JSONObject.put with a null
                // value removes the key, so records saved without a scope carry no tag and later
                // count as legacy.
                val json = stored.toJson(walletScope?.let(::visualScopeTag)).toString()
                val previousJson = preferences.getString(key, null)
                // commit writes synchronously and returns false on failure. check turns that into
                // an IllegalStateException, which ends save before the notifier and the lease
                // release run.
                check(preferences.edit().putString(key, json).commit()) {
                    "Contact chat preferences could not be persisted."
                }

                if (previousJson != json && visualSettingsChanged) {
                    // Only wallpaper, avatar and skin changes mark the visual backup as changed.
                    AlneMexVisualBackupChangeNotifier.markChanged(appContext)
                }
            }

            // Receives the path of the kept wallpaper, or null when none was kept. This runs only
            // after a successful commit.
            AlneMexVisualAssetDraftLeaseStore(appContext).releasePath(
                stored.customWallpaperImage?.imagePath
            )
        }
    }

    /**
     * Saves the avatar wallpaper under a new mutation revision and returns the stored value.
     */
    fun saveAvatarWallpaper(
        address: String,
        values: ContactProfileAvatarWallpaperPreferences,
        changedAtMillis: Long = System.currentTimeMillis()
    ): ContactProfileAvatarWallpaperPreferences {
        // The revision is the stored one plus one (capped), whatever revision values carry, so
        // save sees a newer revision and does not bump it again. Example: stored revision 9 gives
        // 10 with a new random id. A changedAtMillis below 1 is stored as 1.
        val current = load(address)
        val stored = values.sanitized().copy(
            mutationRevision = (current.avatarWallpaper.mutationRevision + 1L)
                .coerceAtMost(9007199254740991L),
            mutationRevisionId = randomWallpaperMutationRevisionId(),
            updatedAtMillis = changedAtMillis.coerceAtLeast(1L)
        )
        save(
            address = address,
            values = current.copy(avatarWallpaper = stored)
        )
        return stored
    }

    /** Canonical file paths of custom wallpapers stored under the current wallet scope. */
    internal fun referencedVisualAssetPathsForCurrentScope(): Set<String> {
        // Without a wallet scope, no path counts as referenced.
        val scope = currentWalletScope() ?: return emptySet()
        val scopeTag = visualScopeTag(scope)
        // Scans every contact_ entry and skips entries that are not JSON or that carry another
        // scope tag. Each remaining wallpaper path is resolved to canonical form, and paths that
        // cannot be canonicalized are left out. Tagless legacy records are never included, even if
        // this scope claimed them, because only an exact tag match passes.
        return preferences.all
            .asSequence()
            .filter { (name, value) ->
                name.startsWith("contact_") && value is String
            }
            .mapNotNull { (_, value) ->
                runCatching { JSONObject(value as String) }.getOrNull()
            }
            .filter { json ->
                json.optString("visualWalletScopeTag") == scopeTag
            }
            .mapNotNull { json ->
                json.optJSONObject("customWallpaperImage")
                    ?.optString("imagePath")
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                    ?.let(::File)
            }
            .mapNotNull { file -> runCatching { file.canonicalFile.absolutePath }.getOrNull() }
            .toSet()
    }

    /**
     * Records an incoming message on a compatible route. Timestamps only move forward through
     * maxOf. The alias is appended to the observed list, and also to the legacy list when it is a
     * Kasia base alias. The payload class replaces the previous one.
     */
    fun markKasiaSignal(
        address: String,
        alias: String?,
        observedAtMillis: Long = System.currentTimeMillis(),
        payloadClass: String = "compatible"
    ) {
        val current = load(address)
        // Only this method lowercases the alias; markModernAlneMexSignal and markModernProbeAck keep
        // its case.
        val cleanAlias = alias
            ?.normalizedOptionalString()
            ?.lowercase(java.util.Locale.US)
        // Kasia base aliases are exactly 12 lowercase hex characters, which is why the alias is
        // lowercased first: ABCDEF012345 becomes abcdef012345 and qualifies.
        val kasiaBase = cleanAlias?.takeIf(String::isKasiaBaseAlias)
        val activeModernProof = maxOf(
            current.lastModernAlneMexSignalAtMillis,
            current.lastModernProbeAckAtMillis
        )
        // A Kasia alias only counts as a Kasia signal while no modern AlneMex proof exists.
        val suppressColdStartKasiaSignal = kasiaBase != null && activeModernProof <= 0L
        val keepCurrentCompatibility =
            current.compatibilityOverride == ContactCompatibilityOverride.Kasia
        save(
            address = address,
            values = current.copy(
                legacyIncomingAliases = appendAlias(current.legacyIncomingAliases, kasiaBase),
                observedIncomingAliases = appendAlias(current.observedIncomingAliases, cleanAlias),
                lastIncomingAlias = cleanAlias ?: current.lastIncomingAlias,
                lastIncomingPayloadClass = payloadClass,
                lastCompatibleIncomingAtMillis = maxOf(
                    current.lastCompatibleIncomingAtMillis,
                    observedAtMillis
                ),
                lastKasiaAlias = kasiaBase ?: current.lastKasiaAlias,
                lastKasiaSignalAtMillis = if (suppressColdStartKasiaSignal) {
                    // The Kasia signal time advances only under the cold-start condition.
                    // Otherwise the old time is kept, even though the alias is still recorded.
                    maxOf(current.lastKasiaSignalAtMillis, observedAtMillis)
                } else {
                    current.lastKasiaSignalAtMillis
                },
                lastCompatibilityRoute = if (!suppressColdStartKasiaSignal && !keepCurrentCompatibility) {
                    // Route and reason switch to kasia when the cold-start signal counts or the
                    // override is already Kasia; otherwise both keep their stored values. Example:
                    // a Kasia alias that arrives after a modern ACK, with override Auto, leaves
                    // the route unchanged.
                    current.lastCompatibilityRoute
                } else {
                    "kasia"
                },
                lastCompatibilityReason = if (!suppressColdStartKasiaSignal && !keepCurrentCompatibility) {
                    current.lastCompatibilityReason
                } else {
                    "kasia_signal_seen"
                }
            )
        )
    }

    /**
     * Stores a manual route choice and when it was made. AlneMex and Kasia set the route name
     * directly. Auto keeps the last route but records manual_auto as the reason.
     */
    fun saveCompatibilityOverride(
        address: String,
        override: ContactCompatibilityOverride,
        changedAtMillis: Long = System.currentTimeMillis()
    ) {
        val current = load(address)
        save(
            address = address,
            values = current.copy(
                compatibilityOverride = override,
                // Switching back to Auto clears the pending probe timestamp.
                lastModernProbeSentAtMillis = if (
                    override == ContactCompatibilityOverride.Auto
                ) {
                    0L
                } else {
                    current.lastModernProbeSentAtMillis
                },
                lastManualOverrideChangedAtMillis = changedAtMillis,
                lastCompatibilityRoute = when (override) {
                    ContactCompatibilityOverride.Auto -> current.lastCompatibilityRoute
                    ContactCompatibilityOverride.AlneMex -> "alnemex"
                    ContactCompatibilityOverride.Kasia -> "kasia"
                },
                lastCompatibilityReason = when (override) {
                    ContactCompatibilityOverride.Auto -> "manual_auto"
                    ContactCompatibilityOverride.AlneMex -> "manual_alnemex"
                    ContactCompatibilityOverride.Kasia -> "manual_kasia"
                }
            )
        )
    }

    /**
     * Records evidence that the contact speaks the modern protocol. The route is always set to
     * alnemex, and the signal time only moves forward. The reason is the caller's reason, prefixed
     * with manual_kasia_cleared_by_ when a manual Kasia choice is cleared, so modern_push_seen
     * becomes manual_kasia_cleared_by_modern_push_seen.
     */
    fun markModernAlneMexSignal(
        address: String,
        alias: String? = null,
        observedAtMillis: Long = System.currentTimeMillis(),
        reason: String = "modern_push_seen",
        clearManualKasia: Boolean = false
    ) {
        val current = load(address)
        val cleanAlias = alias?.normalizedOptionalString()
        // This is computed before saving, so the refresh below is queued only for the first modern
        // signal or ACK the record shows.
        val hadNoModernSignalBefore =
            maxOf(
                current.lastModernAlneMexSignalAtMillis,
                current.lastModernProbeAckAtMillis
            ) == 0L
        // A manual Kasia choice is cleared only when the caller asks for it.
        val clearKasiaFallback =
            clearManualKasia &&
                current.compatibilityOverride ==
                    ContactCompatibilityOverride.Kasia
        save(
            address = address,
            values = current.copy(
                compatibilityOverride = if (clearKasiaFallback) {
                    ContactCompatibilityOverride.Auto
                } else {
                    current.compatibilityOverride
                },
                observedIncomingAliases = appendAlias(
                    current.observedIncomingAliases,
                    cleanAlias
                ),
                lastModernAlneMexAlias = cleanAlias ?: current.lastModernAlneMexAlias,
                lastModernAlneMexSignalAtMillis = maxOf(
                    current.lastModernAlneMexSignalAtMillis,
                    observedAtMillis
                ),
                lastCompatibilityRoute = "alnemex",
                lastCompatibilityReason = if (clearKasiaFallback) {
                    "manual_kasia_cleared_by_$reason"
                } else {
                    reason
                }
            )
        )

        // The first modern signal from this contact triggers a push registration refresh.
        if (hadNoModernSignalBefore) {
            // The worker reason carries the caller's reason, for example
            // modern_signal_seen:modern_push_seen.
            AlneMexPushRegistrationRefreshWorker.enqueue(
                context = appContext,
                reason = "modern_signal_seen:$reason"
            )
        }
    }

    /**
     * Null or blank inputs keep the stored alias. The learned time advances, never backward, only
     * when either alias actually changes. Repeating the same aliases still saves the record but
     * leaves the time as it was.
     */
    fun rememberDeterministicAliases(
        address: String,
        myAlias: String?,
        theirAlias: String?,
        observedAtMillis: Long = System.currentTimeMillis()
    ) {
        val current = load(address)
        val nextMyAlias = myAlias.normalizedOptionalString() ?: current.deterministicMyAlias
        val nextTheirAlias = theirAlias.normalizedOptionalString() ?: current.deterministicTheirAlias
        val changed = nextMyAlias != current.deterministicMyAlias ||
            nextTheirAlias != current.deterministicTheirAlias
        save(
            address = address,
            values = current.copy(
                deterministicMyAlias = nextMyAlias,
                deterministicTheirAlias = nextTheirAlias,
                deterministicAliasLearnedAtMillis = if (changed) {
                    maxOf(current.deterministicAliasLearnedAtMillis, observedAtMillis)
                } else {
                    current.deterministicAliasLearnedAtMillis
                }
            )
        )
    }

    /**
     * Records which route and alias were used for an outgoing payload class. A blank route returns
     * without saving. After trimming and lowercasing, the classes payment and handshake each
     * update their own route field, and every other class updates the plaintext route. The reason
     * is stored even when it normalizes to null, which replaces the previous reason.
     */
    fun rememberRouteDecision(
        address: String,
        payloadClass: String,
        route: String,
        reason: String,
        alias: String?
    ) {
        val current = load(address)
        val cleanRoute = route.normalizedOptionalString() ?: return
        val cleanReason = reason.normalizedOptionalString()
        val cleanAlias = alias?.normalizedOptionalString()
        val cleanPayload = payloadClass.trim().lowercase(java.util.Locale.US)

        val updated = when (cleanPayload) {
            "payment" -> {
                current.copy(
                    preferredCompatibleOutgoingAlias = if (cleanRoute == "kasia") {
                        // A kasia route updates the compatible alias only when the alias is a
                        // 12-hex Kasia base alias; any other alias keeps the stored preference.
                        cleanAlias?.takeIf(String::isKasiaBaseAlias)
                            ?: current.preferredCompatibleOutgoingAlias
                    } else {
                        current.preferredCompatibleOutgoingAlias
                    },
                    preferredModernOutgoingAlias = if (cleanRoute == "alnemex") {
                        // An alnemex route accepts any non-blank alias as the preferred modern
                        // alias.
                        cleanAlias ?: current.preferredModernOutgoingAlias
                    } else {
                        current.preferredModernOutgoingAlias
                    },
                    lastPaymentRouteUsed = cleanRoute,
                    lastCompatibilityRoute = cleanRoute,
                    lastCompatibilityReason = cleanReason
                )
            }
            "handshake" -> {
                // Handshakes update the compatible alias from any Kasia base alias whatever the
                // route, and they never touch the modern alias.
                current.copy(
                    preferredCompatibleOutgoingAlias = cleanAlias?.takeIf(String::isKasiaBaseAlias)
                        ?: current.preferredCompatibleOutgoingAlias,
                    lastHandshakeRouteUsed = cleanRoute,
                    lastCompatibilityRoute = cleanRoute,
                    lastCompatibilityReason = cleanReason
                )
            }
            else -> {
                current.copy(
                    preferredCompatibleOutgoingAlias = if (cleanRoute == "kasia") {
                        cleanAlias?.takeIf(String::isKasiaBaseAlias) ?: current.preferredCompatibleOutgoingAlias
                    } else {
                        current.preferredCompatibleOutgoingAlias
                    },
                    preferredModernOutgoingAlias = if (cleanRoute == "alnemex") {
                        cleanAlias ?: current.preferredModernOutgoingAlias
                    } else {
                        current.preferredModernOutgoingAlias
                    },
                    lastPlaintextRouteUsed = cleanRoute,
                    lastCompatibilityRoute = cleanRoute,
                    lastCompatibilityReason = cleanReason
                )
            }
        }

        save(address, updated)
    }

    /**
     * A read-only gate: the last proof of modern support and the last probe sent must both be at
     * least minIntervalMillis old. Example with the ten-minute default: ACK at 1,000,000, probe
     * sent at 1,200,000 and now at 1,700,000 give gaps of 700,000 and 500,000, so no probe is sent
     * yet. With all times at zero, any now of at least the interval returns true.
     */
    fun shouldSendModernProbe(
        address: String,
        nowMillis: Long = System.currentTimeMillis(),
        minIntervalMillis: Long = modernProbeIntervalMillis,
        isAddressOnlyContact: Boolean = false
    ): Boolean {
        val current = load(address)
        // When isKasiaForced is set, or isAlneMexForced is set for a contact that is not
        // address-only, no probe is sent.
        if (current.isKasiaForced || (current.isAlneMexForced && !isAddressOnlyContact)) {
            return false
        }

        val lastProbeFactAtMillis = maxOf(
            current.lastModernAlneMexSignalAtMillis,
            current.lastModernProbeAckAtMillis
        )
        return nowMillis - lastProbeFactAtMillis >= minIntervalMillis &&
            nowMillis - current.lastModernProbeSentAtMillis >= minIntervalMillis
    }

    /**
     * True only while a sent probe has no ACK at or after its send time and the normal send gate
     * also allows a probe. A probe time of 0 means nothing was sent, so nothing is pending.
     */
    fun shouldRetryPendingModernProbe(
        address: String,
        nowMillis: Long = System.currentTimeMillis(),
        minIntervalMillis: Long = modernProbeIntervalMillis,
        isAddressOnlyContact: Boolean = false
    ): Boolean {
        val current = load(address)
        val pending = current.lastModernProbeSentAtMillis > 0L &&
            current.lastModernProbeAckAtMillis < current.lastModernProbeSentAtMillis

        return pending && shouldSendModernProbe(
            address = address,
            nowMillis = nowMillis,
            minIntervalMillis = minIntervalMillis,
            isAddressOnlyContact = isAddressOnlyContact
        )
    }

    /**
     * Stores the send time as given, even if it is older than the stored one.
     * shouldSendModernProbe and the pending check both read it.
     */
    fun markModernProbeSent(address: String, sentAtMillis: Long = System.currentTimeMillis()) {
        val current = load(address)
        save(
            address = address,
            values = current.copy(
                lastModernProbeSentAtMillis = sentAtMillis
            )
        )
    }

    /**
     * Decides whether to invite a contact to AlneMex. A Kasia-forced contact is never invited.
     * Address-only contacts skip the remaining checks and are limited only by the interval. Other
     * contacts are invited only while they prefer the Kasia-compatible route and show no modern
     * signal or ACK.
     */
    fun shouldSendAlneMexInvite(
        address: String,
        nowMillis: Long = System.currentTimeMillis(),
        minIntervalMillis: Long = alnemexInviteIntervalMillis,
        isAddressOnlyContact: Boolean = false
    ): Boolean {
        val current = load(address)
        if (current.isKasiaForced || (current.isAlneMexForced && !isAddressOnlyContact)) {
            return false
        }

        if (!isAddressOnlyContact && !current.prefersKasiaCompatibleRoute) {
            return false
        }

        val lastProtocolActivityAtMillis = maxOf(
            current.lastModernAlneMexSignalAtMillis,
            current.lastModernProbeAckAtMillis
        )
        if (!isAddressOnlyContact && lastProtocolActivityAtMillis > 0L) {
            return false
        }

        // A first invite is always allowed. Later invites wait minIntervalMillis, one day by
        // default, after the last one.
        return current.lastAlneMexInviteSentAtMillis <= 0L ||
            nowMillis - current.lastAlneMexInviteSentAtMillis >= minIntervalMillis
    }

    /**
     * Stores the invite time as given; shouldSendAlneMexInvite measures its interval from this
     * value.
     */
    fun markAlneMexInviteSent(address: String, sentAtMillis: Long = System.currentTimeMillis()) {
        val current = load(address)
        save(
            address = address,
            values = current.copy(
                lastAlneMexInviteSentAtMillis = sentAtMillis
            )
        )
    }

    /**
     * Records an acknowledged modern probe.
     *
     * @return whether the acknowledgement was accepted.
     */
    fun markModernProbeAck(
        address: String,
        ackAtMillis: Long = System.currentTimeMillis(),
        alias: String? = null,
        observedNowMillis: Long = System.currentTimeMillis(),
        exactOwnerAuthorityTag: String? = null,
        probeSentAtMillis: Long,
        contactIncarnationCreatedAtMillis: Long
    ): Boolean {
        // Reject acknowledgements outside the probe window, before the contact
        // incarnation, or too far in the future.
        if (
            ackAtMillis <= 0L ||
            observedNowMillis < 0L ||
            probeSentAtMillis <= 0L
        ) return false
        // An incarnation time of zero or less rejects the ACK, because every later check is
        // measured against it.
        val contactEpoch = contactIncarnationCreatedAtMillis
            .takeIf { it > 0L } ?: return false
        // Example: a probe sent at 1,000,000 and observed at 1,090,000 gives elapsed 90,000, which
        // is inside the two-minute window. The incarnation time must then be at most 1,000,000,
        // and the ACK time must lie between 1,000,000 and 1,390,000 once the five-minute future
        // tolerance below is added.
        val elapsed = observedNowMillis - probeSentAtMillis
        if (
            elapsed !in 0..maximumModernProbeAgeMillis ||
            probeSentAtMillis < contactEpoch ||
            ackAtMillis < contactEpoch ||
            ackAtMillis < probeSentAtMillis ||
            observedNowMillis < contactEpoch
        ) {
            return false
        }
        // addExact throws on overflow instead of wrapping, so a huge observedNowMillis rejects the
        // ACK rather than passing a wrapped limit.
        val futurePlausible = try {
            ackAtMillis <= Math.addExact(
                observedNowMillis,
                directAuxiliaryAckFutureToleranceMillis
            )
        } catch (_: ArithmeticException) {
            return false
        }
        if (!futurePlausible) return false

        // The given owner tag wins; otherwise the tag derived from the current wallet is used.
        val localOwnerAuthorityTag = exactOwnerAuthorityTag
            ?.trim()
            ?.lowercase(java.util.Locale.US)
            ?.takeIf { Regex("[0-9a-f]{64}").matches(it) }
            ?: currentWalletScope()?.let(::directAuxiliaryProbeAckOwnerTag)
            ?: return false

        val current = load(address)
        val cleanAlias = alias?.normalizedOptionalString()
        // Tags are compared as exact strings. A record with no stored tag never matches, so its
        // ACK is treated as coming from another owner.
        val sameOwner =
            current.lastModernProbeAckLocalWalletOwnerTag == localOwnerAuthorityTag
        // The stored ACK counts only if it is positive and within the same five-minute future
        // limit, so a stored ACK far in the future cannot block newer ones.
        val currentAckPlausible =
            current.lastModernProbeAckAtMillis > 0L &&
                current.lastModernProbeAckAtMillis <=
                directAuxiliaryAckFutureToleranceMillis.let { tolerance ->
                    try {
                        Math.addExact(observedNowMillis, tolerance)
                    } catch (_: ArithmeticException) {
                        return false
                    }
                }

        // An ACK from a different owner must be newer than the stored plausible one.
        if (!sameOwner && currentAckPlausible && ackAtMillis <= current.lastModernProbeAckAtMillis) {
            return false
        }
        if (sameOwner && currentAckPlausible) {
            // For the same owner, ACK timestamps must not go backwards.
            if (ackAtMillis < current.lastModernProbeAckAtMillis) return false
            // A repeat of the stored ACK time is answered without writing anything. It returns
            // true when it belongs to the same contact incarnation and false otherwise, and no
            // push refresh is queued.
            if (ackAtMillis == current.lastModernProbeAckAtMillis) {
                return current.lastModernProbeAckContactCreatedAtMillis ==
                    contactEpoch
            }
        }

        val hadNoModernSignalBefore =
            maxOf(
                current.lastModernAlneMexSignalAtMillis,
                current.lastModernProbeAckAtMillis
            ) == 0L
        // For the same owner, the checks above already make the new time at least the stored one,
        // so maxOf keeps the time monotonic. For a different owner, or an implausible stored ACK,
        // the new time overwrites the old one.
        val persistedAckAtMillis = if (sameOwner && currentAckPlausible) {
            maxOf(ackAtMillis, current.lastModernProbeAckAtMillis)
        } else {
            ackAtMillis
        }
        // An accepted ACK always resets a manual Kasia override to Auto. markModernAlneMexSignal
        // does this only when clearManualKasia is set.
        val manualKasiaBeforeProof =
            current.compatibilityOverride == ContactCompatibilityOverride.Kasia
        // The ACK also counts as a modern signal. Its time, incarnation and owner tag are stored
        // together so that hasAuthenticatedModernDirectAuxiliaryCapability can match them later.
        val updated = current.copy(
            compatibilityOverride = if (manualKasiaBeforeProof) {
                ContactCompatibilityOverride.Auto
            } else {
                current.compatibilityOverride
            },
            observedIncomingAliases = appendAlias(current.observedIncomingAliases, cleanAlias),
            lastModernAlneMexAlias = cleanAlias ?: current.lastModernAlneMexAlias,
            lastModernAlneMexSignalAtMillis = maxOf(
                current.lastModernAlneMexSignalAtMillis,
                persistedAckAtMillis
            ),
            lastModernProbeAckAtMillis = persistedAckAtMillis,
            lastModernProbeAckContactCreatedAtMillis = contactEpoch,
            lastModernProbeAckLocalWalletOwnerTag = localOwnerAuthorityTag,
            lastCompatibilityRoute = "alnemex",
            lastCompatibilityReason = if (manualKasiaBeforeProof) {
                "manual_kasia_cleared_by_modern_probe_ack"
            } else {
                "modern_probe_ack"
            }
        )
        // Nothing changed, so nothing is written and the ACK is reported as not accepted.
        if (updated == current) return false
        save(address, updated)

        // Queued only after a successful save of the first modern proof for this record.
        if (hadNoModernSignalBefore) {
            AlneMexPushRegistrationRefreshWorker.enqueue(
                context = appContext,
                reason = "modern_probe_ack"
            )
        }
        return true
    }

    /**
     * Reports whether the stored probe ACK matches this contact incarnation and
     * owner tag, is not too far in the future, and the contact does not prefer
     * the Kasia-compatible route.
     */
    fun hasAuthenticatedModernDirectAuxiliaryCapability(
        address: String,
        expectedWalletScope: String,
        expectedOwnerAuthorityTag: String? = null,
        expectedContactIncarnationCreatedAtMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // A negative clock reading or a non-positive incarnation time fails immediately.
        if (nowMillis < 0L) return false
        val contactEpoch = expectedContactIncarnationCreatedAtMillis
            .takeIf { it > 0L } ?: return false
        // The wallet scope must decode as a KaspaAddress, even when an explicit owner tag is
        // given.
        val ownerScope = expectedWalletScope
            .trim()
            .lowercase(java.util.Locale.US)
            .takeIf { KaspaAddress.decode(it) != null }
            ?: return false
        val futureLimit = try {
            Math.addExact(nowMillis, directAuxiliaryAckFutureToleranceMillis)
        } catch (_: ArithmeticException) {
            return false
        }
        // An explicit 64-hex tag, such as one from directAuxiliaryProbeAckExactOwnerTag, is
        // compared as given. Otherwise the V1 tag of the scope is used, which matches what
        // markModernProbeAck derives from the current wallet.
        val ownerTag = expectedOwnerAuthorityTag
            ?.trim()
            ?.lowercase(java.util.Locale.US)
            ?.takeIf { Regex("[0-9a-f]{64}").matches(it) }
            ?: directAuxiliaryProbeAckOwnerTag(ownerScope)
            ?: return false
        // Every stored ACK field must match the expected values; an ACK recorded for an earlier
        // incarnation of the contact fails the epoch check.
        val current = load(address)
        return current.lastModernProbeAckAtMillis > 0L &&
            // ACKs stamped too far in the future are ignored.
            current.lastModernProbeAckAtMillis <= futureLimit &&
            current.lastModernProbeAckContactCreatedAtMillis == contactEpoch &&
            current.lastModernProbeAckLocalWalletOwnerTag == ownerTag &&
            !current.prefersKasiaCompatibleRoute
    }

    /**
     * Writes every field of ContactChatPreferences. Null values passed to JSONObject.put remove
     * the key, so empty optional fields are simply absent, and load reads them back as null or
     * defaults. The wallpaper, avatar and color blocks are sanitized again on the way out.
     */
    private fun ContactChatPreferences.toJson(visualWalletScopeTag: String? = null): JSONObject {
        return JSONObject()
            .put("notificationModeOverride", notificationModeOverride.name)
            .put("vibrationOverride", vibrationOverride.name)
            .put("compatibilityOverride", compatibilityOverride.name)
            .put("wallpaperSkinOverride", wallpaperSkinOverride?.key)
            .put("visualWalletScopeTag", visualWalletScopeTag)
            .put(
                "customWallpaperImage",
                customWallpaperImage?.sanitized()?.let { image ->
                    JSONObject()
                        .put("imagePath", image.imagePath)
                        .put("zoom", image.zoom.toDouble())
                        .put("offsetX", image.offsetX.toDouble())
                        .put("offsetY", image.offsetY.toDouble())
                        .put("blackOverlayAlpha", image.blackOverlayAlpha.toDouble())
                        .put("rotationDegrees", image.rotationDegrees)
                        .put("assetId", image.assetId)
                }
            )
            .put(
                "avatarWallpaper",
                avatarWallpaper.sanitized().let { avatar ->
                    JSONObject()
                        .put("mode", avatar.mode.wireValue)
                        .put("sizePercent", avatar.sizePercent)
                        .put("positionXPercent", avatar.positionXPercent)
                        .put("positionYPercent", avatar.positionYPercent)
                        .put("brightnessPercent", avatar.brightnessPercent)
                        .put("mutationRevision", avatar.mutationRevision)
                        .put("mutationRevisionId", avatar.mutationRevisionId)
                        .put("updatedAtMillis", avatar.updatedAtMillis)
                }
            )
            .put(
                "customBubbleColors",
                customBubbleColors?.sanitized()?.let { colors ->
                    JSONObject()
                        .put("bubbleColorArgb", colors.bubbleColorArgb)
                        .put("textColorArgb", colors.textColorArgb)
                }
            )
            .put("deterministicMyAlias", deterministicMyAlias)
            .put("deterministicTheirAlias", deterministicTheirAlias)
            .put("deterministicAliasLearnedAtMillis", deterministicAliasLearnedAtMillis)
            .put("legacyIncomingAliases", legacyIncomingAliases.toJsonArray())
            .put("legacyOutgoingAliases", legacyOutgoingAliases.toJsonArray())
            .put("observedIncomingAliases", observedIncomingAliases.toJsonArray())
            .put("lastIncomingAlias", lastIncomingAlias)
            .put("lastIncomingPayloadClass", lastIncomingPayloadClass)
            .put("lastCompatibleIncomingAtMillis", lastCompatibleIncomingAtMillis)
            .put("lastKasiaAlias", lastKasiaAlias)
            .put("lastKasiaSignalAtMillis", lastKasiaSignalAtMillis)
            .put("lastModernAlneMexAlias", lastModernAlneMexAlias)
            .put("lastModernAlneMexSignalAtMillis", lastModernAlneMexSignalAtMillis)
            .put("preferredCompatibleOutgoingAlias", preferredCompatibleOutgoingAlias)
            .put("preferredModernOutgoingAlias", preferredModernOutgoingAlias)
            .put("lastPlaintextRouteUsed", lastPlaintextRouteUsed)
            .put("lastPaymentRouteUsed", lastPaymentRouteUsed)
            .put("lastHandshakeRouteUsed", lastHandshakeRouteUsed)
            .put("lastModernProbeSentAtMillis", lastModernProbeSentAtMillis)
            .put("lastModernProbeAckAtMillis", lastModernProbeAckAtMillis)
            .put("lastModernProbeAckContactCreatedAtMillis", lastModernProbeAckContactCreatedAtMillis)
            .put("lastModernProbeAckLocalWalletOwnerTag", lastModernProbeAckLocalWalletOwnerTag)
            .put("lastModernProbeAckedTxId", lastModernProbeAckedTxId)
            .put("lastCapabilityAckSentAtMillis", lastCapabilityAckSentAtMillis)
            .put("lastAlneMexInviteSentAtMillis", lastAlneMexInviteSentAtMillis)
            .put("lastManualOverrideChangedAtMillis", lastManualOverrideChangedAtMillis)
            .put("lastCompatibilityRoute", lastCompatibilityRoute)
            .put("lastCompatibilityReason", lastCompatibilityReason)
            .put(
                "translation",
                JSONObject()
                    .put("usesGlobalDefaults", translation.usesGlobalDefaults)
                    .put("outgoingTargetLanguageCode", translation.outgoingTargetLanguageCode)
                    .put("incomingDisplayLanguageCode", translation.incomingDisplayLanguageCode)
                    .put("autoTranslateOutgoing", translation.autoTranslateOutgoing)
                    .put("reviewBeforeSendingTranslation", translation.reviewBeforeSendingTranslation)
                    .put("autoTranslateIncoming", translation.autoTranslateIncoming)
                    .put("showOriginalAlongsideTranslation", translation.showOriginalAlongsideTranslation)
            )
    }

    /**
     * The key is contact_ followed by 64 hex characters of SHA-256 over the trimmed, lowercased
     * UTF-8 address. Addresses that differ only in case or surrounding spaces therefore share one
     * record. Masking with 0xff keeps negative bytes at two hex digits.
     */
    private fun keyFor(address: String): String {
        val normalized = address.trim().lowercase(java.util.Locale.US)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
        return "contact_" + digest.joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    private fun currentWalletScope(): String? {
        // A provider, when given, decides the scope alone; otherwise the override
        // or the stored wallet address is used.
        val scope = if (walletScopeProvider != null) {
            walletScopeProvider.invoke()
        } else {
            // A failure while reading the stored wallet is swallowed and treated as having no
            // scope.
            walletScopeOverride
                ?: runCatching { WalletRepository(appContext).loadStoredWallet()?.address }.getOrNull()
        }
        // The scope is trimmed and lowercased, and a blank scope counts as no scope.
        return scope?.trim()?.lowercase(java.util.Locale.US)?.takeIf(String::isNotEmpty)
    }

    /**
     * The tag is the first 32 hex characters (128 bits) of SHA-256 over the scope. load and the
     * path scan compare it as text.
     */
    private fun visualScopeTag(scope: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(scope.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
            .take(32)
    }

    /**
     * Builds the default owner tag for probe ACKs: 64 hex characters of SHA-256 over the V1 domain
     * string followed directly by the normalized address. It returns null when the address does
     * not decode, which makes markModernProbeAck reject the ACK and
     * hasAuthenticatedModernDirectAuxiliaryCapability return false.
     */
    private fun directAuxiliaryProbeAckOwnerTag(ownerAddress: String): String? {
        val owner = ownerAddress
            .trim()
            .lowercase(java.util.Locale.US)
            .takeIf { KaspaAddress.decode(it) != null }
            ?: return null
        return MessageDigest.getInstance("SHA-256")
            .digest((directAuxiliaryProbeAckOwnerTagDomain + owner).toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * Entries stored without a scope tag belong to the first wallet scope that claims them.
     */
    private fun claimLegacyVisualScope(scope: String): Boolean {
        // There is a single shared claim for all tagless records. Example: wallet A loads a
        // tagless record first and writes its tag. From then on, wallet B gets false for every
        // tagless record while A keeps getting true. A failed commit records nothing and reports
        // false.
        val tag = visualScopeTag(scope)
        val existing = preferences.getString(legacyVisualScopeClaimKey, null)
        if (existing != null) return existing == tag
        return preferences.edit()
            .putString(legacyVisualScopeClaimKey, tag)
            .commit()
    }
}

const val DefaultContactBubbleColorArgb: Int = -15306656
const val DefaultContactBubbleTextColorArgb: Int = -1

/**
 * Runs on the IO dispatcher. An address-only contact returns true without reading preferences.
 * Otherwise, including for an unknown contact, a new store with the default wallet scope loads the
 * record and reports prefersKasiaCompatibleRoute.
 */
suspend fun durableContactUsesKasiaCompatibleRoute(
    database: AlneMexDatabase,
    appContext: android.content.Context,
    peerAddress: String,
): Boolean = withContext(Dispatchers.IO) {
    val contact = ContactRepository(database).getContact(peerAddress)
    contact?.connectionKind == ContactConnectionKind.AddressOnly ||
        ContactChatPreferencesStore(appContext.applicationContext)
            .load(peerAddress)
            .prefersKasiaCompatibleRoute
}

private const val zeroWallpaperMutationRevisionId = "00000000000000000000000000000000"
/**
 * Matches the ids made by randomWallpaperMutationRevisionId: exactly 32 lowercase hex characters.
 */
internal val wallpaperMutationRevisionIdPattern = Regex("^[a-f0-9]{32}$")

/**
 * Builds the V2 owner tag from a domain string, the owner address, the wallet binding hash and the
 * wallet revision, joined with NUL separators. It returns null unless the address decodes, the
 * binding is 64 hex characters after lowercasing, and the revision is positive. The 64-character
 * lowercase hex result passes the tag pattern checked in markModernProbeAck and
 * hasAuthenticatedModernDirectAuxiliaryCapability.
 */
fun directAuxiliaryProbeAckExactOwnerTag(
    ownerAddress: String,
    walletBindingHash: String,
    walletRevision: Long,
): String? {
    val normalizedOwner = ownerAddress.trim().lowercase(Locale.US)
    val normalizedBinding = walletBindingHash.trim().lowercase(Locale.US)
    if (
        KaspaAddress.decode(normalizedOwner) == null ||
        normalizedBinding.length != 64 ||
        normalizedBinding.any { character -> character !in "0123456789abcdef" } ||
        walletRevision <= 0L
    ) {
        return null
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(
        listOf(
            "ALNEMEX_DIRECT_AUX_PROBE_ACK_OWNER_V2",
            normalizedOwner,
            normalizedBinding,
            walletRevision.toString(),
        ).joinToString(separator = "\u0000").toByteArray(Charsets.UTF_8),
    )
    // %02x formats a negative Byte as its unsigned two-digit value, so no masking is needed here.
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * 16 bytes from SecureRandom give 32 lowercase hex characters, which match
 * wallpaperMutationRevisionIdPattern.
 */
internal fun randomWallpaperMutationRevisionId(): String {
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Orders by revision number first, then by id as a plain string comparison, so two writes with the
 * same revision have a fixed winner. Example: revision 4 with an id starting 0a sorts before
 * revision 4 with an id starting 1f.
 */
fun compareWallpaperRevision(
    left: ContactProfileAvatarWallpaperPreferences,
    right: ContactProfileAvatarWallpaperPreferences,
): Int {
    val logical = left.mutationRevision.compareTo(right.mutationRevision)
    if (logical != 0) {
        return logical
    }
    return left.mutationRevisionId.compareTo(right.mutationRevisionId)
}

/**
 * A null array gives an empty list. Each entry is read with optString and passed through
 * transform, which may drop it. Duplicates left after transforming are removed, keeping first
 * occurrences.
 */
internal fun JSONArray?.toStringList(
    transform: (String) -> String?,
): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            transform(optString(index))?.let(::add)
        }
    }.distinct()
}

internal fun List<String>.toJsonArray(): JSONArray =
    JSONArray().also { array -> forEach(array::put) }

/**
 * A null or blank alias leaves the list as it is. Otherwise the lowercased alias is added at the
 * end, duplicates are removed keeping their first positions, and only the last 24 are kept. An
 * alias already present therefore keeps its old position, and a new alias added to a full list of
 * 24 pushes out the oldest.
 */
internal fun List<String>.appendAlias(alias: String?): List<String> {
    val normalized = normalizeAlias(alias) ?: return this
    return (this + normalized).distinct().takeLast(24)
}

internal fun normalizeAlias(alias: String?): String? =
    alias.normalizedOptionalString()?.lowercase(Locale.US)

/**
 * Trims before matching but does not lowercase, so 12 uppercase hex characters do not qualify.
 */
fun String?.isKasiaBaseAlias(): Boolean =
    this?.trim()?.matches(Regex("^[0-9a-f]{12}$")) == true

/**
 * Trims the input and returns null for null, blank text or the word null in any case. For example,
 * " NULL " gives null and " abc " gives abc.
 */
fun String?.normalizedOptionalString(): String? {
    val normalized = this?.trim()
    return normalized?.takeIf { it.isNotEmpty() && it.lowercase(Locale.US) != "null" }
}

/**
 * Accepts only a 64-character hex string after trimming and lowercasing; anything else gives null.
 */
internal fun String?.normalizedTxIdOrNull(): String? {
    val normalized = normalizedOptionalString()?.lowercase(Locale.US) ?: return null
    return normalized.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }
}

/**
 * Wraps any angle into 0..359, then rounds down to 0, 90, 180 or 270: -90 gives 270, 100 gives 90
 * and 450 gives 90.
 */
internal fun Int.normalizedRightAngleDegrees(): Int =
    ((this % 360) + 360) % 360 / 90 * 90

/**
 * Sets the top byte to 0xFF and keeps the color bits, so 0x00123456 becomes 0xFF123456.
 */
internal fun Int.withOpaqueAlpha(): Int =
    this or 0xFF000000.toInt()
