/*
 * Saves per-peer aliases through the database's alias DAO; upsert trims input, reuses a matching
 * row's creation time and merged source, and skips writes the no-op policy deems unchanged.
 */
package com.alnemex.android.db

class ContextualAliasRepository(private val database: AlneMexDatabase) {
  suspend fun listAliases(): List<ContextualAliasEntity> {
    return database.contextualAliasDao().listAliases()
  }

  suspend fun upsertAlias(
    peerAddress: String,
    alias: String,
    source: String,
    nowMillis: Long = System.currentTimeMillis(),
  ): Boolean {
    val normalizedPeerAddress = peerAddress.trim()
    val normalizedAlias = alias.trim()
    // Whitespace-only values count as empty and are rejected before any database access.
    if (normalizedPeerAddress.isEmpty() || normalizedAlias.isEmpty()) {
      return false
    }

    val dao = database.contextualAliasDao()
    // A match needs both peer and alias, so one peer may hold several aliases.
    val existing = dao.listForPeer(normalizedPeerAddress).firstOrNull {
      it.peerAddress == normalizedPeerAddress && it.alias == normalizedAlias
    }
    val nextEntity = ContextualAliasEntity(
      peerAddress = normalizedPeerAddress,
      alias = normalizedAlias,
      source = LocalDataUpsertNoOpPolicy.resolvedContextualAliasSource(existing?.source, source),
      createdAtMillis = existing?.createdAtMillis ?: nowMillis,
      updatedAtMillis = nowMillis,
    )
    if (LocalDataUpsertNoOpPolicy.contextualAliasUnchanged(existing, nextEntity)) {
      return false
    }
    database.contextualAliasDao().upsert(nextEntity)
    // True only on insert; updating an existing row also returns false.
    return existing == null
  }
}
