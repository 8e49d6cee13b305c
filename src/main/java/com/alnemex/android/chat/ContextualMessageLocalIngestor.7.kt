package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.protocol.Hex
import com.alnemex.android.ui.wallet.ContactRequestKasBalanceState
import com.alnemex.android.ui.wallet.createContactRequestKasBalanceChecker
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletRepository
import org.json.JSONObject

class ContextualMessageLocalIngestor(
    private val appContext: Context?,
    private val contactRepository: ContactRepository,
    private val conversationRepository: ConversationRepository,
    private val contactRequestChainFundingPreflight: (suspend (String) -> ContactRequestKasBalanceState)?,
) {
    private suspend fun contactRequestChainFundingState(walletAddress: String): ContactRequestKasBalanceState {
        // An injected preflight takes precedence, so no wallet is loaded or checked when one is
        // supplied.
        contactRequestChainFundingPreflight?.let { return it(walletAddress) }
        // A missing context or stored wallet yields CheckUnavailable rather than an error.
        val context = appContext?.applicationContext ?: return ContactRequestKasBalanceState.CheckUnavailable
        val walletRepository = WalletRepository(context)
        val summary = walletRepository.loadWallet() ?: return ContactRequestKasBalanceState.CheckUnavailable
        // The loaded wallet must be the one the request is for.
        if (!summary.address.trim().equals(walletAddress.trim(), ignoreCase = true)) {
            return ContactRequestKasBalanceState.CheckUnavailable
        }
        return createContactRequestKasBalanceChecker(walletRepository).check(summary)
    }

    private suspend fun applyCompatibilityProfileHint(
        root: JSONObject,
        peerAddress: String,
        conversationId: String,
        timestampMillis: Long,
    ) {
        val displayName = firstNonBlank(root, "displayName", "display_name")
        val kns = firstNonBlank(root, "knsDomain", "kns_domain", "domain")
        // A display name wins over the KNS domain: with only "kns_domain" present, the alias is
        // the domain and the source is "kns".
        val alias = displayName ?: kns
        val source = if (kns.isNullOrBlank()) "capability" else "kns"
        // Nothing is written unless a name or domain was found.
        if (alias.isNullOrBlank() && kns.isNullOrBlank()) return

        // Hints from message payloads are stored unverified, and the conversation's unread count
        // is left unchanged.
        contactRepository.upsertContact(
            walletAddress = peerAddress,
            alias = alias,
            displayName = alias,
            source = source,
            knsDomain = kns,
            updatedAtMillis = timestampMillis,
            verified = false,
        )
        conversationRepository.upsertConversation(
            conversationId = conversationId,
            peerAddress = peerAddress,
            displayName = alias,
            updatedAtMillis = timestampMillis,
            incrementUnread = false,
        )
    }

    private fun publicKeyHexFromAddress(address: String): String? {
        val decoded = KaspaAddress.decode(address) ?: return null
        // Only public-key address types carry a key; script-hash payloads yield null.
        return when (decoded.type) {
            KaspaAddressType.PubKey,
            KaspaAddressType.PubKeyEcdsa,
            -> Hex.encode(decoded.payload)
            KaspaAddressType.ScriptHash -> null
        }
    }

    private companion object
}
