/*
 * Builds signed address-ownership proofs for a payment export that has already been prepared, and
 * reports every outcome as a result value rather than throwing it. First, prepare checks that the
 * export's access scope rebuilds into an equal scope and is valid at nowMillis. It also checks
 * that the supplied bytes are exactly the re-encoded document. Next, it matches the selected
 * addresses against the scope's address commitments. For each address in sorted order, it gets a
 * signature from the signer and checks it with the verifier, then assembles a bundle and its JSON
 * encoding.
 */
package com.alnemex.android.wallet.ledger

object PaymentExportOwnershipBuilder {
    suspend fun prepare(
        export: PreparedPaymentExport,
        encodedDocument: ByteArray,
        selectedAddresses: List<String>,
        nowMillis: Long,
        signer: PaymentExportRootBoundOwnershipSigner,
        verifier: PaymentExportOwnershipVerifier
    ): PaymentExportOwnershipResult {
        return try {
            // Later checks, hashing and the bundle all use this private copy, so changes the
            // caller makes to encodedDocument afterwards cannot alter what was checked and signed.
            val bytes = encodedDocument.copyOf()
            // Rebuild the scope from its issue request so a tampered or non-canonical scope is rejected.
            val reconstructedScope = PaymentExportAccessScopeIssueRequest(
                binding = export.scope.binding,
                issuedAtMillis = export.scope.issuedAtMillis,
                expiresAtMillis = export.scope.expiresAtMillis,
                nonce = export.scope.nonce
            ).let(PaymentExportAccessScopeCanonical::normalizeIssueRequest)
                ?.let { request ->
                    PaymentExportAccessScopeCanonical.canonicalPayload(request)?.let { payload ->
                        PaymentExportAccessScopeCanonical.scopeId(request)?.let { scopeId ->
                            PaymentExportAccessScope(
                                scopeId = scopeId,
                                binding = request.binding,
                                issuedAtMillis = request.issuedAtMillis,
                                expiresAtMillis = request.expiresAtMillis,
                                nonce = request.nonce,
                                canonicalPayload = payload
                            )
                        }
                    }
                }
                ?: ownershipFail(PaymentExportOwnershipFailureCode.BindingMismatch)
            // The time window includes issuedAtMillis and excludes expiresAtMillis: with issued
            // 1000 and expires 2000, now 1999 passes and 2000 fails. The supplied bytes are capped
            // at 8388608 (8 × 1024 × 1024) and must equal the codec output byte for byte.
            if (export.scope != reconstructedScope || nowMillis < export.scope.issuedAtMillis ||
                nowMillis >= export.scope.expiresAtMillis || export.format != export.scope.binding.format ||
                bytes.size > 8388608 ||
                PaymentExportCodec.encode(export.document, export.format).contentEquals(bytes) != true ||
                documentMatchesRequest(export.document, export.scope.binding.request) != true
            ) {
                ownershipFail(PaymentExportOwnershipFailureCode.BindingMismatch)
            }
            // Copies the list once, so the checks below and the signing loop all see the same
            // addresses.
            val addresses = selectedAddresses.toList()
            // NotRequested is returned only when both sides are empty; an empty selection against
            // a non-empty commitment list fails below.
            if (addresses.isEmpty() && export.scope.binding.selectedAddressCommitments.isEmpty()) {
                return PaymentExportOwnershipResult.NotRequested
            }
            // At most 16 addresses are allowed, with no duplicates; for example, ["a", "a"] has a
            // set size of 1 against a list size of 2, so it fails.
            if (addresses.isEmpty() || addresses.size > 16 ||
                addresses.toSet().size != addresses.size
            ) {
                ownershipFail(PaymentExportOwnershipFailureCode.BindingMismatch)
            }
            // Sorting makes the order of descriptors, proofs and the proof-set hash independent of
            // the order the caller passed in.
            val sortedAddresses = addresses.sorted()
            val commitments = sortedAddresses.map {
                PaymentExportOwnershipCanonical.addressCommitment(it, export.scope.binding.request.network)
            }
            // Commitments are sorted again because hashing does not keep address order, so the
            // scope's stored list must already be sorted. A missing, extra or different address
            // fails the equality check.
            if (commitments.sorted() != export.scope.binding.selectedAddressCommitments) {
                ownershipFail(PaymentExportOwnershipFailureCode.BindingMismatch)
            }
            val descriptors = sortedAddresses.map { address ->
                PaymentExportOwnershipKeyDescriptor(
                    address,
                    PaymentExportOwnershipCanonical.publicKeyHex(address, export.scope.binding.request.network)
                )
            }
            // Every descriptor goes into one hash, which each signature then covers, so a single
            // proof cannot be moved into a different set.
            val proofSetSha256 = PaymentExportOwnershipCanonical.proofSetSha256(
                descriptors,
                export.scope.binding.request.network
            )
            val documentSha256 = PaymentExportOwnershipCanonical.sha256Hex(bytes)
            // Both lists come from sortedAddresses, so the same index in each refers to the same
            // address.
            val proofs = sortedAddresses.mapIndexed { index, address ->
                val descriptor = descriptors[index]
                val commitment = PaymentExportOwnershipCanonical.addressCommitment(
                    address,
                    export.scope.binding.request.network
                )
                val request = PaymentExportOwnershipSigningRequest(
                    walletRootId = export.scope.binding.request.walletRootId,
                    scopeId = export.scope.scopeId,
                    documentSha256 = documentSha256,
                    proofSetSha256 = proofSetSha256,
                    format = export.format,
                    network = export.scope.binding.request.network,
                    address = address,
                    publicKeyHex = descriptor.publicKeyHex,
                    addressCommitment = commitment
                )
                // The message is built here from the same values given to the signer, and
                // verification uses this message, not anything the signer returns.
                val message = PaymentExportOwnershipCanonical.signingMessage(
                    scopeId = export.scope.scopeId,
                    documentSha256 = documentSha256,
                    proofSetSha256 = proofSetSha256,
                    format = export.format,
                    network = export.scope.binding.request.network,
                    address = address
                )
                // A PaymentExportOwnershipException from the signer passes through with its own
                // code; any other exception becomes SignerFailure.
                val signature = try {
                    signer.sign(request)
                } catch (error: PaymentExportOwnershipException) {
                    throw error
                } catch (_: Exception) {
                    ownershipFail(PaymentExportOwnershipFailureCode.SignerFailure)
                }
                // A badly formed signature is rejected here, before the verifier is called.
                if (!PaymentExportOwnershipCanonical.isLowerHex(signature, 64)) {
                    ownershipFail(PaymentExportOwnershipFailureCode.InvalidSignature)
                }
                // If the verifier throws, it is treated the same as a false result, and both give
                // InvalidSignature.
                val valid = try {
                    verifier.verify(descriptor.publicKeyHex, message, signature)
                } catch (_: Exception) {
                    ownershipFail(PaymentExportOwnershipFailureCode.InvalidSignature)
                }
                if (!valid) {
                    ownershipFail(PaymentExportOwnershipFailureCode.InvalidSignature)
                }
                PaymentExportOwnershipProof(
                    address = address,
                    publicKeyHex = descriptor.publicKeyHex,
                    signatureHex = signature
                )
            }
            val bundle = PaymentExportOwnershipBundle(
                scopeId = export.scope.scopeId,
                documentSha256 = documentSha256,
                proofSetSha256 = proofSetSha256,
                format = export.format,
                network = export.scope.binding.request.network,
                proofs = proofs
            )
            PaymentExportOwnershipResult.Prepared(
                PreparedPaymentExportOwnershipProof(
                    bundle = bundle,
                    encodedJson = PaymentExportOwnershipCanonical.encode(bundle)
                )
            )
        } catch (error: PaymentExportOwnershipException) {
            // Any failure raised as PaymentExportOwnershipException, including those from
            // ownershipFail and the signer, becomes a Failure carrying its code.
            PaymentExportOwnershipResult.Failure(error.code)
        } catch (_: Exception) {
            // Any other exception becomes InvalidRequest, so prepare reports errors through its
            // result.
            PaymentExportOwnershipResult.Failure(PaymentExportOwnershipFailureCode.InvalidRequest)
        }
    }

    /**
     * Compares the document's header fields with the request the scope was issued for. Together
     * with the byte comparison, this ties the exported bytes to that scope.
     */
    private fun documentMatchesRequest(
        document: PaymentExportDocument,
        request: PaymentExportRequest
    ): Boolean = document.privacyLevel == request.privacyLevel &&
        document.network == request.network &&
        document.quoteCurrency == request.quoteCurrency &&
        document.periodStartMillis == request.periodStartMillis &&
        document.periodEndExclusiveMillis == request.periodEndExclusiveMillis &&
        document.exportedAtMillis == request.exportedAtMillis &&
        document.outputScale == request.outputScale
}
