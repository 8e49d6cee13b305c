/*
 * Builds the read-only record shown on the consent screen for a KNS operation draft. from() first
 * calls validate() and intentSha256() on the draft's intent, then picks the public link kind. It
 * copies routes, amounts and hashes from the intent, and the owner mode, profile field and public
 * value from the draft.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

data class WalletKnsConsentPresentation(
    val publicLinkKind: PublicLinkKind,
    val operation: WalletKnsOperation,
    val network: CoreNetwork,
    val ownerMode: WalletKnsOwnerBindingMode,
    val ownerAddress: String,
    val fundingAddress: String,
    val identitySequence: Long,
    val domainOrAsset: String,
    val profileFieldKey: String?,
    val publicValue: String?,
    val targetAddress: String?,
    val commitSompi: Long?,
    val revealSompi: Long?,
    val maxFeeSompi: Long,
    val payloadSha256: String,
    val intentFingerprint: String,
    val disclosureVersion: Int,
    val expiresAtMillis: Long
) {
    companion object {
        fun from(
            draft: WalletKnsOperationDraft,
            communicationIdentityAddress: String? = null
        ): WalletKnsConsentPresentation {
            val intent = draft.intent
            intent.validate()
            val hash = intent.intentSha256()
            // The order of these checks matters: a draft whose owner is the communication identity
            // is always CommunicationOwner, even if its target also equals that identity.
            val publicLinkKind =
                when {
                    draft.ownerSelection == WalletKnsOwnerSelection.CommunicationIdentity ->
                        PublicLinkKind.CommunicationOwner
                    // The null check is needed because targetAddress is nullable: without it, an
                    // absent identity address and an intent with no target would compare equal and
                    // be misread as a transfer to the communication identity.
                    communicationIdentityAddress != null &&
                        intent.targetAddress == communicationIdentityAddress -> PublicLinkKind.CommunicationTransferTarget
                    else -> PublicLinkKind.PublicKns
                }
            // intentFingerprint keeps the first and last 12 characters of the hash, joined by
            // "..."; a 64-character hash gives 12 + 3 + 12 = 27 characters. disclosureVersion is
            // always set to 1 here.
            return WalletKnsConsentPresentation(
                publicLinkKind = publicLinkKind,
                operation = intent.operation,
                network = intent.network,
                ownerMode = draft.resolvedOwner.binding.mode,
                ownerAddress = intent.ownerRoute.address,
                fundingAddress = intent.fundingRoute.address,
                identitySequence = intent.identitySequence,
                domainOrAsset = intent.domainOrAsset,
                profileFieldKey = draft.profileFieldKey?.rawName,
                publicValue = draft.publicValue,
                targetAddress = intent.targetAddress,
                commitSompi = intent.commitSompi,
                revealSompi = intent.revealSompi,
                maxFeeSompi = intent.maxFeeSompi,
                payloadSha256 = intent.payloadSha256,
                intentFingerprint = "${hash.take(12)}...${hash.takeLast(12)}",
                disclosureVersion = 1,
                expiresAtMillis = intent.expiresAtMillis
            )
        }
    }

    /**
     * wireValue holds each kind's lowercase snake_case string, separate from the Kotlin constant
     * name.
     */
    enum class PublicLinkKind(
        val wireValue: String
    ) {
        PublicKns("public_kns"),
        CommunicationOwner("communication_owner"),
        CommunicationTransferTarget("communication_transfer_target")
    }
}
