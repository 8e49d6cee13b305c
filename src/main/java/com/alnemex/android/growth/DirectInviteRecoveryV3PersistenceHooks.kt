package com.alnemex.android.growth

/**
 * Injection points for the v3 atomic file contract.
 *
 * [None] leaves every step unchanged; the readback hooks return the observed bytes as given.
 */
interface DirectInviteRecoveryV3PersistenceHooks {
    /**
     * Every hook defaults to a no-op, so an implementation overrides only the steps it needs.
     */
    fun beforeTemporaryFileSync() {}
    fun afterTemporaryFileSync() {}
    fun afterAtomicReplace() {}
    fun beforeParentDirectorySync() {}
    fun afterParentDirectorySyncBeforeReadback() {}
    fun afterPurgeTombstoneRename() {}
    fun afterPurgeTombstoneDelete() {}

    /** Called immediately before the file lock is acquired. */
    fun immediatelyBeforeFileLockAcquire() {}

    /**
     * The returned value is what the final readback treats as the observed digest.
     */
    fun observedFinalReadbackSha256(actual: ByteArray): ByteArray = actual

    fun observedFinalReadbackBytes(actual: ByteArray): ByteArray = actual

    data object None : DirectInviteRecoveryV3PersistenceHooks
}
