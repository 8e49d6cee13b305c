/*
 * Builds, checks and reconciles a per-wallet record of consent to experimental capabilities, bound
 * to one wallet root through a hashed tag. `activate` creates the first record,
 * `acceptingCurrentAdditions` adds or refreshes consent entries, and `mergedWith` combines two
 * copies of the record. Each of these ends by calling `validated`, which throws
 * `WalletV2ExperimentalActivationException` on any bad field and otherwise returns a normalized
 * copy. The companion helpers supply the root tag, the text and id rules, and the ordering used to
 * pick between two consents for the same capability.
 */
package com.alnemex.android.wallet

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Immutable record whose consent map is keyed by capability wire strings, not enum values, so keys
 * read from storage are checked by `isCapabilityId` in `validated`.
 */
data class WalletV2ExperimentalActivationRecord(
    val recordType: String,
    val schemaVersion: Int,
    val walletRootTag: String,
    val activationId: String,
    val baseCatalogVersion: Int,
    val acceptedCatalogVersion: Int,
    val baseWarningVersion: Int,
    val activatedAtMillis: Long,
    val activatedAppVersion: String,
    val activatedAppBuild: String,
    val capabilityConsents: Map<String, WalletV2ExperimentalCapabilityConsent>,
) {
    /**
     * Reads the fields as they are without calling `validated`. It is true only when the base
     * catalog is exactly `BaseCatalogVersion`, the accepted catalog and warning versions reach
     * their base values, and `accepts` holds for every capability introduced at or before the base
     * catalog.
     */
    val hasValidBaseActivation: Boolean
        get() = baseCatalogVersion == BaseCatalogVersion
            && acceptedCatalogVersion >= BaseCatalogVersion
            && baseWarningVersion >= BaseWarningVersion
            && WalletV2ExperimentalCapability.entries
                .filter { it.introducedCatalogVersion <= BaseCatalogVersion }
                .all(::accepts)

    /**
     * The root tag is compared first, so a record from another wallet fails with `WrongWalletRoot`
     * rather than `InvalidRecord`. `rootTag` itself throws `InvalidRecord` if `walletRootId` is
     * not a canonical lowercase UUID.
     */
    fun validated(walletRootId: String): WalletV2ExperimentalActivationRecord {
        val expectedRootTag = rootTag(walletRootId)
        if (walletRootTag != expectedRootTag) {
            throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.WrongWalletRoot)
        }
        // A parseable but non-canonical id, such as an uppercase UUID, passes this step but then
        // fails the `canonicalActivationId == activationId` check below, so ids are never silently
        // rewritten.
        val canonicalActivationId = runCatching {
            UUID.fromString(activationId).toString().lowercase(Locale.ROOT)
        }.getOrElse {
            throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.InvalidRecord)
        }
        requireRecord(
            recordType == RecordType && schemaVersion == SchemaVersion
                && canonicalActivationId == activationId
                && baseCatalogVersion in 1..MaximumVersion
                && acceptedCatalogVersion in baseCatalogVersion..MaximumVersion
                && baseWarningVersion in 1..MaximumVersion
                && activatedAtMillis > 0
                && capabilityConsents.size <= MaximumCapabilityCount,
        )
        // `mapValues` keeps every key. Each key must be a well-formed capability id, and each
        // consent's app texts are trimmed the same way as the record's own texts.
        val normalized = capabilityConsents.mapValues { (key, consent) ->
            requireRecord(isCapabilityId(key))
            requireRecord(
                consent.version in 1..MaximumVersion
                    && consent.warningVersion in 1..MaximumVersion
                    && consent.acceptedAtMillis > 0,
            )
            consent.copy(
                appVersion = validatedText(consent.appVersion),
                appBuild = validatedText(consent.appBuild),
            )
        }
        // The constants written back already equal the checked values, so only trimmed text can
        // differ. Running `validated` again on the result returns an equal record.
        return copy(
            recordType = RecordType,
            schemaVersion = SchemaVersion,
            walletRootTag = expectedRootTag,
            activationId = canonicalActivationId,
            activatedAppVersion = validatedText(activatedAppVersion),
            activatedAppBuild = validatedText(activatedAppBuild),
            capabilityConsents = normalized,
        )
    }

    /**
     * A missing entry gives null, which `== true` turns into false. The consent version is not
     * compared with `currentConsentVersion` here; `acceptsCurrentVersion` does that.
     */
    fun accepts(capability: WalletV2ExperimentalCapability): Boolean =
        capabilityConsents[capability.wireValue]?.let { consent ->
            consent.version >= 1 && consent.warningVersion >= capability.introducedWarningVersion
        } == true

    /**
     * `getValue` cannot throw here because `accepts` returned true only if the key is present.
     */
    fun acceptsCurrentVersion(capability: WalletV2ExperimentalCapability): Boolean =
        accepts(capability) &&
            capabilityConsents.getValue(capability.wireValue).version >= capability.currentConsentVersion

    fun acceptingCurrentAdditions(
        walletRootId: String,
        acknowledgement: WalletV2ExperimentalAdditiveAcknowledgement,
        nowMillis: Long,
        appVersion: String,
        appBuild: String,
    ): WalletV2ExperimentalActivationRecord {
        val existing = validated(walletRootId)
        // A capability is required when it belongs to the base catalog and is newer than the
        // accepted catalog, or has no consent, or has a consent older than its current version.
        // For example, an entry at version 1 with a current version of 2 is required.
        val requiredCapabilities = WalletV2ExperimentalCapability.entries
            .filter { capability ->
                val consent = existing.capabilityConsents[capability.wireValue]
                capability.introducedCatalogVersion <= BaseCatalogVersion
                    && (
                        capability.introducedCatalogVersion > existing.acceptedCatalogVersion
                            || consent == null
                            || consent.version < capability.currentConsentVersion
                    )
            }
            .toSet()
        // The acknowledged capabilities must equal the required set exactly. If {A} is required,
        // {A, B} or {} is rejected. An empty required set also throws `StaleConsent`, so a call
        // with nothing to add fails.
        if (!acknowledgement.acceptsLossRisk
            || acknowledgement.catalogVersion != CurrentCatalogVersion
            || acknowledgement.catalogVersion < existing.acceptedCatalogVersion
            || acknowledgement.warningVersion < 1
            || acknowledgement.capabilityVersions.keys != requiredCapabilities
            || requiredCapabilities.isEmpty()
            || nowMillis <= 0
        ) {
            throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.StaleConsent)
        }

        val appV = validatedText(appVersion)
        val appB = validatedText(appBuild)
        val capabilityConsents = existing.capabilityConsents.toMutableMap()
        // Acknowledged capabilities overwrite their entries with the current consent version and
        // shared timestamp and app texts. All other existing entries are kept unchanged.
        acknowledgement.capabilityVersions.forEach { (capability, version) ->
            requireRecord(
                version == capability.currentConsentVersion
                    && version <= MaximumVersion
                    && acknowledgement.warningVersion >= capability.introducedWarningVersion,
            )
            capabilityConsents[capability.wireValue] = WalletV2ExperimentalCapabilityConsent(
                version = version,
                warningVersion = acknowledgement.warningVersion,
                acceptedAtMillis = nowMillis,
                appVersion = appV,
                appBuild = appB,
            )
        }

        // The accepted catalog only ever rises. Validating the result again checks the new entries
        // against the size and version limits.
        return existing.copy(
            acceptedCatalogVersion = maxOf(
                existing.acceptedCatalogVersion,
                acknowledgement.catalogVersion,
            ),
            capabilityConsents = capabilityConsents,
        ).validated(walletRootId)
    }

    fun mergedWith(
        incoming: WalletV2ExperimentalActivationRecord,
        walletRootId: String,
    ): WalletV2ExperimentalActivationRecord {
        // Both sides are validated against the same root before anything is combined, so a foreign
        // or malformed incoming record throws instead of being merged.
        val local = validated(walletRootId)
        val remote = incoming.validated(walletRootId)
        if (local.walletRootTag != remote.walletRootTag) {
            throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.ConflictingRecord)
        }
        // The anchor is the earlier activation, with ties broken by the lexicographic order of
        // `activationId`. Its id, time and app texts become those of the merged record.
        val preferredAnchor = listOf(local, remote)
            .minWithOrNull(
                compareBy<WalletV2ExperimentalActivationRecord> { it.activatedAtMillis }
                    .thenBy { it.activationId },
            ) ?: local
        // The merge takes the union of capability keys. When both sides hold a key,
        // `preferredConsent` chooses the entry, so a newer consent is never replaced by an older
        // one.
        val mergedCapabilities = local.capabilityConsents.toMutableMap()
        remote.capabilityConsents.forEach { (capability, consent) ->
            mergedCapabilities[capability] = mergedCapabilities[capability]
                ?.let { preferredConsent(it, consent) }
                ?: consent
        }
        // The base catalog takes the minimum and the accepted catalog and warning version take the
        // maximum. Because each side has accepted >= base, the merged values still pass the
        // accepted >= base check in `validated`.
        return WalletV2ExperimentalActivationRecord(
            recordType = RecordType,
            schemaVersion = SchemaVersion,
            walletRootTag = local.walletRootTag,
            activationId = preferredAnchor.activationId,
            baseCatalogVersion = minOf(
                local.baseCatalogVersion,
                remote.baseCatalogVersion,
            ),
            acceptedCatalogVersion = maxOf(
                local.acceptedCatalogVersion,
                remote.acceptedCatalogVersion,
            ),
            baseWarningVersion = maxOf(
                local.baseWarningVersion,
                remote.baseWarningVersion,
            ),
            activatedAtMillis = preferredAnchor.activatedAtMillis,
            activatedAppVersion = preferredAnchor.activatedAppVersion,
            activatedAppBuild = preferredAnchor.activatedAppBuild,
            capabilityConsents = mergedCapabilities,
        ).validated(walletRootId)
    }

    companion object {
        const val RecordType: String = "alnemex_wallet_v2_experimental_activation_v1"
        const val SchemaVersion: Int = 1
        /**
         * `acceptingCurrentAdditions` requires an acknowledgement at exactly this catalog version.
         */
        const val CurrentCatalogVersion: Int = 1
        const val BaseCatalogVersion: Int = 1
        const val BaseWarningVersion: Int = 1
        /**
         * Upper bound for every version field that `validated` checks.
         */
        const val MaximumVersion: Int = 1_000_000
        const val MaximumTextBytes: Int = 64
        /**
         * Upper bound on the number of consent entries that `validated` accepts.
         */
        const val MaximumCapabilityCount: Int = 32
        private const val RootTagDomain: String = "ALNEMEX_WALLET_V2_EXPERIMENTAL_ROOT_TAG_V1"

        fun activate(
            walletRootId: String,
            acknowledgement: WalletV2ExperimentalBaseAcknowledgement,
            nowMillis: Long,
            appVersion: String,
            appBuild: String,
            activationId: UUID = UUID.randomUUID(),
        ): WalletV2ExperimentalActivationRecord {
            // Rejected acknowledgements and non-positive times throw `StaleConsent` before any
            // text is checked.
            if (!acknowledgement.isCurrentAndComplete() || nowMillis <= 0) {
                throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.StaleConsent)
            }
            val appV = validatedText(appVersion)
            val appB = validatedText(appBuild)
            // One consent instance at version 1 is shared by every acknowledged capability.
            // `associate` collapses duplicate capabilities into one key.
            val consent = WalletV2ExperimentalCapabilityConsent(
                version = 1,
                warningVersion = acknowledgement.warningVersion,
                acceptedAtMillis = nowMillis,
                appVersion = appV,
                appBuild = appB,
            )
            return WalletV2ExperimentalActivationRecord(
                recordType = RecordType,
                schemaVersion = SchemaVersion,
                walletRootTag = rootTag(walletRootId),
                activationId = activationId.toString().lowercase(Locale.ROOT),
                baseCatalogVersion = BaseCatalogVersion,
                acceptedCatalogVersion = acknowledgement.catalogVersion,
                baseWarningVersion = acknowledgement.warningVersion,
                activatedAtMillis = nowMillis,
                activatedAppVersion = appV,
                activatedAppBuild = appB,
                capabilityConsents = acknowledgement.capabilities.associate { capability ->
                    capability.wireValue to consent
                },
            ).validated(walletRootId)
        }

        // Domain-separated SHA-256 of the canonical root id, as lowercase hex.
        fun rootTag(walletRootId: String): String {
            val canonical = runCatching {
                UUID.fromString(walletRootId).toString().lowercase(Locale.ROOT)
            }.getOrElse {
                throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.InvalidRecord)
            }
            // A non-canonical root id, such as an uppercase one, is rejected rather than
            // normalized, so one wallet cannot produce two different tags.
            requireRecord(canonical == walletRootId)
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(RootTagDomain.toByteArray(Charsets.UTF_8))
            // A zero byte separates the domain string from the id before hashing. The 32-byte
            // digest becomes 64 hex characters, and `%02x` prints negative bytes as their unsigned
            // value, for example -1 as "ff".
            digest.update(0)
            digest.update(canonical.toByteArray(Charsets.UTF_8))
            return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        internal fun validatedText(value: String): String {
            // Text is trimmed first and then checked. For example, "  1.2 " is stored as "1.2",
            // while "   " fails as empty, and 22 three-byte characters (66 bytes) fail the 64-byte
            // limit.
            val redacted = value.trim()
            requireRecord(
                redacted.isNotEmpty()
                    && redacted.toByteArray(Charsets.UTF_8).size <= MaximumTextBytes
                    && redacted.none(Char::isISOControl),
            )
            return redacted
        }

        /**
         * Only lowercase ASCII letters, digits and underscore are allowed. Since every allowed
         * character is one byte, the limit is 64 characters.
         */
        internal fun isCapabilityId(value: String): Boolean =
            value.isNotEmpty()
                && value.toByteArray(Charsets.UTF_8).size <= MaximumTextBytes
                && value.all { character ->
                    character in 'a'..'z' || character in '0'..'9' || character == '_'
                }

        /**
         * Every failed shape check is reported as `InvalidRecord`, whatever the specific cause.
         */
        internal fun requireRecord(condition: Boolean) {
            if (!condition) {
                throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.InvalidRecord)
            }
        }

        private fun preferredConsent(
            lhs: WalletV2ExperimentalCapabilityConsent,
            rhs: WalletV2ExperimentalCapabilityConsent,
        ): WalletV2ExperimentalCapabilityConsent {
            // The preferred consent has the higher version, then the higher warning version, then
            // the earlier acceptance time, then the smaller app version and app build strings. For
            // example, (2, 1, t=500) beats (1, 3, t=100). A full tie returns `lhs`.
            val preferLhs = when {
                lhs.version != rhs.version -> lhs.version > rhs.version
                lhs.warningVersion != rhs.warningVersion -> lhs.warningVersion > rhs.warningVersion
                lhs.acceptedAtMillis != rhs.acceptedAtMillis ->
                    lhs.acceptedAtMillis < rhs.acceptedAtMillis
                lhs.appVersion != rhs.appVersion -> lhs.appVersion < rhs.appVersion
                else -> lhs.appBuild <= rhs.appBuild
            }
            return if (preferLhs) lhs else rhs
        }
    }
}
