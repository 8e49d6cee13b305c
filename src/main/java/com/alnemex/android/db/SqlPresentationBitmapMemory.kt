/*
 * Gives the process one shared bitmap memory by forwarding every call to a single private store,
 * so identity switches, memory-pressure callbacks and bitmap lookups all go through one cache, one
 * lock and one access scope.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.Flow

internal object SqlPresentationBitmapMemory {
    /**
     * Created once with the object, so every caller works against the same cache and scope state.
     */
    private val store = SqlPresentationBitmapMemoryStore()

    fun activateIdentity(identityScope: String?) {
        store.activateIdentity(identityScope)
    }

    fun onTrimMemory(level: Int) {
        store.onTrimMemory(level)
    }

    fun onLowMemory() {
        store.onLowMemory()
    }

    fun currentAccessScope(): SqlPresentationBitmapCacheScope {
        return store.currentAccessScope()
    }

    fun observeAccessScope(): Flow<SqlPresentationBitmapCacheScope> {
        return store.observeAccessScope()
    }

    fun isCurrent(scope: SqlPresentationBitmapCacheScope): Boolean {
        return store.isCurrent(scope)
    }

    /**
     * The default scope is read when this call is made; a caller that captured a scope earlier can
     * pass it, so the store's scope check compares against that older value instead.
     */
    fun decode(
        identity: String,
        bytes: ByteArray?,
        surface: SqlPresentationBitmapSurface,
        expectedScope: SqlPresentationBitmapCacheScope = currentAccessScope(),
    ): SqlCompactBitmap? {
        return store.decode(identity, bytes, surface, expectedScope)
    }

    fun retained(
        identity: String?,
        surface: SqlPresentationBitmapSurface,
        expectedScope: SqlPresentationBitmapCacheScope = currentAccessScope(),
    ): SqlCompactBitmap? {
        return store.retained(identity, surface, expectedScope)
    }

    fun peekRetained(
        identity: String?,
        surface: SqlPresentationBitmapSurface,
        expectedScope: SqlPresentationBitmapCacheScope = currentAccessScope(),
    ): SqlCompactBitmap? {
        return store.peekRetained(identity, surface, expectedScope)
    }

    fun fallbackIdentity(prefix: String, bytes: ByteArray): String {
        return store.fallbackIdentity(prefix, bytes)
    }
}
