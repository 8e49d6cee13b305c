/*
 * Builds immutable review data for a protected-funds funding request. The constructor is private,
 * so every instance comes from validating. It trims its inputs, rejects bad amounts, fees, totals,
 * destinations and network names, and stores a precomputed total debit. The display helpers derive
 * everything else from the stored fields: the catalog template, its detail sources, a shortened
 * destination and KAS-formatted amounts.
 */
package com.alnemex.android.wallet

data class GuardedMainnetFundingReviewDraft private constructor(
    val networkName: String,
    val amountSompi: ULong,
    val feeSompi: ULong,
    val totalDebitSompi: ULong,
    val templateKind: ProtectedFundsTemplateKind,
    val destinationAddress: String,
) {
    /**
     * Looked up from ProtectedFundsCatalog on every access rather than stored, so the draft holds
     * only the kind.
     */
    val template: ProtectedFundsTemplate
        get() = ProtectedFundsCatalog.template(templateKind)

    val recoverySource: String
        get() = detailSource(ProtectedFundsDetailKind.Recovery)

    val cancellationSource: String
        get() = detailSource(ProtectedFundsDetailKind.Cancellation)

    /**
     * Addresses over 24 characters become the first 10, "...", and the last 8, so a 60-character
     * address shows as 21 characters.
     */
    val compactDestination: String
        get() = when {
            destinationAddress.length <= 24 -> destinationAddress
            else -> "${destinationAddress.take(10)}...${destinationAddress.takeLast(8)}"
        }

    /**
     * Splits sompi into whole KAS and an eight-digit fraction with trailing zeros removed:
     * 125_000_000 gives "1.25 KAS", 20_000 gives "0.0002 KAS", and 200_000_000 gives "2 KAS".
     */
    fun kasText(sompi: ULong): String {
        val whole = sompi / SompiPerKas
        val fraction = sompi % SompiPerKas
        if (fraction == 0uL) return "$whole KAS"
        return "$whole.${fraction.toString().padStart(8, '0').trimEnd('0')} KAS"
    }

    private fun detailSource(kind: ProtectedFundsDetailKind): String {
        // Falls back to "-" when the template has no detail of the requested kind.
        return template.details.find { it.kind == kind }?.valueSource ?: "-"
    }

    companion object {
        private const val SompiPerKas: ULong = 100_000_000uL

        /**
         * Built on first access through the same validation as real input, so any validation
         * failure would throw from that first read.
         */
        val debugFixture: GuardedMainnetFundingReviewDraft by lazy {
            validating(
                networkName = "Mainnet",
                amountSompi = 125_000_000uL,
                feeSompi = 20_000uL,
                templateKind = ProtectedFundsTemplateKind.ScheduledPayment,
                destinationAddress = "kaspa:qz8w7example30efundingdestination0000000000000000000000000",
            )
        }

        fun validating(
            networkName: String,
            amountSompi: ULong,
            feeSompi: ULong,
            templateKind: ProtectedFundsTemplateKind,
            destinationAddress: String,
        ): GuardedMainnetFundingReviewDraft {
            // Zero amounts and zero fees are both rejected; any nonzero ULong passes these two
            // checks.
            if (amountSompi == 0uL) fail(GuardedMainnetFundingDraftFailure.InvalidAmount)
            if (feeSompi == 0uL) fail(GuardedMainnetFundingDraftFailure.InvalidFee)
            // Reject totals that would wrap past ULong.MAX_VALUE.
            if (ULong.MAX_VALUE - amountSompi < feeSompi) {
                fail(GuardedMainnetFundingDraftFailure.TotalOverflow)
            }
            // The destination is stored trimmed. It must start with "kaspa:" in any letter case
            // and have at least one character after it, so "kaspa:" alone fails.
            val destination = destinationAddress.trim()
            if (!destination.startsWith("kaspa:", ignoreCase = true) || destination.length <= "kaspa:".length) {
                fail(GuardedMainnetFundingDraftFailure.InvalidDestination)
            }
            val trimmedNetwork = networkName.trim().also {
                if (it.isEmpty()) fail(GuardedMainnetFundingDraftFailure.InvalidDestination)
            }
            // The sum cannot wrap here because of the overflow check above; for the fixture,
            // 125_000_000 + 20_000 gives 125_020_000.
            return GuardedMainnetFundingReviewDraft(
                networkName = trimmedNetwork,
                amountSompi = amountSompi,
                feeSompi = feeSompi,
                totalDebitSompi = amountSompi + feeSompi,
                templateKind = templateKind,
                destinationAddress = destination,
            )
        }

        /**
         * Returns Nothing, so the compiler treats each call as ending the flow and the checks
         * above need no else branches.
         */
        private fun fail(failure: GuardedMainnetFundingDraftFailure): Nothing {
            throw GuardedMainnetFundingDraftException(failure)
        }
    }
}
