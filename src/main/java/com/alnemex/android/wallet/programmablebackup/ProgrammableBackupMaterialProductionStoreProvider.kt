/*
 * Lazily builds one RoomProgrammableBackupMaterialStore per provider and caches it in a volatile
 * field with double-checked locking on the provider itself. Creation first asks the database
 * provider whether its artifacts already exist. It then requests both keys, allowing their
 * creation only when no artifacts existed, and opens the database through databaseOpenScope. The
 * keys and opened database are wired into the store's codec, tagger and preflight. close() clears
 * the cache and closes the database provider, so a later get() runs creation again.
 */
package com.alnemex.android.wallet.programmablebackup

import android.content.Context

class ProgrammableBackupMaterialProductionStoreProvider(
    private val databaseProvider: ProgrammableBackupMaterialDatabaseProvider =
        ProgrammableBackupMaterialDatabaseProvider(),
    private val databaseOpenScope: (
        open: () -> ProgrammableBackupMaterialOpenedDatabase,
    ) -> ProgrammableBackupMaterialOpenedDatabase = { open ->
        open()
    },
    private val aesKeyAcquirer: ProgrammableBackupMaterialAesKeyAcquirer =
        AndroidKeystoreProgrammableBackupMaterialKeyProvider(),
    private val hmacKeyAcquirer: ProgrammableBackupMaterialHmacKeyAcquirer =
        AndroidKeystoreProgrammableBackupMaterialHmacKeyProvider(),
    private val snapshotPreflight: ProgrammableBackupMaterialSnapshotPreflight =
        NativeProgrammableBackupMaterialSnapshotPreflight,
) : AutoCloseable {
    @Volatile
    private var store: RoomProgrammableBackupMaterialStore? = null

    // Only applicationContext reaches create, so the cached store never holds an Activity context.
    fun get(context: Context): RoomProgrammableBackupMaterialStore =
        store ?: synchronized(this) {
            store ?: create(context.applicationContext).also { created ->
                store = created
            }
        }

    override fun close() {
        synchronized(this) {
            store = null
            databaseProvider.close()
        }
    }

    private fun create(context: Context): RoomProgrammableBackupMaterialStore {
        val artifactsExisted = databaseProvider.artifactsExist(context)
        val aesKey = aesKeyAcquirer.acquire(createIfAbsent = !artifactsExisted)
        val hmacKey = hmacKeyAcquirer.acquire(createIfAbsent = !artifactsExisted)
        val openedDatabase = databaseOpenScope {
            databaseProvider.open(context)
        }
        // The open reports whether artifacts existed before it ran. If that differs from the
        // earlier check, the keys were chosen for a different state, so the database is closed and
        // creation fails without caching anything.
        if (openedDatabase.artifactsExistedBeforeOpen != artifactsExisted) {
            databaseProvider.close()
            throw ProgrammableBackupMaterialProductionStoreException()
        }
        return RoomProgrammableBackupMaterialStore(
            database = openedDatabase.database,
            payloadCodec = Aes256GcmProgrammableBackupMaterialPayloadCodec { aesKey },
            lookupTagger = HmacSha256ProgrammableBackupMaterialLookupTagger { hmacKey },
            snapshotPreflight = snapshotPreflight,
        )
    }
}
