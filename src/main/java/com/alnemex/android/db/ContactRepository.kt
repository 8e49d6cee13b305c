/*
 * Stores contact rows and their direct-chat conversation rows in the Room database, and applies
 * local deletion tombstones and label-precedence rules when it does. The writers in upsertContact,
 * saveAddressOnlyContactAndConversation, promoteAddressOnlyAfterAuthenticatedModernProbeAck and
 * deleteContact run inside DirectChatPeerAuthorityRuntime.withPeerOperation, keyed by the trimmed
 * address. The multi-step writers also wrap their reads and writes in a Room transaction so that
 * tombstone checks and row changes commit together. Incoming names only fill empty fields, and a
 * label whose source is "manual" is kept against them. Deletion records tombstones through
 * AlneMexLocalTruthPolicy, which later writers check or clear before they write.
 */
package com.alnemex.android.db

import androidx.room.withTransaction
import com.alnemex.android.growth.DirectInviteRecoveryV3LocalConversationIdentity
import com.alnemex.android.profile.ProfileAvatarV2PeerLifecycle
import kotlinx.coroutines.flow.Flow

class ContactRepository(private val database: AlneMexDatabase) {
  fun observeContacts(): Flow<List<ContactEntity>> = database.contactDao().observeContacts()
  /**
   * Tries an exact key lookup first and then scans every stored contact, comparing without case.
   * For example, a query of " ABC " trims to "ABC", misses the exact lookup and then matches a
   * stored "abc".
   */
  suspend fun getContact(address: String): ContactEntity? {
    val normalized = address.trim()
    if (normalized.isEmpty()) return null
    database.contactDao().get(normalized)?.let { return it }
    return database.contactDao().listContacts().firstOrNull { it.address.equals(normalized, ignoreCase = true) }
  }

  suspend fun upsertContact(
    address: String,
    alias: String? = null,
    displayName: String? = null,
    displayNameSource: String? = null,
    knsDomain: String? = null,
    connectionKind: ContactConnectionKind? = null,
    nowMillis: Long = System.currentTimeMillis(),
    allowDeletedRevival: Boolean = true,
  ) {
    val normalizedAddress = address.trim()
    if (normalizedAddress.isEmpty()) return
    // Later writers for the same address go through the same peer operation, so they do not
    // interleave with this read-merge-write sequence.
    DirectChatPeerAuthorityRuntime.withPeerOperation(normalizedAddress) {
      // For a tombstoned address, allowDeletedRevival=false makes the call write nothing.
      // Otherwise the tombstone is cleared before the row is rebuilt, so the contact comes back.
      if (AlneMexLocalTruthPolicy.isContactDeleted(database, normalizedAddress)) {
        if (!allowDeletedRevival) {
          return@withPeerOperation
        }
        AlneMexLocalTruthPolicy.clearContactDeleted(database, normalizedAddress)
      }
        val existing = database.contactDao().get(normalizedAddress)
        // When displayNameSource is null, Kotlin's nullable equals returns false, so only a stored
        // "manual" source, in any case, counts as a manual label.
        val manualLabel = existing?.displayNameSource.equals("manual", ignoreCase = true)
        // Blank values and technical contextual aliases become null, so they can never replace or
        // fill a name.
        val normalizedAlias = alias?.trim()?.takeIf { it.isNotEmpty() && !isAlneMexTechnicalContextualAliasForRepository(it) }
        val normalizedDisplayName = displayName?.trim()?.takeIf { it.isNotEmpty() && !isAlneMexTechnicalContextualAliasForRepository(it) }
        // A manual label keeps the stored alias even when it is null. Otherwise a stored alias
        // wins and the incoming one only fills a gap. For example, a stored "Bo" from sync stays
        // "Bo" when "Bob" arrives.
        val resolvedAlias = when {
          manualLabel -> existing?.alias
          existing?.alias != null -> existing.alias
          else -> normalizedAlias
        }
        val resolvedDisplayName = when {
          manualLabel -> existing?.displayName
          existing?.displayName != null -> existing.displayName
          else -> normalizedDisplayName
        }
        val resolvedDisplayNameSource = when {
          manualLabel -> existing?.displayNameSource
          existing?.displayNameSource != null -> existing.displayNameSource
          // The source becomes "sync" only when a new display name is adopted and no source was
          // supplied.
          normalizedDisplayName != null -> displayNameSource ?: "sync"
          else -> null
        }
        // A non-null domain replaces the stored one. This path cannot clear a domain;
        // updateKnsDomain can.
        val resolvedKnsDomain = knsDomain ?: existing?.knsDomain
        // The row is rebuilt whole, so createdAtMillis is kept from the stored row and
        // connectionKind comes from ContactConnectionKind.merge of the old and new kinds.
        val updated = ContactEntity(
          address = normalizedAddress,
          alias = resolvedAlias,
          displayName = resolvedDisplayName,
          displayNameSource = resolvedDisplayNameSource,
          knsDomain = resolvedKnsDomain,
          connectionKind = ContactConnectionKind.merge(existing?.connectionKind, connectionKind),
          createdAtMillis = existing?.createdAtMillis ?: nowMillis,
          updatedAtMillis = nowMillis,
        )
        // LocalDataUpsertNoOpPolicy decides whether the rebuilt row differs enough from the stored
        // one to be written.
        if (LocalDataUpsertNoOpPolicy.contactUnchanged(existing, updated)) return@withPeerOperation
        database.contactDao().upsert(updated)
    }
  }

  suspend fun saveAddressOnlyContactAndConversation(
    address: String,
    conversationId: String,
    alias: String? = null,
    displayName: String? = null,
    displayNameSource: String? = null,
    knsDomain: String? = null,
    nowMillis: Long = System.currentTimeMillis(),
  ) {
    val normalizedAddress = address.trim()
    val normalizedConversationId = conversationId.trim()
    if (normalizedAddress.isEmpty() || normalizedConversationId.isEmpty()) return
    DirectChatPeerAuthorityRuntime.withPeerOperation(normalizedAddress) {
      // The transaction makes the tombstone clears and both upserts commit or roll back as one
      // unit.
      database.withTransaction {
        // The deleted flag is read before clearContactDeleted, because after the clear it could no
        // longer be seen.
        val contactWasDeleted = AlneMexLocalTruthPolicy.isContactDeleted(database, normalizedAddress)
        AlneMexLocalTruthPolicy.clearContactDeleted(database, normalizedAddress)
        AlneMexLocalTruthPolicy.clearConversationDeleted(database, normalizedConversationId, normalizedAddress)
        val storedContact = database.contactDao().get(normalizedAddress)
        // A contact that was locally deleted does not pass its old fields on.
        val existingContact = storedContact.takeUnless { contactWasDeleted }
        val existingConversation = database.conversationDao().get(normalizedConversationId)
        val manualLabel = existingContact?.displayNameSource.equals("manual", ignoreCase = true)
        val normalizedAlias = alias?.trim()?.takeIf { it.isNotEmpty() && !isAlneMexTechnicalContextualAliasForRepository(it) }
        val normalizedDisplayName = displayName?.trim()?.takeIf { it.isNotEmpty() && !isAlneMexTechnicalContextualAliasForRepository(it) }
        val resolvedAlias = when {
          manualLabel -> existingContact?.alias
          existingContact?.alias != null -> existingContact.alias
          else -> normalizedAlias
        }
        val resolvedDisplayName = when {
          manualLabel -> existingContact?.displayName
          existingContact?.displayName != null -> existingContact.displayName
          else -> normalizedDisplayName
        }
        val resolvedDisplayNameSource = when {
          manualLabel -> existingContact?.displayNameSource
          existingContact?.displayNameSource != null -> existingContact.displayNameSource
          normalizedDisplayName != null -> displayNameSource ?: "sync"
          else -> null
        }
        val resolvedKnsDomain = knsDomain ?: existingContact?.knsDomain
        // A contact with no usable previous row starts as AddressOnly, and that includes one
        // revived from deletion. Otherwise its stored kind is kept unchanged.
        val updatedContact = ContactEntity(
          address = normalizedAddress,
          alias = resolvedAlias,
          displayName = resolvedDisplayName,
          displayNameSource = resolvedDisplayNameSource,
          knsDomain = resolvedKnsDomain,
          connectionKind = existingContact?.connectionKind ?: ContactConnectionKind.AddressOnly,
          createdAtMillis = existingContact?.createdAtMillis ?: nowMillis,
          updatedAtMillis = nowMillis,
        )
        // The conversation keeps its stored alias if that alias is non-blank and not technical,
        // and otherwise takes the incoming alias. Its createdAtMillis and lastMessageAtMillis are
        // carried over.
        val updatedConversation = ConversationEntity(
          id = normalizedConversationId,
          peerAddress = normalizedAddress,
          alias = existingConversation?.alias?.trim()?.takeUnless { it.isEmpty() || isAlneMexTechnicalContextualAliasForRepository(it) }
            ?: normalizedAlias,
          createdAtMillis = existingConversation?.createdAtMillis ?: nowMillis,
          lastMessageAtMillis = existingConversation?.lastMessageAtMillis,
        )
        // The comparison uses storedContact rather than existingContact, so a row revived from
        // deletion is still checked against what is actually in the table.
        if (!LocalDataUpsertNoOpPolicy.contactUnchanged(storedContact, updatedContact)) {
          database.contactDao().upsert(updatedContact)
        }
        if (!LocalDataUpsertNoOpPolicy.conversationUnchanged(existingConversation, updatedConversation)) {
          database.conversationDao().upsert(updatedConversation)
        }
      }
    }
  }

  /**
   * Returns true only when this call changed the contact from AddressOnly to Connected.
   */
  suspend fun promoteAddressOnlyAfterAuthenticatedModernProbeAck(
    address: String,
    ackAtMillis: Long,
    lastModernProbeSentAtMillis: Long,
    expectedContactCreatedAtMillis: Long,
  ): Boolean {
    val normalizedAddress = address.trim()
    // Any timestamp that is zero or negative rejects the acknowledgement before the database is
    // touched.
    if (normalizedAddress.isEmpty() || ackAtMillis <= 0L || lastModernProbeSentAtMillis <= 0L || expectedContactCreatedAtMillis <= 0L) {
      return false
    }
    return DirectChatPeerAuthorityRuntime.withPeerOperation(normalizedAddress) {
      database.withTransaction {
        if (AlneMexLocalTruthPolicy.isContactDeleted(database, normalizedAddress)) return@withTransaction false
        val existing = database.contactDao().get(normalizedAddress) ?: return@withTransaction false
        if (existing.connectionKind != ContactConnectionKind.AddressOnly) return@withTransaction false
        // The creation time must match the one the caller expected, so a contact that was deleted
        // and created again after the probe is not promoted.
        if (existing.createdAtMillis != expectedContactCreatedAtMillis) return@withTransaction false
        // The acknowledgement may not be older than the contact or the probe. For example, with
        // createdAt 1000, probe 1500 and ack 1400, the call returns false.
        if (ackAtMillis < existing.createdAtMillis || ackAtMillis < lastModernProbeSentAtMillis) return@withTransaction false
        // maxOf keeps updatedAtMillis from moving backward. For example, with stored 2000 and ack
        // 1800, the value stays 2000.
        database.contactDao().upsert(
          existing.copy(
            connectionKind = ContactConnectionKind.Connected,
            updatedAtMillis = maxOf(existing.updatedAtMillis, ackAtMillis),
          ),
        )
        true
      }
    }
  }

  suspend fun updateKnsDomain(
    address: String,
    knsDomain: String?,
    nowMillis: Long = System.currentTimeMillis(),
  ) {
    val normalizedAddress = address.trim()
    if (normalizedAddress.isEmpty()) return
    // A blank domain becomes null, so passing one clears the stored domain.
    val normalizedKns = knsDomain?.trim()?.takeIf { it.isNotEmpty() }
    val dao = database.contactDao()
    val existing = dao.get(normalizedAddress)
    // This also returns when there is no row and the domain is null, so clearing the domain of an
    // unknown address creates nothing.
    if (existing?.knsDomain == normalizedKns) return
    // Without an existing row, a connected contact is created for the domain.
    dao.upsert(
      ContactEntity(
        address = normalizedAddress,
        alias = existing?.alias,
        displayName = existing?.displayName,
        displayNameSource = existing?.displayNameSource,
        knsDomain = normalizedKns,
        connectionKind = existing?.connectionKind ?: ContactConnectionKind.Connected,
        createdAtMillis = existing?.createdAtMillis ?: nowMillis,
        updatedAtMillis = nowMillis,
      ),
    )
  }

  /**
   * The address is passed through as given, without the trimming the other methods apply.
   */
  suspend fun isLocallyDeleted(address: String): Boolean {
    return AlneMexLocalTruthPolicy.isContactDeleted(database, address)
  }

  suspend fun setManualDisplayName(
    address: String,
    displayName: String?,
    nowMillis: Long = System.currentTimeMillis(),
  ) {
    val normalizedAddress = address.trim()
    if (normalizedAddress.isEmpty()) return
    // A blank name or a technical alias counts as a request to remove the name.
    val normalizedDisplayName = displayName?.trim()?.takeIf { it.isNotEmpty() && !isAlneMexTechnicalContextualAliasForRepository(it) }
    val existing = database.contactDao().get(normalizedAddress)
    val manualLabel = existing?.displayNameSource.equals("manual", ignoreCase = true)
    val updated = ContactEntity(
      address = normalizedAddress,
      alias = when {
        // A valid name overwrites both alias and displayName and marks them "manual", so later
        // sync upserts keep the name.
        normalizedDisplayName != null -> normalizedDisplayName
        // Removing a name clears the fields only when the current label is manual. A name that
        // came from sync is left as it is.
        manualLabel -> null
        else -> existing?.alias
      },
      displayName = when {
        normalizedDisplayName != null -> normalizedDisplayName
        manualLabel -> null
        else -> existing?.displayName
      },
      displayNameSource = when {
        normalizedDisplayName != null -> "manual"
        manualLabel -> null
        else -> existing?.displayNameSource
      },
      knsDomain = existing?.knsDomain,
      connectionKind = existing?.connectionKind ?: ContactConnectionKind.Connected,
      createdAtMillis = existing?.createdAtMillis ?: nowMillis,
      updatedAtMillis = nowMillis,
    )
    if (LocalDataUpsertNoOpPolicy.contactUnchanged(existing, updated)) return
    database.contactDao().upsert(updated)
  }

  /**
   * The one-argument form always records a tombstone.
   */
  suspend fun deleteContact(address: String): Int {
    return deleteContact(address, recordTombstone = true)
  }

  suspend fun deleteContact(address: String, recordTombstone: Boolean): Int {
    val normalizedAddress = address.trim()
    if (normalizedAddress.isEmpty()) return 0
    return DirectChatPeerAuthorityRuntime.withPeerOperation(normalizedAddress) {
      var rowsDeleted = 0
      database.withTransaction {
        val hasMarker = hasDirectInviteD6TupleMarker(database, normalizedAddress)
        // A protected invite tuple is only removed when a tombstone is recorded.
        if (hasMarker && !recordTombstone) {
          return@withTransaction
        }
        // When the marker is present, the whole invite tuple is removed. A null result throws, and
        // that ends the transaction with a rollback, so nothing is deleted.
        val d6Removal = if (hasMarker) {
          removeDirectInviteD6WholeTuple(database, normalizedAddress)
            ?: throw DirectInviteD6LocalStateConflictException("contact_delete_missing_tuple")
        } else {
          null
        }
        if (recordTombstone) {
          // The tombstone is written inside the same transaction as the row deletion, so a later
          // upsert sees either both or neither.
          AlneMexLocalTruthPolicy.markContactDeleted(database, normalizedAddress)
          if (d6Removal != null) {
            // The recovery conversation is tombstoned only when an invite tuple was removed, and
            // its id is derived from the address.
            AlneMexLocalTruthPolicy.markConversationDeleted(
              database,
              DirectInviteRecoveryV3LocalConversationIdentity.id(normalizedAddress),
            )
          }
          AlneMexLocalTruthPolicy.resetContactRequestDecisionStateForDeletedContact(database, normalizedAddress)
        }
        // With a tuple removal, the count is the sum of the contact and conversation rows it
        // removed. Otherwise it is whatever the contact delete returns.
        rowsDeleted = if (d6Removal != null) {
          d6Removal.contactRows + d6Removal.conversationRows
        } else {
          database.contactDao().delete(normalizedAddress)
        }
      }
      // The avatar lifecycle hook runs after the transaction has committed, and only when a
      // tombstone was requested.
      if (recordTombstone) {
        ProfileAvatarV2PeerLifecycle.onContactDeleted(normalizedAddress)
      }
      rowsDeleted
    }
  }

  /** True for a stored contact of the connected kind; address-only and unknown peers are not. */
  suspend fun isConnected(address: String): Boolean =
    getContact(address)?.connectionKind == ContactConnectionKind.Connected
}
