/*
 * Caches KNS profiles in the app database, running each call on the IO dispatcher. A write
 * replaces the profile and its domain rows, then reads the stored snapshot back in the same
 * transaction and checks it against the input.
 */
package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.KnsProfileDomainEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KnsProfileSqlStore(context: Context) {
    private val appContext = context.applicationContext
    private val database: AlneMexDatabase
        get() = AlneMexDatabaseProvider.get(appContext)

    suspend fun get(address: String): KnsProfileInfo? =
        withContext(Dispatchers.IO) {
            database.knsProfileCacheDao().snapshot(address)?.let { snapshot ->
                snapshot.profile.toModel(snapshot.domains)
            }
        }

    suspend fun replaceAndReadBack(info: KnsProfileInfo): KnsProfileInfo =
        withContext(Dispatchers.IO) {
            val profile = info.toEntity()
            val domains =
                info.domains.mapIndexed { index, domain ->
                    KnsProfileDomainEntity(
                        address = profile.address,
                        position = index,
                        fullName = domain.fullName,
                        inscriptionId = domain.inscriptionId,
                        status = domain.status,
                    )
                }
            // Assigned inside the transaction lambda, so it must be a var, which prevents a smart
            // cast.
            var readBack: KnsProfileInfo? = null
            database.runInTransaction {
                database.knsProfileCacheDao().replace(profile, domains)
                readBack =
                    database.knsProfileCacheDao().snapshot(profile.address)?.let { snapshot ->
                        snapshot.profile.toModel(snapshot.domains)
                    }
            }
            // Data class equality compares every field, including domain order and
            // fetchedAtMillis. The address comes from the entity, and any difference throws
            // IllegalStateException.
            check(readBack == info.copy(address = profile.address)) {
                "KNS SQL readback mismatch."
            }
            // A null readBack has already failed the check above, so this line only narrows the
            // type.
            requireNotNull(readBack)
        }

    suspend fun delete(address: String) {
        withContext(Dispatchers.IO) {
            database.knsProfileCacheDao().delete(address)
        }
    }
}
