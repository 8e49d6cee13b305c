/*
 * Declares the storage calls a vault needs: preflight, capped read, exclusive lock, and replace or
 * purge checked against an expected SHA-256.
 */
package com.alnemex.android.growth

internal interface DirectInviteRecoveryV3VaultPersistence {
    fun preflightWithoutCreatingArtifacts(): DirectInviteRecoveryV3StoragePreflight
    fun readBounded(maximumBytes: Int): DirectInviteRecoveryV3RawRead
    /**
     * Generic, so the block's own result passes straight back to the caller.
     */
    fun <T> withExclusiveFileLock(block: () -> T): T
    fun replaceAndConfirm(
        bytes: ByteArray,
        expectedSha256: ByteArray,
        maximumBytes: Int,
    ): DirectInviteRecoveryV3DurabilityResult

    fun purgeAndConfirm(
        expectedBytes: ByteArray,
        expectedSha256: ByteArray,
        maximumBytes: Int,
    ): DirectInviteRecoveryV3DurabilityResult
}
