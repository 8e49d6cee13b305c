package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexContextualRealtimePushPolicy
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.protocol.RelayPayloadCredentialCipher
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatSendUseCase(
    private val walletRepository: WalletRepository,
    private val contactPreferencesStore: ContactChatPreferencesStore? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun enqueueRelayAccessGrant(
        conversation: ConversationEntity,
        settings: RelayDataServerSettings,
    ): EnqueuedContextualChatPayload {
        // Fails with IllegalArgumentException before the wallet is loaded or anything is queued.
        require(settings.isVerified) { "Datenserver muss vor dem Teilen verifiziert sein." }
        val wallet = withContext(Dispatchers.IO) {
            walletRepository.loadStoredWallet()
        } ?: error("Wallet fehlt.")
        val now = nowMillis()
        // Grant and revoke both trim and lowercase the profile id, so " Relay " and "relay" name
        // the same relay. The grant also passes this form to the credential cipher.
        val relayProfileId = settings.profileId.trim().lowercase()
        val credentials = buildMap<String, String> {
            // Blank username or password entries are left out. If both are blank, the map is empty
            // and the payload carries no credEnc_v1 field.
            settings.username.trim().takeIf { it.isNotEmpty() }?.let { put("username", it) }
            settings.password.trim().takeIf { it.isNotEmpty() }?.let { put("password", it) }
        }
        val payload = JSONObject()
            .put("type", "relay_access_grant_v1")
            .put("relayProfileId", relayProfileId)
            .put("relayName", settings.displayName)
            .put("baseURL", settings.baseUrl.trim())
            .put("ownerAddress", wallet.address)
            .put("grantedAt", now)
            .put("canRevealCredentials", false)
            .put("canReshare", false)
        if (credentials.isNotEmpty()) {
            payload.put(
                "credEnc_v1",
                RelayPayloadCredentialCipher.encryptRelayAccessGrantCredentials(
                    credentials = credentials,
                    relayProfileId = relayProfileId,
                ),
            )
        }
        // Relay access messages are queued with visiblePush off.
        return enqueueContextualPayload(
            conversation = conversation,
            text = payload.toString(),
            visiblePush = false,
        )
    }

    suspend fun enqueueRelayAccessRevoke(
        conversation: ConversationEntity,
        settings: RelayDataServerSettings,
    ): EnqueuedContextualChatPayload {
        val wallet = withContext(Dispatchers.IO) {
            walletRepository.loadStoredWallet()
        } ?: error("Wallet fehlt.")
        val now = nowMillis()
        val payload = JSONObject()
            .put("type", "relay_access_revoke_v1")
            .put("ownerAddress", wallet.address)
            .put("relayProfileId", settings.profileId.trim().lowercase())
            .put("revokedAt", now)
        return enqueueContextualPayload(
            conversation = conversation,
            text = payload.toString(),
            visiblePush = false,
        )
    }

    // Uses the grant's owner and profile id exactly as stored, without re-normalizing, and needs
    // no local wallet.
    suspend fun enqueueRelayAccessRelease(
        conversation: ConversationEntity,
        grant: RelaySharedAccessGrantSettings,
        releasedBy: String,
    ): EnqueuedContextualChatPayload {
        val now = nowMillis()
        val payload = JSONObject()
            .put("type", "relay_access_release_v1")
            .put("ownerAddress", grant.ownerAddress)
            .put("relayProfileId", grant.relayProfileId)
            .put("releasedBy", releasedBy)
            .put("releasedAt", now)
        return enqueueContextualPayload(
            conversation = conversation,
            text = payload.toString(),
            visiblePush = false,
        )
    }

    private suspend fun deriveRoutingAlias(
        senderAddress: String,
        receiverAddress: String,
        visiblePush: Boolean,
    ): String = withContext(Dispatchers.IO) {
        ChatAddressBook.deriveRoutingAlias(
            senderAddress = senderAddress,
            receiverAddress = receiverAddress,
            visiblePush = visiblePush,
        )
    }

    private suspend fun routeChoiceFor(
        wallet: StoredWallet,
        conversation: ConversationEntity,
        payload: ParsedAlneMexChatPayload,
        routingAlias: String?,
        database: AlneMexDatabase,
    ): KasiaRouteChoice {
        // Blank or whitespace-only aliases become null, so they never count as explicit.
        val explicitAlias = routingAlias?.trim()?.takeIf { it.isNotEmpty() }
        val preferences = contactPreferencesStore?.load(conversation.peerAddress)
        val contact = ContactRepository(database).getContact(conversation.peerAddress)
        val addressOnlyContact = contact?.connectionKind == ContactConnectionKind.AddressOnly
        // Group detection parses the raw text, so a text payload that is also a valid group
        // payload counts as a group.
        val isGroupPayload = AlneMexGroupPayload.parseOrNull(payload.raw) != null
        val canUseKasiaTextRoute = shouldUseKasiaTextRoute(
            isGroupPayload = isGroupPayload,
            isTextPayload = payload.kind == AlneMexChatPayloadKind.Text,
            addressOnlyContact = addressOnlyContact,
            prefersKasia = preferences?.prefersKasiaCompatibleRoute == true,
        )
        if (!canUseKasiaTextRoute) {
            return KasiaRouteChoice(
                route = "alnemex",
                reason = when {
                    preferences?.compatibilityOverride == ContactCompatibilityOverride.AlneMex -> "manual_alnemex"
                    // A missing preference or timestamp counts as 0, so either a modern signal or
                    // a probe ack alone yields "modern_signal_seen".
                    maxOf(
                        preferences?.lastModernAlneMexSignalAtMillis ?: 0L,
                        preferences?.lastModernProbeAckAtMillis ?: 0L,
                    ) > 0L -> "modern_signal_seen"
                    isGroupPayload -> "group_payload"
                    payload.kind != AlneMexChatPayloadKind.Text -> "modern_payload"
                    else -> "default_modern"
                },
                explicitAlias = explicitAlias,
                kasiaAlias = null,
            )
        }

        val outgoingAlias = deriveKasiaOutgoingBaseAlias(
            wallet = wallet,
            conversation = conversation,
            explicitAlias = explicitAlias,
        )
        // The first matching branch wins, so an address-only contact reports "address_only" even
        // when a manual Kasia override or Kasia signal also exists.
        val reason = when {
            addressOnlyContact -> "address_only"
            isKasiaBaseAlias(explicitAlias) -> "explicit_compatible_alias"
            preferences?.compatibilityOverride == ContactCompatibilityOverride.Kasia -> "manual_kasia"
            isKasiaBaseAlias(preferences?.preferredCompatibleOutgoingAlias) -> "preferred_compatible_alias"
            !preferences?.legacyOutgoingAliases.isNullOrEmpty() -> "legacy_outgoing_alias"
            (preferences?.lastKasiaSignalAtMillis ?: 0L) > 0L -> "kasia_signal_seen"
            else -> "unknown_conservative"
        }
        return KasiaRouteChoice(
            route = "kasia",
            reason = reason,
            explicitAlias = explicitAlias,
            kasiaAlias = outgoingAlias,
        )
    }

    private suspend fun finalizeRouteDecision(
        choice: KasiaRouteChoice,
        senderAddress: String,
        receiverAddress: String,
        payload: ParsedAlneMexChatPayload,
    ): KasiaRouteDecision {
        // A "kasia" choice from routeChoiceFor always carries kasiaAlias, so requireNotNull throws
        // only if a choice is built some other way.
        val routingAlias = if (choice.route == "kasia") {
            requireNotNull(choice.kasiaAlias)
        } else {
            // On the alnemex route, a non-blank explicit alias beats the derived one; the push flag
            // comes from the payload, not from the caller.
            choice.explicitAlias ?: deriveRoutingAlias(
                senderAddress = senderAddress,
                receiverAddress = receiverAddress,
                visiblePush = AlneMexContextualRealtimePushPolicy.usesVisiblePushAlias(payload),
            )
        }
        return KasiaRouteDecision(
            routingAlias = routingAlias,
            route = choice.route,
            reason = choice.reason,
        )
    }

}
