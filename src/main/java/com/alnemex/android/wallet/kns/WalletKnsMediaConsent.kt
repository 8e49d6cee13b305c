/*
 * Records a user's acceptance of a media descriptor, copying its hash, owner address, asset, kind
 * and expiry at that moment. accepting builds the record from a validated descriptor, and validate
 * later re-checks the descriptor and confirms every copied field still matches it.
 */
package com.alnemex.android.wallet.kns

class WalletKnsMediaConsent private constructor(
    val disclosureVersion: Int,
    val descriptorSha256: String,
    val ownerAddress: String,
    val assetId: String,
    val kind: WalletKnsMediaKind,
    val acceptedAtMillis: Long,
    val expiresAtMillis: Long,
) {
    fun validate(
        descriptor: WalletKnsMediaDescriptor,
        nowMillis: Long,
    ): WalletKnsMediaConsent {
        descriptor.validate(nowMillis)
        // acceptedAtMillis must lie within [createdAtMillis, nowMillis] and strictly before
        // expiry. For example, with a descriptor created at 1000 and expiring at 5000, an
        // acceptance at 3000 passes at now 4000 and fails at now 2500. A changed descriptor hash
        // also fails.
        if (
            disclosureVersion != DisclosureVersion ||
            descriptorSha256 != descriptor.descriptorSha256() ||
            ownerAddress != descriptor.ownerRoute.address ||
            assetId != descriptor.assetId ||
            kind != descriptor.kind ||
            acceptedAtMillis < descriptor.createdAtMillis ||
            acceptedAtMillis > nowMillis ||
            acceptedAtMillis >= expiresAtMillis ||
            expiresAtMillis != descriptor.expiresAtMillis
        ) {
            failMedia(WalletKnsMediaFailure.ConsentMismatch)
        }
        return this
    }

    companion object {
        /**
         * validate rejects any consent whose stored version differs from this value.
         */
        const val DisclosureVersion = 1

        fun accepting(
            descriptor: WalletKnsMediaDescriptor,
            nowMillis: Long,
        ): WalletKnsMediaConsent {
            descriptor.validate(nowMillis)
            return WalletKnsMediaConsent(
                disclosureVersion = DisclosureVersion,
                descriptorSha256 = descriptor.descriptorSha256(),
                ownerAddress = descriptor.ownerRoute.address,
                assetId = descriptor.assetId,
                kind = descriptor.kind,
                acceptedAtMillis = nowMillis,
                expiresAtMillis = descriptor.expiresAtMillis,
            )
        }
    }
}
