package com.alnemex.android.ui.wallet

/**
 * All or nothing: every candidate is prepared, then all are published together. If preparing or
 * publishing throws, every candidate is rolled back and the failure is rethrown.
 */
internal suspend fun <C, D> runAtomicComposerArchiveBatch(
    candidates: List<C>,
    preparePersisted: suspend (C) -> D,
    publishPersisted: suspend (List<D>) -> Unit,
    rollbackPublished: suspend (List<C>) -> Unit,
): List<D> {
    try {
        val persisted = candidates.map { preparePersisted(it) }
        publishPersisted(persisted)
        return persisted
    } catch (error: Throwable) {
        rollbackPublished(candidates)
        throw error
    }
}
