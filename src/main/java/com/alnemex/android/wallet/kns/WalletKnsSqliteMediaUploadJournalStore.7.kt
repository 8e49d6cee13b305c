package com.alnemex.android.wallet.kns

class WalletKnsSqliteMediaUploadJournalStore :
    WalletKnsMediaUploadJournalStore, WalletKnsMediaDownloadTicketIssuer, AutoCloseable {

    // Checks a journal payload against its clear metadata and its descriptor; any inconsistency
    // is reported through corruptRecord().
    private fun WalletKnsMediaUploadJournalPayload.validatePayload(
        metadata: WalletKnsMediaUploadJournalClearMetadata
    ) {
        // The clear metadata must mirror the payload field for field. createdAtMillis is capped at
        // Long.MAX_VALUE minus 604_800_000 (9_223_372_036_854_775_807 - 604_800_000 =
        // 9_223_372_036_249_975_807), so createdAtMillis + 604_800_000 cannot overflow. The
        // journal must be created inside the descriptor's window, which lasts at most 120_000 ms.
        // runCatching turns a throwing validateStatic() into a corrupt record.
        if (schemaVersion !in 1..3 ||
            handle != metadata.handle ||
            state.storageValue != metadata.state ||
            nextAttemptAtMillis != metadata.nextAttemptAtMillis ||
            retainedUntilMillis != metadata.retainedUntilMillis ||
            createdAtMillis != metadata.createdAtMillis ||
            updatedAtMillis != metadata.updatedAtMillis ||
            !handle.isCanonicalUuid() ||
            !requestId.isCanonicalUuid() ||
            !providerIdempotencyId.isCanonicalUuid() ||
            createdAtMillis < 0L ||
            updatedAtMillis < createdAtMillis ||
            nextAttemptAtMillis != updatedAtMillis ||
            createdAtMillis > 9_223_372_036_249_975_807L ||
            retainedUntilMillis != createdAtMillis + 604_800_000L ||
            descriptorCreatedAtMillis <= 0L ||
            descriptorExpiresAtMillis <= descriptorCreatedAtMillis ||
            descriptorExpiresAtMillis - descriptorCreatedAtMillis > 120_000L ||
            createdAtMillis < descriptorCreatedAtMillis ||
            createdAtMillis >= descriptorExpiresAtMillis ||
            runCatching { descriptor.validateStatic() }.isFailure ||
            descriptor.descriptorSha256() != descriptorSha256 ||
            descriptor.createdAtMillis != descriptorCreatedAtMillis ||
            descriptor.expiresAtMillis != descriptorExpiresAtMillis ||
            descriptor.requestId != requestId ||
            descriptor.mediaSha256 != mediaSha256 ||
            descriptor.width != width ||
            descriptor.height != height ||
            descriptor.byteCount != byteCount ||
            descriptor.ownerRoute != ownerRoute ||
            descriptor.identitySequence != identitySequence ||
            !descriptorSha256.isLowerMediaHex(64) ||
            !mediaSha256.isLowerMediaHex(64) ||
            width <= 0 ||
            height <= 0 ||
            width > WalletKnsMediaKind.Banner.maximumSidePixels ||
            height > WalletKnsMediaKind.Banner.maximumSidePixels ||
            byteCount <= 0 ||
            byteCount > 2_097_152 ||
            identitySequence < 0L ||
            !WalletKnsRouteValidator.isCommunication(ownerRoute)
        ) {
            corruptRecord()
        }
        // Schema 1 must have no provider origin. Schemas 2 and 3 must have a canonical one.
        when (schemaVersion) {
            1 -> if (providerOrigin != null) corruptRecord()
            else -> {
                // Using corruptRecord() after ?: compiles only because it returns Nothing, so it
                // can never fall through.
                val origin = providerOrigin ?: corruptRecord()
                if (!origin.isCanonicalProviderOrigin()) {
                    corruptRecord()
                }
            }
        }

        // Authorization fields are all present or all absent. A partial set is corrupt.
        val authorizationFields = listOf(
            authorizationId,
            authorizedAtMillis,
            authorizationExpiresAtMillis
        )
        val authorizationPresent = authorizationFields.all { it != null }
        if (!authorizationPresent && authorizationFields.any { it != null }) {
            corruptRecord()
        }
        if (authorizationPresent) {
            val currentAuthorizationId = authorizationId ?: corruptRecord()
            val authorizedAt = authorizedAtMillis ?: corruptRecord()
            val expires = authorizationExpiresAtMillis ?: corruptRecord()
            // The authorization lasts at most 60_000 ms, cannot outlive the descriptor, and starts
            // no later than the last update.
            if (
                !currentAuthorizationId.isCanonicalUuid() ||
                authorizedAt < descriptorCreatedAtMillis ||
                authorizedAt > updatedAtMillis ||
                expires <= authorizedAt ||
                expires - authorizedAt > 60_000L ||
                expires > descriptorExpiresAtMillis
            ) {
                corruptRecord()
            }
        }

        val receiptFields = listOf(
            providerReceiptId,
            providerProofSha256,
            acceptedAtMillis,
            immutableMediaUrl
        )
        val receiptPresent = receiptFields.all { it != null }
        if (!receiptPresent && receiptFields.any { it != null }) {
            corruptRecord()
        }
        if (receiptPresent) {
            val currentReceiptId = providerReceiptId ?: corruptRecord()
            val proof = providerProofSha256 ?: corruptRecord()
            val accepted = acceptedAtMillis ?: corruptRecord()
            val url = immutableMediaUrl ?: corruptRecord()
            // A receipt cannot exist without an authorization. A missing authorization time fails
            // here even though the receipt group is complete.
            val authorizedAt = authorizedAtMillis ?: corruptRecord()
            val expires = authorizationExpiresAtMillis ?: corruptRecord()
            if (
                !currentReceiptId.isCanonicalUuid() ||
                !proof.isLowerMediaHex(64) ||
                accepted < authorizedAt ||
                accepted > updatedAtMillis ||
                accepted >= expires ||
                !url.isImmutableHttpsUrl()
            ) {
                corruptRecord()
            }
        }

        val chainIntentPresent = chainIntentSha256 != null && pendingRevealHandle != null
        if (!chainIntentPresent && (chainIntentSha256 != null || pendingRevealHandle != null)) {
            corruptRecord()
        }
        // The ?: "" fallbacks are never reached, because chainIntentPresent already proved both
        // values non-null.
        if (
            chainIntentPresent &&
            (
                !(chainIntentSha256 ?: "").isLowerMediaHex(64) ||
                !(pendingRevealHandle ?: "").isCanonicalUuid()
            )
        ) {
            corruptRecord()
        }
        val claimFields = listOf(
            chainClaimSourceUpdatedAtMillis,
            chainReservationFingerprintSha256,
            expectedCommitTransactionId,
            expectedRevealTransactionId
        )
        val claimPresent = claimFields.all { it != null }
        if (!claimPresent && claimFields.any { it != null }) {
            corruptRecord()
        }
        // A claim needs schema 2 or later and a chain intent. Its source time lies in
        // [createdAtMillis, updatedAtMillis), which is strictly before the last update.
        if (
            claimPresent &&
            (
                schemaVersion < 2 ||
                !chainIntentPresent ||
                (chainClaimSourceUpdatedAtMillis ?: Long.MIN_VALUE) < createdAtMillis ||
                (chainClaimSourceUpdatedAtMillis ?: Long.MAX_VALUE) >= updatedAtMillis ||
                !(chainReservationFingerprintSha256 ?: "").isLowerMediaHex(64) ||
                !(expectedCommitTransactionId ?: "").isLowerMediaHex(64) ||
                !(expectedRevealTransactionId ?: "").isLowerMediaHex(64)
            )
        ) {
            corruptRecord()
        }
        val ticketFields = listOf(
            chainTicketUpdatedAtMillis,
            chainCompletionUpdatedAtMillis
        )
        val ticketPresent = ticketFields.all { it != null }
        if (!ticketPresent && ticketFields.any { it != null }) {
            corruptRecord()
        }
        // A ticket needs schema 3, a claim and the Completed state. The times must strictly
        // increase from claim source to ticket to completion, and completion can be no later than
        // updatedAtMillis.
        if (
            ticketPresent &&
            (
                schemaVersion < 3 ||
                !claimPresent ||
                state != WalletKnsMediaUploadJournalState.Completed ||
                (chainClaimSourceUpdatedAtMillis ?: Long.MAX_VALUE) >=
                    (chainTicketUpdatedAtMillis ?: Long.MIN_VALUE) ||
                (chainTicketUpdatedAtMillis ?: Long.MAX_VALUE) >=
                    (chainCompletionUpdatedAtMillis ?: Long.MIN_VALUE) ||
                (chainCompletionUpdatedAtMillis ?: Long.MAX_VALUE) > updatedAtMillis
            )
        ) {
            corruptRecord()
        }
        // A cleanup acknowledgement is valid only after a ticket.
        val cleanup = chainCleanupAcknowledgedAtMillis
        if (!ticketPresent && cleanup != null) {
            corruptRecord()
        }
        // The last update is either the completion itself or a cleanup acknowledged strictly after
        // it.
        if (ticketPresent) {
            val completedAt = chainCompletionUpdatedAtMillis ?: corruptRecord()
            val cleanupAt = cleanup
            if (cleanupAt != null) {
                if (cleanupAt <= completedAt || cleanupAt != updatedAtMillis) {
                    corruptRecord()
                }
            } else if (completedAt != updatedAtMillis) {
                corruptRecord()
            }
        }
        authoritativeNotAcceptedAtMillis?.let { at ->
            if (at < createdAtMillis || at > updatedAtMillis) {
                corruptRecord()
            }
        }
        // Each state fixes which field groups may exist. ChainPending requires a claim only from
        // schema 3, and Completed requires a ticket only from schema 3, so older records still
        // load.
        when (state) {
            WalletKnsMediaUploadJournalState.Staged -> {
                if (authorizationPresent || receiptPresent || chainIntentPresent || claimPresent || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.Authorized,
            WalletKnsMediaUploadJournalState.Uploading,
            WalletKnsMediaUploadJournalState.UnknownOutcome -> {
                if (!authorizationPresent || receiptPresent || chainIntentPresent || claimPresent || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.UploadAccepted -> {
                if (!authorizationPresent || !receiptPresent || chainIntentPresent || claimPresent || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.ChainPending -> {
                if (!authorizationPresent || !receiptPresent || !chainIntentPresent || (!claimPresent && schemaVersion >= 3) || ticketPresent || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.Completed -> {
                if (!authorizationPresent || !receiptPresent || !chainIntentPresent || (schemaVersion >= 3 && !ticketPresent) || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.Cancelled -> {
                // Cancelled may keep an authorization. The not-accepted marker is allowed only
                // when an authorization exists.
                if (receiptPresent || chainIntentPresent || claimPresent || (authoritativeNotAcceptedAtMillis != null && !authorizationPresent)) {
                    corruptRecord()
                }
            }
        }
    }

}
