/*
 * Decides which peer addresses count as trusted for push handling, using the contact,
 * contact-request, conversation, alias and message tables. A peer passes only with a connected
 * contact plus an accepted request, a conversation holding a stored message, or a direct-invite
 * fast-handoff match. trustedPeerAddresses builds the whole set at once, while isTrustedPeer
 * checks one address with early exits. Both compare addresses through normalizeAddress, and the
 * top-level helper intersects three per-address tests over rows already loaded by the caller.
 */
package com.alnemex.android.push

import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.AlneMexDatabase
import java.util.Locale
import com.alnemex.android.db.ContextualAliasEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.growth.DirectInviteRecoveryV3LocalConversationIdentity

object AlneMexPushPeerTrust {
    /**
     * Candidates come from accepted requests, conversations with at least one message (a non-null
     * max creation time) and fast-handoff addresses. Only non-empty ones also in the connected set
     * survive, so an accepted request for an unconnected contact yields nothing. Duplicates
     * collapse in toSet.
     */
    suspend fun trustedPeerAddresses(database: AlneMexDatabase): Set<String> {
        val requests = database.contactRequestDao().listRequests()
        val acceptedRequestAddresses = requests
            .filter { ContactRequestStatus.canonical(it.status) == ContactRequestStatus.Accepted }
            .map { normalizeAddress(it.peerAddress) }
        val contacts = database.contactDao().listContacts()
        val connectedAddresses = contacts
            .filter { ContactConnectionEligibilityPolicy.isConnected(it) }
            .map { normalizeAddress(it.address) }
            .filter { address -> address.isNotEmpty() }
            .toSet()

        val conversations = database.conversationDao().listConversations()
        val aliases = database.contextualAliasDao().listAliases()
        val directHandoffAddresses = directInviteFastHandoffPeerAddresses(
            contacts = contacts,
            conversations = conversations,
            aliases = aliases,
        )
        // Runs one message query per conversation, so cost grows with the number of conversations.
        val messageAddresses = conversations
            .filter { conversation ->
                database.messageDao().maxCreatedAtMillisForConversation(conversation.id) != null
            }
            .map { conversation -> normalizeAddress(conversation.peerAddress) }
        return (acceptedRequestAddresses + messageAddresses + directHandoffAddresses)
            .filter { address -> address.isNotEmpty() }
            .filter { address -> address in connectedAddresses }
            .toSet()
    }

    /**
     * Applies the rule of trustedPeerAddresses to a single address. The connection check comes
     * first, then accepted request, fast handoff and messages, each returning as soon as it holds.
     * A blank input returns false before any query.
     */
    suspend fun isTrustedPeer(database: AlneMexDatabase, peerAddress: String): Boolean {
        val normalizedPeer = normalizeAddress(peerAddress)
        if (normalizedPeer.isEmpty()) {
            return false
        }
        val contacts = database.contactDao().listContacts()
        val contactIsConnected = contacts.any { contact ->
            normalizeAddress(contact.address) == normalizedPeer &&
                ContactConnectionEligibilityPolicy.isConnected(contact)
        }
        if (!contactIsConnected) {
            return false
        }
        val requests = database.contactRequestDao().listForPeer(peerAddress)
        val hasAcceptedRequest = requests.any { request ->
            ContactRequestStatus.canonical(request.status) == ContactRequestStatus.Accepted
        }
        if (hasAcceptedRequest) {
            return true
        }
        val directHandoffAddresses = directInviteFastHandoffPeerAddresses(
            contacts = database.contactDao().listContacts(),
            conversations = database.conversationDao().listConversations(),
            aliases = database.contextualAliasDao().listAliases(),
        )
        if (normalizedPeer in directHandoffAddresses) {
            return true
        }
        val conversations = database.conversationDao().listConversations()
        val hasMessages = conversations
            .filter { conversation -> normalizeAddress(conversation.peerAddress) == normalizedPeer }
            .any { conversation ->
                database.messageDao().maxCreatedAtMillisForConversation(conversation.id) != null
            }
        return hasMessages
    }

    /**
     * True when alias, displayName or knsDomain has non-blank text, or the source is "manual" in
     * any letter case. For example, a blank displayName with source "Manual" still gives true.
     */
    fun hasUserVisibleContactData(contact: ContactEntity): Boolean =
        !contact.alias.isNullOrBlank() ||
            !contact.displayName.isNullOrBlank() ||
            !contact.knsDomain.isNullOrBlank() ||
            contact.displayNameSource.equals("manual", ignoreCase = true)

    /**
     * The source is trimmed and lowercased first, so " KNS " matches. A null source falls to else
     * and gives false.
     */
    fun hasProtectedLocalContactData(contact: ContactEntity): Boolean =
        when (contact.displayNameSource?.trim()?.lowercase(Locale.US)) {
            "manual",
            "preinstalled_test_contact_v1",
            "public_contact_profile_v1",
            "kns",
            -> true
            else -> false
        }

    /**
     * Lowercasing with Locale.US keeps matching independent of the device locale; " AbC " becomes
     * "abc".
     */
    fun normalizeAddress(address: String): String = address.trim().lowercase(Locale.US)
}

// Addresses that have exactly one connected contact, exactly one conversation with the
// deterministic direct-invite id, and exactly two distinct fast-handoff aliases.
internal fun directInviteFastHandoffPeerAddresses(
  contacts: List<ContactEntity>,
  conversations: List<ConversationEntity>,
  aliases: List<ContextualAliasEntity>,
): Set<String> {
  // An address shared by two connected contacts is dropped because its group size is 2.
  val singleContactAddresses = contacts
    .filter(ContactConnectionEligibilityPolicy::isConnected)
    .groupBy { AlneMexPushPeerTrust.normalizeAddress(it.address) }
    .filterValues { it.size == 1 }
    .keys
  // The single conversation's id must equal the id derived from the normalized address. Any second
  // conversation for that address disqualifies it, as does an empty address.
  val singleConversationAddresses = conversations
    .groupBy { AlneMexPushPeerTrust.normalizeAddress(it.peerAddress) }
    .filter { (address, rows) ->
      address.isNotEmpty() &&
        rows.size == 1 &&
        rows.single().id == DirectInviteRecoveryV3LocalConversationIdentity.id(address)
    }
    .keys
  // Alias rows with the same text count once, so two rows carrying one alias fail. Three distinct
  // aliases also fail, since the count must be exactly 2.
  return aliases
    .asSequence()
    .filter(::isDirectInviteFastHandoffAlias)
    .groupBy { AlneMexPushPeerTrust.normalizeAddress(it.peerAddress) }
    .filter { (address, rows) ->
      address.isNotEmpty() && rows.map { it.alias }.distinct().size == 2
    }
    .keys
    .intersect(singleContactAddresses)
    .intersect(singleConversationAddresses)
}

/**
 * The source comparison is exact and case-sensitive, unlike the contact-source checks above.
 */
private fun isDirectInviteFastHandoffAlias(alias: ContextualAliasEntity): Boolean =
  alias.source == "direct_invite_fast_handoff" &&
    isCanonicalDirectInviteDeterministicAlias(alias.alias)

// A canonical alias is exactly 12 lowercase hex characters.
private fun isCanonicalDirectInviteDeterministicAlias(alias: String): Boolean =
  alias.length == 12 &&
    alias == alias.lowercase(Locale.US) &&
    alias.all { character -> character in '0'..'9' || character in 'a'..'f' }
