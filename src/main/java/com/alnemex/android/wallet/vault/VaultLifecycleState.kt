/*
 * Holds one revision of a vault's lifecycle record and checks it against the rules of its template
 * and network. validate checks formats, ranges and cross-field pairings for any revision, and
 * validateInitial runs it and then also requires a first revision with no transition or event
 * history. hasSameImmutableIdentity tells whether a candidate next revision keeps this record's
 * fixed identity fields. The operation checks use templateId, variant and status to decide whether
 * an operation fits this vault at all and whether an intent may start from the current status.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleState(
    val schemaVersion: Int,
    val vaultId: String,
    val walletRootId: String,
    val templateId: String,
    val network: String,
    val variant: String,
    val artifactProfile: String,
    val status: VaultLifecycleStatus,
    val contractOutpoint: VaultLifecycleOutpoint,
    val covenantId: String,
    val contractValue: Long,
    val contractScriptHash: String,
    val readyDaaScore: Long?,
    val lastObservedDaaScore: Long?,
    val revision: Long,
    val nextCheckAtMillis: Long,
    val previousStateHash: String?,
    val lastTransitionTransactionId: String?,
    val lastTransitionBlockHash: String?,
    val lastTransitionOperation: VaultLifecycleOperation?,
    val lastTransitionDaaScore: Long?,
    val terminalTransactionId: String?,
    val terminalBlockHash: String?,
    val lastEventId: String?,
    val lastEventHash: String?,
    val updatedAtMillis: Long,
) {
    /**
     * Each failed check throws IllegalArgumentException through require, so a caller learns only
     * that the record is invalid, not which rule failed.
     */
    fun validate() {
        require(schemaVersion == 1)
        requireVaultIdentifier(vaultId)
        requireVaultIdentifier(walletRootId)
        contractOutpoint.validate()
        requireVaultHash(covenantId)
        requireVaultHash(contractScriptHash)
        // Accepts 250_001 through 1_000_000_000 inclusive; 250_000 and 1_000_000_001 both fail.
        require(250_001L <= contractValue && contractValue < 1_000_000_001L)
        requireNonNegative(readyDaaScore)
        requireNonNegative(lastObservedDaaScore)
        require(revision > 0)
        require(nextCheckAtMillis >= 0)
        requireOptionalVaultHash(previousStateHash)
        requireOptionalVaultHash(lastTransitionTransactionId)
        requireOptionalVaultHash(lastTransitionBlockHash)
        requireNonNegative(lastTransitionDaaScore)
        requireOptionalVaultHash(terminalTransactionId)
        requireOptionalVaultHash(terminalBlockHash)
        requireOptionalVaultHash(lastEventId)
        requireOptionalVaultHash(lastEventHash)
        require(updatedAtMillis >= 0)
        // Since && binds tighter than ||, the accepted pairs are exactly devnet with local-devnet,
        // or testnet-10 or testnet-11 with testnet; devnet with the testnet profile fails.
        require(
            network == "devnet" && artifactProfile == "local-devnet" ||
                network in Testnets && artifactProfile == "testnet",
        )
        when (templateId) {
            AllowlistTemplate -> {
                require(variant == "allowlist")
                require(status in AllowlistStatuses)
                // An allowlist vault may leave readyDaaScore null in any status, but may carry one
                // only while UpdatePending or UpdateReady.
                require(readyDaaScore == null || status in setOf(VaultLifecycleStatus.UpdatePending, VaultLifecycleStatus.UpdateReady))
            }
            SavingsTemplate -> {
                require(variant in SavingsVariants)
                require(status in SavingsStatuses)
                // Every savings revision must carry a ready score, whatever its status.
                require(readyDaaScore != null)
            }
            else -> invalidVaultRecord()
        }
        // Transition fields are either all absent or all present.
        val transitionFields = listOf(
            previousStateHash,
            lastTransitionTransactionId,
            lastTransitionBlockHash,
            lastTransitionOperation,
            lastTransitionDaaScore,
        )
        // If even one of the five fields is set, all five must be, so a record with a transaction
        // id but no block hash is rejected.
        if (transitionFields.any { it != null }) {
            require(transitionFields.all { it != null })
        }
        // Event id and hash, like the two terminal fields below, must be set or cleared together.
        require((lastEventId == null) == (lastEventHash == null))
        require((terminalTransactionId == null) == (terminalBlockHash == null))
        // A terminal status needs a terminal transaction id and a zero nextCheckAtMillis; any
        // other status must not carry a terminal transaction id.
        if (status.isTerminal) {
            require(terminalTransactionId != null)
            require(nextCheckAtMillis == 0L)
        } else {
            require(terminalTransactionId == null)
        }
    }

    /**
     * Must hold only for revision 1; later revisions go through validate alone.
     */
    fun validateInitial() {
        validate()
        require(revision == 1L)
        require(lastEventId == null && lastEventHash == null)
        require(previousStateHash == null)
        require(lastTransitionTransactionId == null)
        require(lastTransitionBlockHash == null)
        require(lastTransitionOperation == null)
        require(lastTransitionDaaScore == null)
        require(terminalTransactionId == null && terminalBlockHash == null)
        when (templateId) {
            // The initial floor for allowlist is 600_001, above the 250_001 that validate allows,
            // so a later revision may hold less value than the first one could.
            AllowlistTemplate -> require(contractValue >= 600_001L && status == VaultLifecycleStatus.Active && readyDaaScore == null)
            SavingsTemplate -> require(
                contractValue >= 250_001L &&
                    status == VaultLifecycleStatus.Locked &&
                    readyDaaScore == expectedSavingsReadyDaaScore(),
            )
            else -> invalidVaultRecord()
        }
    }

    /**
     * Outpoint, value, script hash, status and revision are not compared, so those may differ
     * between revisions; validity of either record is not checked here.
     */
    fun hasSameImmutableIdentity(next: VaultLifecycleState): Boolean =
        schemaVersion == next.schemaVersion &&
            vaultId == next.vaultId &&
            walletRootId == next.walletRootId &&
            templateId == next.templateId &&
            network == next.network &&
            variant == next.variant &&
            artifactProfile == next.artifactProfile &&
            covenantId == next.covenantId

    /**
     * Matches intentOperationSupported except ExternalSpend, which fits any vault here but can
     * never be started as an intent.
     */
    fun operationAllowed(operation: VaultLifecycleOperation): Boolean =
        when (operation) {
            VaultLifecycleOperation.AllowlistSpend,
            VaultLifecycleOperation.AllowlistPropose,
            VaultLifecycleOperation.AllowlistActivate,
            VaultLifecycleOperation.AllowlistCancel,
            VaultLifecycleOperation.AllowlistRecovery,
            -> templateId == AllowlistTemplate
            VaultLifecycleOperation.SavingsMature -> templateId == SavingsTemplate
            // Only the owner-recoverable and fixed-recipient-recoverable savings variants pass.
            VaultLifecycleOperation.SavingsRecovery -> templateId == SavingsTemplate && variant.endsWith("-recoverable")
            VaultLifecycleOperation.ExternalSpend -> true
        }

    fun intentOperationSupported(operation: VaultLifecycleOperation): Boolean =
        when (operation) {
            VaultLifecycleOperation.AllowlistSpend,
            VaultLifecycleOperation.AllowlistPropose,
            VaultLifecycleOperation.AllowlistActivate,
            VaultLifecycleOperation.AllowlistCancel,
            VaultLifecycleOperation.AllowlistRecovery,
            -> templateId == AllowlistTemplate
            VaultLifecycleOperation.SavingsMature -> templateId == SavingsTemplate
            VaultLifecycleOperation.SavingsRecovery -> templateId == SavingsTemplate && variant.endsWith("-recoverable")
            VaultLifecycleOperation.ExternalSpend -> false
        }

    /**
     * First rejects operations the template or variant does not support, then requires the status
     * that operation starts from; for example AllowlistCancel passes from UpdatePending or
     * UpdateReady but not from Active.
     */
    fun intentOperationAllowed(operation: VaultLifecycleOperation): Boolean {
        if (!intentOperationSupported(operation)) {
            return false
        }
        return when (operation) {
            VaultLifecycleOperation.AllowlistSpend,
            VaultLifecycleOperation.AllowlistPropose,
            -> status == VaultLifecycleStatus.Active
            VaultLifecycleOperation.AllowlistActivate -> status == VaultLifecycleStatus.UpdateReady
            VaultLifecycleOperation.AllowlistCancel -> status == VaultLifecycleStatus.UpdatePending || status == VaultLifecycleStatus.UpdateReady
            // Recovery may begin from any non-terminal allowlist status, including while an update
            // is pending.
            VaultLifecycleOperation.AllowlistRecovery -> status == VaultLifecycleStatus.Active || status == VaultLifecycleStatus.UpdatePending || status == VaultLifecycleStatus.UpdateReady
            VaultLifecycleOperation.SavingsMature -> status == VaultLifecycleStatus.MatureReady
            VaultLifecycleOperation.SavingsRecovery -> status == VaultLifecycleStatus.Locked || status == VaultLifecycleStatus.MatureReady
            VaultLifecycleOperation.ExternalSpend -> false
        }
    }

    /**
     * Uses the same network and profile pairs that validate accepts, so after validate passes the
     * else branch is not reached.
     */
    private fun expectedSavingsReadyDaaScore(): Long =
        when {
            network == "devnet" && artifactProfile == "local-devnet" -> 2L
            network in Testnets && artifactProfile == "testnet" -> 1_000_000L
            else -> invalidVaultRecord()
        }

    companion object {
        const val AllowlistTemplate = "allowlist_vault_v1"
        const val SavingsTemplate = "savings_timelock_v1"
        val Testnets = setOf("testnet-10", "testnet-11")
        val SavingsVariants = setOf("owner-strict", "owner-recoverable", "fixed-recipient-strict", "fixed-recipient-recoverable")
        /**
         * Allowlist and savings share only Recovered and SpentExternally; validate rejects a
         * status outside the set for the template.
         */
        val AllowlistStatuses = setOf(
            VaultLifecycleStatus.Active,
            VaultLifecycleStatus.UpdatePending,
            VaultLifecycleStatus.UpdateReady,
            VaultLifecycleStatus.Recovered,
            VaultLifecycleStatus.SpentExternally,
        )
        val SavingsStatuses = setOf(
            VaultLifecycleStatus.Locked,
            VaultLifecycleStatus.MatureReady,
            VaultLifecycleStatus.Matured,
            VaultLifecycleStatus.Recovered,
            VaultLifecycleStatus.SpentExternally,
        )
    }
}
