/*
 * Defines the rules for a stored high-water mark of verified guarded-mainnet configs. candidate
 * checks a verified config against a scope and the observation time and turns it into a mark;
 * disposition compares that mark with the current snapshot and returns Inserted, Unchanged,
 * Observed or Advanced, or fails on a rollback or conflict. recordPreimage turns a snapshot and a
 * 32-byte scope digest from scopeDigest into a fixed field order. validMark, validSnapshot and
 * validKeyId hold the shape rules that disposition and recordPreimage enforce.
 */
package com.alnemex.android.wallet

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest

internal object GuardedMainnetHighWaterContract {
    const val SchemaVersion = 1
    const val DigestBytes = 32
    const val MacBytes = 32
    /**
     * Matches the id = 1 row that the DAO queries read and update.
     */
    const val SingletonId = 1
    /**
     * Counts UTF-8 bytes, not characters, as checked in validKeyId.
     */
    const val MaximumKeyIdBytes = 96
    /**
     * Each encoding starts with its own domain string followed by a zero byte, so scope and record
     * preimages begin with different prefixes.
     */
    const val ScopeDomain = "alnemex-wallet-v2-guarded-mainnet-high-water-scope-v1"
    const val RecordDomain = "alnemex-wallet-v2-guarded-mainnet-high-water-record-v1"
    /**
     * Written in place of the two digest fields when a snapshot has no mark, so those fields stay
     * 32 bytes wide.
     */
    val zeroDigest = ByteArray(DigestBytes)

    /**
     * Returns SHA-256 over the domain, a zero byte, six length-prefixed strings, two constant
     * longs, the root count and each root. Roots are written in key-id order, so maps holding
     * {"b", "a"} in either insertion order hash the same.
     */
    fun scopeDigest(
        audience: String,
        environment: String,
        platform: String,
        trustRoots: Map<String, ByteArray>,
    ): ByteArray = MessageDigest.getInstance("SHA-256").digest(
        ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.write(ScopeDomain.encodeToByteArray())
                output.writeByte(0)
                listOf(
                    "alnemex-wallet-v2-guarded-mainnet-config-v1",
                    "alnemex-wallet-v2-guarded-mainnet-config-signature-v1",
                    "ed25519",
                    audience,
                    environment,
                    platform,
                ).forEach { output.writeLengthPrefixed(it.encodeToByteArray()) }
                // These two constant values are part of every scope, so changing either one
                // changes every digest.
                output.writeLong(1L)
                output.writeLong(1L)
                output.writeShort(trustRoots.size)
                // Each public key digest is written raw after its length-prefixed key id.
                trustRoots.toSortedMap().forEach { (keyId, publicKeyDigest) ->
                    output.writeLengthPrefixed(keyId.encodeToByteArray())
                    output.write(publicKeyDigest)
                }
            }
            // Read after the DataOutputStream is closed, which flushes it; ByteArrayOutputStream
            // keeps its contents after close.
            bytes.toByteArray()
        },
    )

    fun candidate(
        config: VerifiedGuardedMainnetConfig,
        scope: GuardedMainnetHighWaterScope,
        observedAtMillis: Long,
    ): GuardedMainnetHighWaterMark {
        val payload = config.payload
        // The scope check comes first, so a config from another scope fails with ScopeMismatch
        // even if its times are also bad.
        if (!scope.contains(config)) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.ScopeMismatch)
        }
        // Every failure in this combined check reports InvalidObservationTime, including bad
        // revision, key id or signer digest. issuedAt may be at most 300,000 ms ahead of the
        // observation: with observed 1,000,000,000, issued 1,000,200,000 passes and 1,000,400,000
        // fails.
        if (observedAtMillis <= 0L ||
            payload.issuedAtMillis <= 0L ||
            payload.expiresAtMillis <= payload.issuedAtMillis ||
            observedAtMillis >= payload.expiresAtMillis ||
            (payload.issuedAtMillis > observedAtMillis &&
                payload.issuedAtMillis - observedAtMillis > 300_000L) ||
            config.revision < 1L ||
            !validKeyId(config.keyId) ||
            config.signerPublicKeyDigest.size != DigestBytes
        ) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.InvalidObservationTime)
        }
        return GuardedMainnetHighWaterMark(
            revision = config.revision,
            envelopeDigest = MessageDigest.getInstance("SHA-256").digest(config.envelopeBytes),
            signingKeyId = config.keyId,
            signerPublicKeyDigest = config.signerPublicKeyDigest,
            issuedAtMillis = payload.issuedAtMillis,
            expiresAtMillis = payload.expiresAtMillis,
        )
    }

    fun disposition(
        current: GuardedMainnetHighWaterSnapshot,
        candidate: GuardedMainnetHighWaterMark,
        observedAtMillis: Long,
    ): GuardedMainnetHighWaterDisposition {
        // Checks run in a fixed order: shape, clock, empty record, revision, then issued time.
        if (!validSnapshot(current) || !validMark(candidate)) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
        }

        // An observation equal to the highest one seen so far is allowed; only a strictly earlier
        // one fails.
        if (observedAtMillis < current.highestObservedAtMillis) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.ClockRollback)
        }
        // Any valid snapshot without a mark accepts the candidate, whatever its revision.
        val currentMark = current.mark ?: return GuardedMainnetHighWaterDisposition.Inserted
        if (candidate.revision < currentMark.revision) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.RevisionRollback)
        }
        if (candidate.revision == currentMark.revision) {
            // The envelope is compared before the other fields, so a differing envelope reports
            // RevisionConflict rather than CorruptRecord.
            if (!candidate.envelopeDigest.contentEquals(currentMark.envelopeDigest)) {
                guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.RevisionConflict)
            }
            // An identical envelope digest paired with different key, signer or times is treated
            // as a corrupt record.
            if (candidate.signingKeyId != currentMark.signingKeyId ||
                !candidate.signerPublicKeyDigest.contentEquals(currentMark.signerPublicKeyDigest) ||
                candidate.issuedAtMillis != currentMark.issuedAtMillis ||
                candidate.expiresAtMillis != currentMark.expiresAtMillis
            ) {
                guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
            }
            // With highest 5,000, observed 5,000 gives Unchanged and observed 6,000 gives
            // Observed.
            return if (observedAtMillis == current.highestObservedAtMillis) {
                GuardedMainnetHighWaterDisposition.Unchanged
            } else {
                GuardedMainnetHighWaterDisposition.Observed
            }
        }
        // A higher revision with an equal issuedAt passes; expiry and signing key are not compared
        // on this path.
        if (candidate.issuedAtMillis < currentMark.issuedAtMillis) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.IssuedTimeRollback)
        }
        return GuardedMainnetHighWaterDisposition.Advanced
    }

    fun recordPreimage(
        scopeDigest: ByteArray,
        snapshot: GuardedMainnetHighWaterSnapshot,
    ): ByteArray {
        if (scopeDigest.size != DigestBytes || !validSnapshot(snapshot)) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
        }
        val mark = snapshot.mark
        // The field order here defines the record bytes, so reordering or adding fields changes
        // every preimage.
        return ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.write(RecordDomain.encodeToByteArray())
                output.writeByte(0)
                output.writeLong(SchemaVersion.toLong())
                output.writeLong(SingletonId.toLong())
                // The presence flag marks an absent mark directly, apart from the placeholder
                // fields that follow.
                output.writeLong(if (mark == null) 0L else 1L)
                output.write(scopeDigest)
                output.writeLong(mark?.revision ?: 0L)
                output.write(mark?.envelopeDigest ?: zeroDigest)
                output.writeLengthPrefixed((mark?.signingKeyId ?: "").encodeToByteArray())
                output.write(mark?.signerPublicKeyDigest ?: zeroDigest)
                output.writeLong(mark?.issuedAtMillis ?: 0L)
                output.writeLong(mark?.expiresAtMillis ?: 0L)
                // The observed time and the generation are included, so each update that changes
                // either one yields different bytes.
                output.writeLong(snapshot.highestObservedAtMillis)
                output.writeLong(snapshot.generation)
            }
            bytes.toByteArray()
        }
    }

    fun validMark(mark: GuardedMainnetHighWaterMark): Boolean =
        mark.revision >= 1L &&
            mark.envelopeDigest.size == DigestBytes &&
            validKeyId(mark.signingKeyId) &&
            mark.signerPublicKeyDigest.size == DigestBytes &&
            mark.issuedAtMillis >= 1L &&
            mark.expiresAtMillis > mark.issuedAtMillis

    /**
     * Accepts either the untouched state (highest 0, generation 0, no mark) or a state where both
     * counters are nonzero. Highest 0 with generation 3 is rejected. A nonzero state may still
     * have no mark.
     */
    fun validSnapshot(snapshot: GuardedMainnetHighWaterSnapshot): Boolean =
        snapshot.highestObservedAtMillis >= 0L &&
            snapshot.generation >= 0L &&
            (
                (snapshot.highestObservedAtMillis == 0L && snapshot.generation == 0L && snapshot.mark == null) ||
                    (snapshot.highestObservedAtMillis != 0L && snapshot.generation != 0L)
            ) &&
            (snapshot.mark == null || validMark(snapshot.mark))

    /**
     * Non-ASCII characters encode to bytes of 128 or more, which match no allowed value. So "abc"
     * passes, and "Abc" fails on its first byte.
     */
    fun validKeyId(keyId: String): Boolean {
        val bytes = keyId.encodeToByteArray()
        return bytes.isNotEmpty() &&
            bytes.size <= MaximumKeyIdBytes &&
            bytes[0].lowercaseAsciiOrDigit() &&
            bytes.drop(1).all {
                // After the first byte, three extra byte values are also allowed.
                it.lowercaseAsciiOrDigit() || it == 45.toByte() || it == 46.toByte() || it == 95.toByte()
            }
    }

    private fun DataOutputStream.writeLengthPrefixed(value: ByteArray) {
        // The 2-byte prefix caps values at 65,535 bytes; longer values fail with InvalidContext.
        if (value.size > 0xffff) guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.InvalidContext)
        writeShort(value.size)
        write(value)
    }

    private fun Byte.lowercaseAsciiOrDigit(): Boolean {
        // Masking maps the signed byte to 0..255 before it is compared with the digit range 48..57
        // and the lowercase range 97..122.
        val value = toInt() and 0xff
        return value in 48..57 || value in 97..122
    }
}
