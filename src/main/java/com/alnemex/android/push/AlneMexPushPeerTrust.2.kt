package com.alnemex.android.push

import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContextualAliasEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.growth.DirectInviteRecoveryV3LocalConversationIdentity
import java.util.Locale

// Addresses that have exactly one connected contact, exactly one conversation with the
// deterministic direct-invite id, and exactly two distinct fast-handoff aliases.
internal fun directInviteFastHandoffPeerAddresses(
  contacts: List<ContactEntity>,
  conversations: List<ConversationEntity>,
  aliases: List<ContextualAliasEntity>,
): Set<String> {
  // Two connected contacts normalizing to one address disqualify it.
  val singleContactAddresses = contacts
    .filter(ContactConnectionEligibilityPolicy::isConnected)
    .groupBy { AlneMexPushPeerTrust.normalizeAddress(it.address) }
    .filterValues { it.size == 1 }
    .keys
  // Blank normalized addresses are dropped so unaddressed rows never match; the single row's id
  // must equal the id derived from the normalized address.
  val singleConversationAddresses = conversations
    .groupBy { AlneMexPushPeerTrust.normalizeAddress(it.peerAddress) }
    .filter { (address, rows) ->
      address.isNotEmpty() &&
        rows.size == 1 &&
        rows.single().id == DirectInviteRecoveryV3LocalConversationIdentity.id(address)
    }
    .keys
  // Only addresses in all three sets survive. Repeated rows of one alias collapse, so two rows
  // sharing an alias fail the count of two.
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

private fun isDirectInviteFastHandoffAlias(alias: ContextualAliasEntity): Boolean =
  alias.source == "direct_invite_fast_handoff" &&
    isCanonicalDirectInviteDeterministicAlias(alias.alias)

// A canonical alias is exactly 12 lowercase hex characters.
private fun isCanonicalDirectInviteDeterministicAlias(alias: String): Boolean =
  alias.length == 12 &&
    alias == alias.lowercase(Locale.US) &&
    alias.all { character -> character in '0'..'9' || character in 'a'..'f' }
