/*
 * Sorts a parsed chat payload into a direct-chat payload class. A payload whose raw text parses as
 * a group payload is Group before anything else is checked. Otherwise the trimmed, lowercased type
 * string is tested against substring and prefix rules in a fixed order, and the first match wins.
 * Only when no type rule matches does the payload kind decide, with Text split by its exact type
 * name.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatPayloadClass
import java.util.Locale

internal object DirectChatIdentityPayloadClassifier {
    fun classify(payload: ParsedAlneMexChatPayload): WalletIdentityDirectChatPayloadClass {
        if (AlneMexGroupPayload.parseOrNull(payload.raw) != null) {
            return WalletIdentityDirectChatPayloadClass.Group
        }

        // A null type skips every type rule and falls through to the kind-based branch.
        val normalizedType = payload.type?.trim()?.lowercase(Locale.ROOT)
        return when {
            // Payment types come before the "receipt" check, so alnemex_payment_receipt_v2 is
            // Payment, not Receipt.
            payload.kind == AlneMexChatPayloadKind.Payment ||
                normalizedType == "alnemex_payment_request_v2" ||
                normalizedType == "alnemex_payment_receipt_v2" ->
                WalletIdentityDirectChatPayloadClass.Payment
            // The order matters: any type containing "handshake" wins over the later rules, so
            // "profile_handshake" is Handshake, not Profile.
            normalizedType?.contains("handshake") == true ->
                WalletIdentityDirectChatPayloadClass.Handshake
            ContactRequestPayloadCodec.isContactRequestType(normalizedType) ||
                normalizedType?.startsWith("alnemex_capability_") == true ||
                normalizedType?.startsWith("fast_contact_invite_") == true ->
                WalletIdentityDirectChatPayloadClass.ContactControl
            // The receipt check comes before the delete check, so "delete_receipt" is Receipt.
            normalizedType?.contains("receipt") == true ->
                WalletIdentityDirectChatPayloadClass.Receipt
            normalizedType?.contains("delete") == true ->
                WalletIdentityDirectChatPayloadClass.Delete
            // Only reached when no earlier substring matched, so "profile_delete" is Delete.
            normalizedType?.startsWith("profile_") == true ->
                WalletIdentityDirectChatPayloadClass.Profile
            else -> when (payload.kind) {
                AlneMexChatPayloadKind.Image,
                AlneMexChatPayloadKind.Video,
                AlneMexChatPayloadKind.Audio,
                AlneMexChatPayloadKind.File,
                AlneMexChatPayloadKind.Reply,
                -> WalletIdentityDirectChatPayloadClass.UserMessage
                AlneMexChatPayloadKind.Reaction -> WalletIdentityDirectChatPayloadClass.Reaction
                AlneMexChatPayloadKind.Payment -> WalletIdentityDirectChatPayloadClass.Payment
                AlneMexChatPayloadKind.Internal -> WalletIdentityDirectChatPayloadClass.OtherControl
                // Text counts as a user message only with no type or the exact type "text" or
                // "text_v1". An unmatched type such as "custom" makes it OtherControl.
                AlneMexChatPayloadKind.Text -> {
                    if (
                        normalizedType == null ||
                        normalizedType == "text" ||
                        normalizedType == "text_v1"
                    ) {
                        WalletIdentityDirectChatPayloadClass.UserMessage
                    } else {
                        WalletIdentityDirectChatPayloadClass.OtherControl
                    }
                }
            }
        }
    }
}
