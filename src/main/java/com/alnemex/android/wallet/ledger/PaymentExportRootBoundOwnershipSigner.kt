/*
 * Signs payment-export ownership messages, each one backed by a pre-approved authorization looked
 * up by address. The constructor validates the authorization list and indexes it by address. sign
 * first derives the public key and address commitment from the request's address and network.
 * Under a lock it then compares every bound field with the stored entry and removes that entry.
 * Last, it builds the canonical message and passes it to the injected operation; the lock guards
 * only the map, so the operation runs outside it.
 */
package com.alnemex.android.wallet.ledger

public class PaymentExportRootBoundOwnershipSigner(
    authorizations: List<PaymentExportOwnershipAuthorization>,
    private val operation: suspend (PaymentExportOwnershipAuthorization, String) -> String,
) {
    private val authorizationLock = Any()
    /**
     * The map is built before the init checks run, so duplicate addresses would keep only the last
     * entry here, but init then rejects them.
     */
    private val authorizationsByAddress = authorizations.associateBy { it.address }.toMutableMap()

    init {
        if (authorizations.isEmpty()) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
        // Only 1 to 16 authorizations are accepted; an empty list or one with 17 entries fails
        // with InvalidRequest.
        if (authorizations.size > 16) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
        val addresses = mutableSetOf<String>()
        val addressCommitments = mutableSetOf<String>()
        val pathKeys = mutableSetOf<String>()
        authorizations.forEach { authorization ->
            if (!authorization.isCanonical) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
            // No two entries may share an address, an address commitment or a derivation path key.
            if (!addresses.add(authorization.address)) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
            if (!addressCommitments.add(authorization.addressCommitment)) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
            if (!pathKeys.add(authorization.pathKey)) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
        }
    }

    public suspend fun sign(request: PaymentExportOwnershipSigningRequest): String {
        // Derived outside the lock, and runCatching turns any derivation that throws into null.
        val checkedPublicKeyHex = runCatching {
            PaymentExportOwnershipCanonical.publicKeyHex(request.address, request.network)
        }.getOrNull()
        val checkedAddressCommitment = runCatching {
            PaymentExportOwnershipCanonical.addressCommitment(request.address, request.network)
        }.getOrNull()
        val authorization = synchronized(authorizationLock) {
            val selected = authorizationsByAddress[request.address]
            if (
                !isCanonicalRootId(request.walletRootId) ||
                !PaymentExportOwnershipCanonical.isLowerHex(request.scopeId, 32) ||
                !PaymentExportOwnershipCanonical.isLowerHex(request.documentSha256, 32) ||
                !PaymentExportOwnershipCanonical.isLowerHex(request.proofSetSha256, 32) ||
                selected == null ||
                selected.walletRootId != request.walletRootId ||
                selected.scopeId != request.scopeId ||
                selected.documentSha256 != request.documentSha256 ||
                selected.proofSetSha256 != request.proofSetSha256 ||
                selected.format != request.format ||
                selected.network != request.network ||
                selected.publicKeyHex != request.publicKeyHex ||
                selected.addressCommitment != request.addressCommitment ||
                checkedPublicKeyHex != request.publicKeyHex ||
                checkedAddressCommitment != request.addressCommitment
            ) {
                // Failing here happens before the removal below, so a rejected request leaves its
                // authorization in the map for a later valid request.
                ownershipFail(PaymentExportOwnershipFailureCode.BindingMismatch)
            }
            // Each authorization is consumed by a single signature.
            authorizationsByAddress.remove(request.address)
            selected
        }

        val message = PaymentExportOwnershipCanonical.signingMessage(
            scopeId = request.scopeId,
            documentSha256 = request.documentSha256,
            proofSetSha256 = request.proofSetSha256,
            format = request.format,
            network = request.network,
            address = request.address,
        )
        // The entry was removed before this call, so it counts as used even if the operation
        // throws.
        return operation(authorization, message)
    }

    /**
     * Beyond the field formats and ranges, the stored key and commitment must equal the values
     * derived again from address and network.
     */
    private val PaymentExportOwnershipAuthorization.isCanonical: Boolean
        get() = isCanonicalRootId(walletRootId) &&
            PaymentExportOwnershipCanonical.isLowerHex(scopeId, 32) &&
            PaymentExportOwnershipCanonical.isLowerHex(documentSha256, 32) &&
            PaymentExportOwnershipCanonical.isLowerHex(proofSetSha256, 32) &&
            derivationSchemeVersion == 1 &&
            account in 0..4 &&
            chain in 0..1 &&
            index in 0..Int.MAX_VALUE &&
            PaymentExportOwnershipCanonical.isLowerHex(publicKeyHex, 32) &&
            PaymentExportOwnershipCanonical.isLowerHex(addressCommitment, 32) &&
            (
                runCatching {
                    PaymentExportOwnershipCanonical.publicKeyHex(address, network)
                }.getOrNull() == publicKeyHex
                ) &&
            (
                runCatching {
                    PaymentExportOwnershipCanonical.addressCommitment(address, network)
                }.getOrNull() == addressCommitment
                )

    /**
     * Joins root id, scheme version, account, chain and index with colons, for example r:1:0:1:5.
     */
    private val PaymentExportOwnershipAuthorization.pathKey: String
        get() = listOf(walletRootId, derivationSchemeVersion, account, chain, index).joinToString(":")
}
