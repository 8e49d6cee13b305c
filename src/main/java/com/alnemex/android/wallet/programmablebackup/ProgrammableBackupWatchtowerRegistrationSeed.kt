/*
 * Carries the canonical plan as bytes and UTF-8 text, its SHA-256 string, the owner key, two
 * optional preimages and a binding.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupWatchtowerRegistrationSeed(
    canonicalPlanJson: ByteArray,
    val canonicalPlanUtf8: String,
    val planSha256: String,
    val ownerPublicKeyHex: String,
    val warningRoutePreimageBase64Url: String?,
    val statusCapabilityPreimageBase64Url: String?,
    val binding: ProgrammableBackupWatchtowerPlanBinding,
) {
    /**
     * Copied at construction, so later edits to the caller's array don't reach the seed.
     */
    private val canonicalPlanJsonValue = canonicalPlanJson.copyOf()

    /**
     * Returns a fresh copy on each call, so callers can't alter the stored bytes.
     */
    fun canonicalPlanJson(): ByteArray = canonicalPlanJsonValue.copyOf()
}
