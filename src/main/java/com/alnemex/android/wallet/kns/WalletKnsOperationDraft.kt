/*
 * Bundles everything for one KNS operation: the chosen and resolved owner, an optional profile
 * field and its public value, the JSON payload and the operation intent. Consent Flow takes its
 * intent and presentation from here. An optional verified media reference can be set only from
 * inside the module.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey

/**
 * The primary constructor is private, so a media reference can enter only through verifiedMedia.
 */
class WalletKnsOperationDraft private constructor(
    val ownerSelection: WalletKnsOwnerSelection,
    val resolvedOwner: WalletKnsResolvedOwner,
    val profileFieldKey: KnsProfileFieldKey?,
    val publicValue: String?,
    val payloadJson: String,
    val intent: WalletKnsOperationIntent,
    internal val verifiedMediaReference: WalletKnsVerifiedMediaReference?
) {
    // Drafts built from outside carry no verified media reference.
    constructor(
        ownerSelection: WalletKnsOwnerSelection,
        resolvedOwner: WalletKnsResolvedOwner,
        profileFieldKey: KnsProfileFieldKey?,
        publicValue: String?,
        payloadJson: String,
        intent: WalletKnsOperationIntent
    ) : this(ownerSelection, resolvedOwner, profileFieldKey, publicValue, payloadJson, intent, null)

    companion object {
        // 120,000 ms, which is two minutes.
        const val LifetimeMillis = 120_000L

        // Unlike the public constructor, this requires a non-null field key, public value and
        // media reference.
        internal fun verifiedMedia(
            ownerSelection: WalletKnsOwnerSelection,
            resolvedOwner: WalletKnsResolvedOwner,
            profileFieldKey: KnsProfileFieldKey,
            publicValue: String,
            payloadJson: String,
            intent: WalletKnsOperationIntent,
            reference: WalletKnsVerifiedMediaReference
        ): WalletKnsOperationDraft = WalletKnsOperationDraft(
            ownerSelection = ownerSelection,
            resolvedOwner = resolvedOwner,
            profileFieldKey = profileFieldKey,
            publicValue = publicValue,
            payloadJson = payloadJson,
            intent = intent,
            verifiedMediaReference = reference
        )
    }
}
