/*
 * Builds a signer that signs ownership authorizations only for wallet addresses the user selected,
 * and only after a chain of checks passes. It checks the selection shape, that the document
 * re-encodes to the given bytes, that the stored root binding matches the request, and that the
 * address commitments match. Any failed check makes create return null rather than throw.
 * operation wraps create and passes the signer to PaymentExportOwnershipBuilder, turning a null
 * signer into a BindingMismatch failure.
 */
package com.alnemex.android.wallet.ledger

import java.util.Locale

class PaymentExportOwnershipSignerFactory(
    private val boundary: PaymentExportWalletRootBoundary
) {
    suspend fun create(
        export: PreparedPaymentExport,
        encodedDocument: ByteArray,
        selectedAddresses: List<String>
    ): PaymentExportRootBoundOwnershipSigner? {
        // The lowercased, trimmed form is used for every check and lookup below, so " AB " becomes
        // "ab" and only matches a binding address stored exactly as "ab".
        val normalized = selectedAddresses.map { it.trim().lowercase(Locale.US) }
        // Selection must already be sorted, unique, at most 16 entries, and match the encoded document.
        if (
            normalized.isEmpty() ||
            normalized != normalized.sorted() ||
            normalized.toSet().size != normalized.size ||
            normalized.size > 16 ||
            !PaymentExportCodec.encode(export.document, export.format).contentEquals(encodedDocument)
        ) return null
        val request = export.scope.binding.request
        val binding = boundary.loadBinding() ?: return null
        // The loaded binding must belong to the same wallet root and network as the request.
        if (binding.walletRootId != request.walletRootId || binding.network != request.network) return null
        if (export.document.network != request.network || export.document.privacyLevel != PaymentExportPrivacyLevel.EvidencePackage) return null
        val byAddress = binding.addresses.associateBy { it.address }
        // The return inside map leaves create itself, so a single unknown address aborts the whole
        // call.
        val selected = normalized.map { byAddress[it] ?: return null }
        val commitments = selected.map { PaymentExportOwnershipCanonical.addressCommitment(it.address, binding.network) }
        // The scope's commitments must already be in sorted order, since they are compared against
        // the sorted computed list.
        if (commitments.sorted() != export.scope.binding.selectedAddressCommitments) return null
        val descriptors = selected.map { PaymentExportOwnershipKeyDescriptor(it.address, it.publicKeyHex) }
        val documentSha = PaymentExportOwnershipCanonical.sha256Hex(encodedDocument)
        val proofSetSha = runCatching { PaymentExportOwnershipCanonical.proofSetSha256(descriptors, binding.network) }.getOrNull() ?: return null
        // Builds one authorization per selected key, and all of them share the same document and
        // proof-set hashes.
        val authorizations = selected.map { key ->
            PaymentExportOwnershipAuthorization(
                walletRootId = binding.walletRootId,
                scopeId = export.scope.scopeId,
                documentSha256 = documentSha,
                proofSetSha256 = proofSetSha,
                format = export.format,
                derivationSchemeVersion = key.derivationSchemeVersion,
                account = key.account,
                chain = key.chain,
                index = key.index,
                network = binding.network,
                address = key.address,
                publicKeyHex = key.publicKeyHex,
                addressCommitment = PaymentExportOwnershipCanonical.addressCommitment(key.address, binding.network)
            )
        }
        // An exception from the signer constructor yields null, and each signing request is
        // delegated to the boundary.
        return runCatching {
            PaymentExportRootBoundOwnershipSigner(authorizations) { authorization, payload ->
                boundary.signBoundAuthorization(authorization, payload)
            }
        }.getOrNull()
    }

    /**
     * A null result from create is always reported as BindingMismatch, whichever check failed.
     */
    fun operation(verifier: PaymentExportOwnershipVerifier = PaymentExportCoreOwnershipVerifier()): PaymentExportOwnershipOperation = object : PaymentExportOwnershipOperation {
        override suspend fun prepare(
            export: PreparedPaymentExport,
            encodedDocument: ByteArray,
            selectedAddresses: List<String>,
            nonce: Long
        ): PaymentExportOwnershipResult = create(export, encodedDocument, selectedAddresses)?.let { signer ->
            PaymentExportOwnershipBuilder.prepare(export, encodedDocument, selectedAddresses, nonce, signer, verifier)
        } ?: PaymentExportOwnershipResult.Failure(PaymentExportOwnershipFailureCode.BindingMismatch)
    }
}
