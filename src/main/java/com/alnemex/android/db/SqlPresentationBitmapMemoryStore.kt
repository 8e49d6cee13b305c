/*
 * Ties decoded bitmaps to an access scope built from the active identity and a retention
 * generation, and clears the cache whenever either changes. Identity switches and memory-pressure
 * callbacks take identityLock, clear or trim the cache, and publish the new scope on accessScopes.
 * Lookups give the cache a guard that runs the requested operation under the same lock only while
 * the caller's expected scope still equals the current one, and yields null otherwise.
 */
package com.alnemex.android.db

import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

internal class SqlPresentationBitmapMemoryStore(
    private val cache: SqlPresentationBitmapCache = SqlPresentationBitmapCache(),
) {
    private val identityLock = Any()
    private var activeIdentityScope: String? = null
    /**
     * Bumped on every identity change and every hard clear, so a scope captured earlier never
     * equals the current one even when the identity namespace is unchanged.
     */
    private var retentionGeneration = 0L
    private val accessScopes = MutableStateFlow(
        SqlPresentationBitmapCacheScope(namespace = "wallet:none", generation = 0L),
    )

    fun activateIdentity(identityScope: String?) {
        // Trims and lowercases the input, and blank or null becomes null, so " Foo " and "foo" are
        // one identity and "" means none.
        val normalized = identityScope?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
        synchronized(identityLock) {
            // Re-activating the same identity returns here, leaving the cache and the generation
            // untouched.
            if (activeIdentityScope == normalized) {
                return
            }
            activeIdentityScope = normalized
            cache.clearAll()
            retentionGeneration += 1
            accessScopes.value = currentAccessScopeLocked()
        }
    }

    fun onTrimMemory(level: Int) {
        when {
            // Level 15, or any level from 80 up, clears everything; levels 10 to 14 and 16 to 79,
            // such as 20 or 60, only trim; below 10 nothing happens.
            level >= highestCriticalTrimLevel || level == runningCriticalTrimLevel ->
                hardClear()
            level >= runningLowTrimLevel ->
                synchronized(identityLock) { cache.trimForMemoryPressure() }
        }
    }

    @Suppress("DEPRECATION")
    fun onLowMemory() {
        hardClear()
    }

    fun currentAccessScope(): SqlPresentationBitmapCacheScope =
        synchronized(identityLock) { currentAccessScopeLocked() }

    fun observeAccessScope(): Flow<SqlPresentationBitmapCacheScope> = accessScopes

    fun isCurrent(scope: SqlPresentationBitmapCacheScope): Boolean =
        synchronized(identityLock) { currentAccessScopeLocked() == scope }

    fun decode(
        identity: String,
        bytes: ByteArray?,
        surface: SqlPresentationBitmapSurface,
        expectedScope: SqlPresentationBitmapCacheScope = currentAccessScope(),
    ): SqlCompactBitmap? =
        cache.decode(identity, bytes, surface, expectedScope) { operation ->
            synchronized(identityLock) {
                // Checked again inside the lock, so a scope change between the caller reading its
                // scope and the operation running makes the guard return null instead of running
                // the operation.
                if (currentAccessScopeLocked() != expectedScope) null else operation()
            }
        }

    fun peekRetained(
        identity: String?,
        surface: SqlPresentationBitmapSurface,
        expectedScope: SqlPresentationBitmapCacheScope = currentAccessScope(),
    ): SqlCompactBitmap? =
        cache.peekRetained(identity, surface, expectedScope) { operation ->
            synchronized(identityLock) {
                if (currentAccessScopeLocked() != expectedScope) null else operation()
            }
        }

    fun retained(
        identity: String?,
        surface: SqlPresentationBitmapSurface,
        expectedScope: SqlPresentationBitmapCacheScope = currentAccessScope(),
    ): SqlCompactBitmap? =
        cache.retained(identity, surface, expectedScope) { operation ->
            synchronized(identityLock) {
                if (currentAccessScopeLocked() != expectedScope) null else operation()
            }
        }

    fun fallbackIdentity(prefix: String, bytes: ByteArray): String =
        cache.fallbackIdentity(prefix, bytes)

    private fun hardClear() {
        synchronized(identityLock) {
            cache.clearAll()
            retentionGeneration += 1
            // The namespace stays the same here; only the new generation makes scopes captured
            // earlier stale.
            accessScopes.value = currentAccessScopeLocked()
        }
    }

    private fun currentAccessScopeLocked(): SqlPresentationBitmapCacheScope {
        val identityScope = activeIdentityScope?.let { "wallet:$it" } ?: "wallet:none"
        return SqlPresentationBitmapCacheScope(
            namespace = identityScope,
            generation = retentionGeneration,
        )
    }

    private companion object {
        const val runningLowTrimLevel = 10
        const val runningCriticalTrimLevel = 15
        const val highestCriticalTrimLevel = 80
    }
}
