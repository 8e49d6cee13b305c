/*
 * Restores a programmable backup bundle into local material, vault, scheduled-payment and
 * inactivity stores. It can do this in one unjournaled pass, or as a journaled sequence of single
 * stages. prepare opens a sibling into a canonical bundle, checks it and records it in the
 * journal. Each resumeOneStage call then loads the journal entry, redoes the same preflight, runs
 * the one step the stored stage selects and advances the journal with a cursor-checked write. A
 * per-instance set of wallet roots keeps two resumes of one root from overlapping. prepare and
 * resume zero the bundle bytes they hold once they finish.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore
import com.alnemex.android.wallet.scheduled.RoomScheduledPaymentSchedulerStore
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState
import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore

/**
 * Throws the coordinator exception. Its Nothing return type lets callers use it after an elvis
 * operator and as the body of lambdas that must yield a value.
 */
internal fun coordinatorFailure(
    failure: ProgrammableBackupRestoreCoordinatorFailure,
    cause: Throwable? = null
): Nothing = throw ProgrammableBackupRestoreCoordinatorException(failure, cause)

/**
 * Only restoreCanonicalBackupPostimage uses the three exact ports, so they may be null for callers
 * that only use prepare and resumeOneStage. The fault injector defaults to the no-op object.
 */
class ProgrammableBackupRestoreCoordinator(
    private val siblingOpener: ProgrammableBackupRestoreSiblingOpener,
    private val bundlePreflight: ProgrammableBackupRestoreBundlePreflight,
    private val materialPort: ProgrammableBackupRestoreMaterialPort,
    private val lifecycleProjector: ProgrammableBackupRestoreLifecycleProjector,
    private val lifecyclePlanner: ProgrammableBackupRestoreLifecyclePlanner,
    private val scheduledPort: ProgrammableBackupRestoreScheduledPort,
    private val vaultPort: ProgrammableBackupRestoreVaultPort,
    private val inactivityPort: ProgrammableBackupRestoreInactivityPort,
    private val scheduledExactPort: ProgrammableBackupRestoreScheduledExactPort? = null,
    private val vaultExactPort: ProgrammableBackupRestoreVaultExactPort? = null,
    private val inactivityExactPort: ProgrammableBackupRestoreInactivityExactPort? = null,
    private val journalPort: ProgrammableBackupRestoreJournalPort,
    private val faultInjector: ProgrammableBackupRestoreFaultInjector =
        NoOpProgrammableBackupRestoreFaultInjector,
) {
    // Lock object for activeResumeRoots; every add and remove on the set happens inside
    // synchronized on it.
    private val resumeGuardLock = Any()
    // Wallet root ids with a resume in progress on this coordinator instance; the guard covers
    // only this instance.
    private val activeResumeRoots = mutableSetOf<String>()

    // Wiring without a journal store. The sibling opener rejects every call with INVALID_PLAN, so
    // prepare stops at opening, and the journal port is the Unavailable object. The projector
    // lambda projects every contract of the snapshot in order, and each store port forwards to its
    // Room store.
    constructor(
        materialStore: RoomProgrammableBackupMaterialStore,
        lifecyclePlanner: ProgrammableBackupLifecycleRestorePlanner,
        scheduledStore: RoomScheduledPaymentSchedulerStore,
        vaultStore: RoomVaultLifecycleStore,
        inactivityStore: RoomInactivityLifecycleStore,
        lifecycleProjector: NativeProgrammableBackupLifecycleProjector =
            NativeProgrammableBackupLifecycleProjector(),
    ) : this(
        siblingOpener = ProgrammableBackupRestoreSiblingOpener { _, _, _ ->
            coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
        },
        bundlePreflight = NativeProgrammableBackupRestoreBundlePreflight,
        materialPort = RoomProgrammableBackupRestoreMaterialPort(materialStore),
        lifecycleProjector = ProgrammableBackupRestoreLifecycleProjector { snapshot ->
            snapshot.contracts.map { lifecycleProjector.project(snapshot, it) }
        },
        lifecyclePlanner = ProgrammableBackupRestoreLifecyclePlanner { projections ->
            lifecyclePlanner.preflight(projections)
        },
        scheduledPort = ProgrammableBackupRestoreScheduledPort { states ->
            scheduledStore.restoreProgrammableBackupFreshOrIdempotent(states)
        },
        vaultPort = ProgrammableBackupRestoreVaultPort { candidates ->
            vaultStore.restoreProgrammableBackupFreshOrIdempotent(candidates)
        },
        inactivityPort = ProgrammableBackupRestoreInactivityPort { candidates ->
            inactivityStore.restoreProgrammableBackupFreshOrIdempotent(candidates)
        },
        scheduledExactPort = ProgrammableBackupRestoreScheduledExactPort { walletRootId, states ->
            scheduledStore.replaceProgrammableBackupPostimage(walletRootId, states)
        },
        vaultExactPort = ProgrammableBackupRestoreVaultExactPort { walletRootId, candidates ->
            vaultStore.replaceProgrammableBackupPostimage(walletRootId, candidates)
        },
        inactivityExactPort = ProgrammableBackupRestoreInactivityExactPort { walletRootId, candidates ->
            inactivityStore.replaceProgrammableBackupPostimage(walletRootId, candidates)
        },
        journalPort = UnavailableProgrammableBackupRestoreJournalPort,
    )

    // Full wiring: siblings are opened by the sibling codec, the journal port is backed by the
    // Room journal store, and the given fault injector is passed through.
    constructor(
        materialStore: RoomProgrammableBackupMaterialStore,
        lifecyclePlanner: ProgrammableBackupLifecycleRestorePlanner,
        scheduledStore: RoomScheduledPaymentSchedulerStore,
        vaultStore: RoomVaultLifecycleStore,
        inactivityStore: RoomInactivityLifecycleStore,
        journalStore: RoomProgrammableBackupRestoreJournalStore,
        siblingCodec: ProgrammableBackupSiblingCodec = ProgrammableBackupSiblingCodec(),
        lifecycleProjector: NativeProgrammableBackupLifecycleProjector =
            NativeProgrammableBackupLifecycleProjector(),
        faultInjector: ProgrammableBackupRestoreFaultInjector =
            NoOpProgrammableBackupRestoreFaultInjector,
    ) : this(
        siblingOpener =
            ProgrammableBackupRestoreSiblingOpener { bytes, context, material ->
                siblingCodec.open(bytes, context, material)
            },
        bundlePreflight = NativeProgrammableBackupRestoreBundlePreflight,
        materialPort = RoomProgrammableBackupRestoreMaterialPort(materialStore),
        lifecycleProjector = ProgrammableBackupRestoreLifecycleProjector { snapshot ->
            snapshot.contracts.map { lifecycleProjector.project(snapshot, it) }
        },
        lifecyclePlanner = ProgrammableBackupRestoreLifecyclePlanner { projections ->
            lifecyclePlanner.preflight(projections)
        },
        scheduledPort = ProgrammableBackupRestoreScheduledPort { states ->
            scheduledStore.restoreProgrammableBackupFreshOrIdempotent(states)
        },
        vaultPort = ProgrammableBackupRestoreVaultPort { candidates ->
            vaultStore.restoreProgrammableBackupFreshOrIdempotent(candidates)
        },
        inactivityPort = ProgrammableBackupRestoreInactivityPort { candidates ->
            inactivityStore.restoreProgrammableBackupFreshOrIdempotent(candidates)
        },
        scheduledExactPort = ProgrammableBackupRestoreScheduledExactPort { walletRootId, states ->
            scheduledStore.replaceProgrammableBackupPostimage(walletRootId, states)
        },
        vaultExactPort = ProgrammableBackupRestoreVaultExactPort { walletRootId, candidates ->
            vaultStore.replaceProgrammableBackupPostimage(walletRootId, candidates)
        },
        inactivityExactPort = ProgrammableBackupRestoreInactivityExactPort { walletRootId, candidates ->
            inactivityStore.replaceProgrammableBackupPostimage(walletRootId, candidates)
        },
        journalPort = RoomProgrammableBackupRestoreJournalPort(journalStore),
        faultInjector = faultInjector,
    )

    // Opens the sibling, checks the bundle as a fresh restore and writes the first journal entry,
    // returning the journal's prepare result. No restore stage runs here, so material need not
    // plan as exact and lifecycle decisions may be INSERT.
    suspend fun prepare(
        siblingBytes: ByteArray,
        context: ProgrammableBackupSiblingContext,
        inputKeyMaterial: ByteArray,
        preparedAtMillis: Long,
    ): ProgrammableBackupRestoreJournalPrepareResult {
        // The sibling key material must be exactly 32 bytes.
        if (inputKeyMaterial.size != 32) {
            // Checked before opening, so a key of the wrong size never reaches the sibling opener.
            coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
        }
        // The opened bundle belongs to this call and is zeroed in finally, whether preflight, the
        // checks or the journal write fail or succeed.
        val canonicalBundle = siblingOpener.open(siblingBytes, context, inputKeyMaterial)
        try {
            val prepared = preflight(canonicalBundle)
            // PREPARED is the only stage where a non-exact material plan is accepted, because this
            // restore has written no material yet.
            requireMaterialSafeForStage(
                stage = ProgrammableBackupRestoreJournalStage.PREPARED,
                plan = prepared.materialPlan,
            )
            // PREPARED completes no lifecycle targets, so each decision only needs to be INSERT or
            // IDEMPOTENT.
            requireLifecyclePlan(
                prepared = prepared,
                completedStage = ProgrammableBackupRestoreJournalStage.PREPARED,
                requireAllIdempotent = false,
            )
            // The stored entry must echo the sibling context and hold byte-identical bundle bytes.
            // Otherwise INVALID_PLAN is thrown, after the journal entry was already written.
            return journalPort.prepare(canonicalBundle, preparedAtMillis).also { result ->
                requirePreparedJournalEntry(result.entry, context, canonicalBundle)
            }
        } finally {
            canonicalBundle.fill(0)
        }
    }

    // One-pass restore with no journal and no resume guard: replaces material, then the vault,
    // scheduled and inactivity rows, then verifies. The caller keeps ownership of canonicalBundle,
    // which is not zeroed here.
    suspend fun restoreCanonicalBackupPostimage(canonicalBundle: ByteArray) {
        val bundle = bundlePreflight.preflight(canonicalBundle)
        val projections = lifecycleProjector.project(bundle.snapshot)
        // Projections must map one to one onto the snapshot's contracts, in order. For example,
        // contracts [a, b] projected as [b, a] or as [a] fail with INVALID_PLAN.
        if (projections.map(ProgrammableBackupLifecycleProjection::contractId) !=
            bundle.snapshot.contracts.map(ProgrammableBackupContractMaterial::contractId)
        ) {
            coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
        }
        val scheduledStates = mutableListOf<ScheduledPaymentSchedulerState>()
        val vaultCandidates = mutableListOf<ProgrammableBackupVaultLifecycleRestoreCandidate>()
        val inactivityCandidates =
            mutableListOf<ProgrammableBackupInactivityVaultRestoreCandidate>()
        // Recipient-locked payments carry only material and add no lifecycle rows; other kinds go
        // into their store's list in projection order.
        for (projection in projections) {
            when (val lifecycle = projection.lifecycle) {
                is ProgrammableBackupTypedLifecycle.RecipientLockedPayment -> Unit
                is ProgrammableBackupTypedLifecycle.ScheduledPayment -> {
                    scheduledStates += lifecycle.state
                }
                is ProgrammableBackupTypedLifecycle.Vault -> {
                    vaultCandidates +=
                        ProgrammableBackupVaultLifecycleRestoreCandidate(
                            current = lifecycle.current,
                            previous = lifecycle.previous,
                        )
                }
                is ProgrammableBackupTypedLifecycle.InactivityVault -> {
                    inactivityCandidates +=
                        ProgrammableBackupInactivityVaultRestoreCandidate(
                            current = lifecycle.current,
                            previous = lifecycle.previous,
                        )
                }
            }
        }
        val walletRootId = bundle.snapshot.walletRootId
        // Material is replaced before any lifecycle store. The three replacements below then run
        // in the order vault, scheduled, inactivity.
        materialPort.replaceBackupPostimage(
            walletRootId = walletRootId,
            batch = bundle.snapshot,
        )
        // requireNotNull throws IllegalArgumentException when the coordinator was built without
        // this port. Empty lists are still passed here, unlike the journaled path, which skips
        // empty lists.
        requireNotNull(vaultExactPort).replace(walletRootId, vaultCandidates)
        requireNotNull(scheduledExactPort).replace(walletRootId, scheduledStates)
        requireNotNull(inactivityExactPort).replace(
            walletRootId = walletRootId,
            candidates = inactivityCandidates,
        )
        // After every write, the material store must report containsExactSubset for the snapshot,
        // or FINAL_VERIFICATION_FAILED is thrown.
        if (!materialPort.containsExactSubset(bundle.snapshot)) {
            coordinatorFailure(
                ProgrammableBackupRestoreCoordinatorFailure.FINAL_VERIFICATION_FAILED,
            )
        }
        // Planning again after the writes must give the same wallet root and only IDEMPOTENT
        // decisions; a single INSERT fails final verification.
        val plan = lifecyclePlanner.preflight(projections)
        if (plan.walletRootId != walletRootId ||
            plan.decisions.any {
                it.disposition != ProgrammableBackupLifecycleRestoreDisposition.IDEMPOTENT
            }
        ) {
            coordinatorFailure(
                ProgrammableBackupRestoreCoordinatorFailure.FINAL_VERIFICATION_FAILED,
            )
        }
    }

    // Runs exactly one journal stage for the root, or returns Terminal once the entry is
    // LOCAL_COMPLETE; callers repeat it until Terminal. A second call for the same root on this
    // instance fails at once with CONCURRENT_RESUME instead of waiting.
    suspend fun resumeOneStage(
        walletRootId: String,
    ): ProgrammableBackupRestoreCoordinatorResult {
        if (!acquireResumeGuard(walletRootId)) {
            coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.CONCURRENT_RESUME)
        }
        // The guard is released in finally, so a failed stage leaves the root free for a retry.
        // Release is reached only after a successful acquire.
        try {
            return resumeOneStageGuarded(walletRootId)
        } finally {
            releaseResumeGuard(walletRootId)
        }
    }

    private suspend fun resumeOneStageGuarded(
        walletRootId: String,
    ): ProgrammableBackupRestoreCoordinatorResult {
        val authenticatedEntry =
            journalPort.load(walletRootId)
                ?: coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.JOURNAL_NOT_FOUND)
        // LOCAL_COMPLETE skips preflight and every store, returning the loaded entry unchanged.
        if (authenticatedEntry.stage == ProgrammableBackupRestoreJournalStage.LOCAL_COMPLETE) {
            return ProgrammableBackupRestoreCoordinatorResult.Terminal(authenticatedEntry)
        }
        // The new timestamp is the stored one plus one, not a clock reading. For example, 1000
        // becomes 1001, while Long.MAX_VALUE overflows addExact into JOURNAL_TIME_OVERFLOW with
        // the ArithmeticException as its cause.
        val targetUpdatedAtMillis =
            try {
                Math.addExact(authenticatedEntry.updatedAtMillis, 1L)
            } catch (error: ArithmeticException) {
                coordinatorFailure(
                    ProgrammableBackupRestoreCoordinatorFailure.JOURNAL_TIME_OVERFLOW,
                    error,
                )
            }
        // Bundle bytes taken from the journal entry, zeroed in finally after both the stage and
        // the journal advance.
        val canonicalBundle = authenticatedEntry.canonicalBundle()
        try {
            // Preflight is redone from the journaled bundle on every resume, so each stage works
            // from the bundle recorded at prepare rather than from caller input.
            val prepared = preflight(canonicalBundle)
            requireEntryBinding(authenticatedEntry, prepared.bundle)
            // Past PREPARED, material has already been restored, so the material plan must now be
            // exact or MATERIAL_REJECTED is thrown.
            requireMaterialSafeForStage(
                stage = authenticatedEntry.stage,
                plan = prepared.materialPlan,
            )
            // Targets finished by earlier stages must plan as IDEMPOTENT. For example, at
            // SCHEDULED, vault and scheduled-payment decisions must be IDEMPOTENT, while
            // inactivity decisions may still be INSERT.
            requireLifecyclePlan(prepared, authenticatedEntry.stage, false)
            faultInjector.beforeDurableStep(authenticatedEntry.stage)
            // The stored stage names the last completed step and selects the next one. PREPARED
            // restores material, MATERIAL vaults, VAULT scheduled payments, SCHEDULED inactivity
            // vaults, and INACTIVITY runs final verification.
            when (authenticatedEntry.stage) {
                ProgrammableBackupRestoreJournalStage.PREPARED ->
                    materialPort.restore(prepared.bundle.snapshot)
                ProgrammableBackupRestoreJournalStage.MATERIAL ->
                    restoreVaults(prepared.vaults)
                ProgrammableBackupRestoreJournalStage.VAULT ->
                    restoreScheduled(prepared.scheduled)
                ProgrammableBackupRestoreJournalStage.SCHEDULED ->
                    restoreInactivity(prepared.inactivity)
                ProgrammableBackupRestoreJournalStage.INACTIVITY ->
                    verifyFinalState(prepared)
                // LOCAL_COMPLETE already returned Terminal above; this branch only keeps the when
                // exhaustive.
                ProgrammableBackupRestoreJournalStage.LOCAL_COMPLETE ->
                    error("unreachable")
            }
            // A crash between the step and the journal advance leaves the stage where it was, so
            // the next resume repeats the step. The plan check admits that repeat because targets
            // not yet marked complete may plan as IDEMPOTENT.
            faultInjector.afterDurableStepBeforeJournalCAS(authenticatedEntry.stage)
            // The advance is conditioned on the cursor of the entry loaded above, so it is tied to
            // the exact journal state this stage ran against.
            val advanced =
                journalPort.advance(
                    expected = authenticatedEntry.cursor(),
                    updatedAtMillis = targetUpdatedAtMillis,
                )
            // The new entry must be the same restore moved exactly one stage on, carrying the
            // target timestamp. Otherwise INVALID_PLAN is thrown, even though the journal has
            // already advanced.
            requireAdvancedJournalEntry(
                previous = authenticatedEntry,
                advanced = advanced,
                canonicalBundle = canonicalBundle,
                targetUpdatedAtMillis = targetUpdatedAtMillis,
            )
            faultInjector.afterJournalCAS(authenticatedEntry.stage)
            return ProgrammableBackupRestoreCoordinatorResult.Advanced(advanced)
        } finally {
            canonicalBundle.fill(0)
        }
    }

    // Decodes the bundle, projects its contracts, and asks the material port and the lifecycle
    // planner for their plans. It then splits the projections into per-store lists, keeping
    // projection order. Recipient-locked payments enter no list because material restore covers
    // them.
    private suspend fun preflight(canonicalBundle: ByteArray): PreparedRestore {
        val bundle = bundlePreflight.preflight(canonicalBundle)
        val projections = lifecycleProjector.project(bundle.snapshot)
        val materialPlan = materialPort.preflight(bundle.snapshot)
        val lifecyclePlan = lifecyclePlanner.preflight(projections)
        val scheduled = mutableListOf<ScheduledPaymentSchedulerState>()
        val vaults = mutableListOf<ProgrammableBackupVaultLifecycleRestoreCandidate>()
        val inactivity = mutableListOf<ProgrammableBackupInactivityVaultRestoreCandidate>()
        projections.forEach { projection ->
            when (val lifecycle = projection.lifecycle) {
                is ProgrammableBackupTypedLifecycle.RecipientLockedPayment -> Unit
                is ProgrammableBackupTypedLifecycle.ScheduledPayment ->
                    scheduled += lifecycle.state
                is ProgrammableBackupTypedLifecycle.Vault ->
                    vaults += ProgrammableBackupVaultLifecycleRestoreCandidate(
                        lifecycle.current,
                        lifecycle.previous,
                    )
                is ProgrammableBackupTypedLifecycle.InactivityVault ->
                    inactivity += ProgrammableBackupInactivityVaultRestoreCandidate(
                        lifecycle.current,
                        lifecycle.previous,
                    )
            }
        }
        return PreparedRestore(
            bundle = bundle,
            projections = projections,
            materialPlan = materialPlan,
            lifecyclePlan = lifecyclePlan,
            scheduled = scheduled,
            vaults = vaults,
            inactivity = inactivity,
        )
    }

    // Ties the loaded entry to the bundle it carries and checks its own invariants. Generation and
    // createdAt must be positive, updatedAt must not precede createdAt, and revision must equal
    // the stage's raw value; for example, a stage raw value of 2 with revision 3 fails.
    private fun requireEntryBinding(
        entry: ProgrammableBackupRestoreJournalEntry,
        bundle: ProgrammableBackupMaterialNativeBundle,
    ) {
        val valid =
            entry.backupId == bundle.backupId &&
                entry.walletRootId == bundle.snapshot.walletRootId &&
                entry.network == bundle.snapshot.network &&
                entry.exportedAtMillis == bundle.exportedAtMillis &&
                entry.generation > 0L &&
                entry.revision == entry.stage.rawValue.toLong() &&
                entry.createdAtMillis > 0L &&
                entry.updatedAtMillis >= entry.createdAtMillis
        if (!valid) {
            coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
        }
    }

    // Compares the entry written by prepare with the caller's sibling context and the opened
    // bundle. The network is compared through its wire value, since the context holds it in that
    // form. The bundle copy read from the entry is zeroed in finally.
    private fun requirePreparedJournalEntry(
        entry: ProgrammableBackupRestoreJournalEntry,
        context: ProgrammableBackupSiblingContext,
        canonicalBundle: ByteArray,
    ) {
        val storedBundle = entry.canonicalBundle()
        try {
            val valid =
                entry.backupId == context.backupId &&
                    entry.walletRootId == context.walletRootId &&
                    entry.network.wireValue == context.network &&
                    entry.exportedAtMillis == context.exportedAtMillis &&
                    storedBundle.contentEquals(canonicalBundle)
            if (!valid) {
                coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
            }
        } finally {
            storedBundle.fill(0)
        }
    }

    // Confirms the advance changed only stage, revision and updatedAt. Stage must be
    // previous.next(), revision that stage's raw value and updatedAt the target. Identity fields,
    // generation, createdAt, both tags and the bundle bytes must be unchanged. A stage with no
    // next fails with INVALID_PLAN.
    private fun requireAdvancedJournalEntry(
        previous: ProgrammableBackupRestoreJournalEntry,
        advanced: ProgrammableBackupRestoreJournalEntry,
        canonicalBundle: ByteArray,
        targetUpdatedAtMillis: Long,
    ) {
        val expectedStage =
            previous.stage.next()
                ?: coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
        // Bundle bytes read from the advanced entry, compared with the bundle this resume ran on.
        val previousCanonicalBundle = advanced.canonicalBundle()
        val previousWalletRootTag = previous.walletRootTag()
        val previousBundleTag = previous.bundleTag()
        val advancedWalletRootTag = advanced.walletRootTag()
        val advancedBundleTag = advanced.bundleTag()
        try {
            val matches =
                advanced.backupId == previous.backupId &&
                    advanced.walletRootId == previous.walletRootId &&
                    advanced.network == previous.network &&
                    advanced.exportedAtMillis == previous.exportedAtMillis &&
                    advanced.stage == expectedStage &&
                    advanced.generation == previous.generation &&
                    advanced.revision == expectedStage.rawValue.toLong() &&
                    advanced.createdAtMillis == previous.createdAtMillis &&
                    advanced.updatedAtMillis == targetUpdatedAtMillis &&
                    advancedWalletRootTag.contentEquals(previousWalletRootTag) &&
                    advancedBundleTag.contentEquals(previousBundleTag) &&
                    previousCanonicalBundle.contentEquals(canonicalBundle)
            if (!matches) {
                coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
            }
        } finally {
            // All five byte arrays are zeroed here, whether the comparison passes or throws.
            previousCanonicalBundle.fill(0)
            previousWalletRootTag.fill(0)
            previousBundleTag.fill(0)
            advancedWalletRootTag.fill(0)
            advancedBundleTag.fill(0)
        }
    }

    private fun requireMaterialSafeForStage(
        stage: ProgrammableBackupRestoreJournalStage,
        plan: ProgrammableBackupMaterialRestorePlan,
    ) {
        // Any stage after PREPARED means material is already written, so only an exact plan is
        // accepted.
        if (stage != ProgrammableBackupRestoreJournalStage.PREPARED && !plan.isExact) {
            coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.MATERIAL_REJECTED)
        }
    }

    // Checks that the planner's output lines up with the projections: same wallet root, same
    // contract order, and one decision per projection paired by index with matching target,
    // instance id and revision. Each disposition must be INSERT or IDEMPOTENT. It must be
    // IDEMPOTENT when its target is already complete or requireAllIdempotent is set.
    private fun requireLifecyclePlan(
        prepared: PreparedRestore,
        completedStage: ProgrammableBackupRestoreJournalStage,
        requireAllIdempotent: Boolean,
    ) {
        val plan = prepared.lifecyclePlan
        val projectedContracts =
            prepared.projections.map(ProgrammableBackupLifecycleProjection::contractId)
        val plannedContracts = plan.projections.map(ProgrammableBackupLifecycleProjection::contractId)
        val completedTargets = completedLifecycleTargets(completedStage)
        val valid =
            plan.walletRootId == prepared.bundle.snapshot.walletRootId &&
                projectedContracts == plannedContracts &&
                plan.decisions.size == prepared.projections.size &&
                plan.decisions.zip(prepared.projections).all { (decision, projection) ->
                    decision.target == projection.restoreTarget() &&
                        decision.walletRootId == plan.walletRootId &&
                        decision.instanceId == projection.instanceId &&
                        decision.backupRevision == projection.revision &&
                        decision.disposition in allowedPrepareDispositions &&
                        (
                            (!requireAllIdempotent && decision.target !in completedTargets) ||
                                decision.disposition ==
                                ProgrammableBackupLifecycleRestoreDisposition.IDEMPOTENT
                            )
                }
        if (!valid) {
            coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
        }
    }

    // Maps each lifecycle kind to the target its decision must name. Recipient-locked payments map
    // to MATERIAL_ONLY, which no stage marks complete, so those decisions may stay INSERT unless
    // all must be idempotent.
    private fun ProgrammableBackupLifecycleProjection.restoreTarget():
        ProgrammableBackupLifecycleRestoreTarget =
        when (lifecycle) {
            is ProgrammableBackupTypedLifecycle.RecipientLockedPayment ->
                ProgrammableBackupLifecycleRestoreTarget.MATERIAL_ONLY
            is ProgrammableBackupTypedLifecycle.ScheduledPayment ->
                ProgrammableBackupLifecycleRestoreTarget.SCHEDULED_PAYMENT
            is ProgrammableBackupTypedLifecycle.Vault ->
                ProgrammableBackupLifecycleRestoreTarget.VAULT
            is ProgrammableBackupTypedLifecycle.InactivityVault ->
                ProgrammableBackupLifecycleRestoreTarget.INACTIVITY_VAULT
        }

    // Targets whose rows an earlier stage already wrote, for the stage stored in the journal. The
    // set grows stage by stage; for example, VAULT yields only VAULT.
    private fun completedLifecycleTargets(
        stage: ProgrammableBackupRestoreJournalStage,
    ): Set<ProgrammableBackupLifecycleRestoreTarget> =
        when (stage) {
            ProgrammableBackupRestoreJournalStage.PREPARED,
            ProgrammableBackupRestoreJournalStage.MATERIAL,
            -> emptySet()
            ProgrammableBackupRestoreJournalStage.VAULT ->
                setOf(ProgrammableBackupLifecycleRestoreTarget.VAULT)
            ProgrammableBackupRestoreJournalStage.SCHEDULED ->
                setOf(
                    ProgrammableBackupLifecycleRestoreTarget.VAULT,
                    ProgrammableBackupLifecycleRestoreTarget.SCHEDULED_PAYMENT,
                )
            ProgrammableBackupRestoreJournalStage.INACTIVITY,
            ProgrammableBackupRestoreJournalStage.LOCAL_COMPLETE,
            ->
                setOf(
                    ProgrammableBackupLifecycleRestoreTarget.VAULT,
                    ProgrammableBackupLifecycleRestoreTarget.SCHEDULED_PAYMENT,
                    ProgrammableBackupLifecycleRestoreTarget.INACTIVITY_VAULT,
                )
        }

    // An empty list skips the port call, so a bundle without scheduled payments still advances
    // through this stage.
    private suspend fun restoreScheduled(states: List<ScheduledPaymentSchedulerState>) {
        if (states.isNotEmpty()) scheduledPort.restore(states)
    }

    private suspend fun restoreVaults(
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    ) {
        // An empty list skips the vault port, and the stage still advances.
        if (candidates.isNotEmpty()) vaultPort.restore(candidates)
    }

    private suspend fun restoreInactivity(
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    ) {
        // An empty list skips the inactivity port, and the stage still advances.
        if (candidates.isNotEmpty()) inactivityPort.restore(candidates)
    }

    // The final stage writes nothing. Material must pass containsExactSubset, and a fresh plan,
    // checked with every target complete, must be IDEMPOTENT throughout.
    private suspend fun verifyFinalState(prepared: PreparedRestore) {
        if (!materialPort.containsExactSubset(prepared.bundle.snapshot)) {
            coordinatorFailure(
                ProgrammableBackupRestoreCoordinatorFailure.FINAL_VERIFICATION_FAILED,
            )
        }
        val repeatedLifecyclePlan = lifecyclePlanner.preflight(prepared.projections)
        requireLifecyclePlan(
            prepared = prepared.copy(lifecyclePlan = repeatedLifecyclePlan),
            completedStage = ProgrammableBackupRestoreJournalStage.INACTIVITY,
            requireAllIdempotent = true,
        )
    }

    // Set.add returns false when the root is already held, which turns an overlapping resume into
    // CONCURRENT_RESUME.
    private fun acquireResumeGuard(walletRootId: String): Boolean =
        synchronized(resumeGuardLock) {
            activeResumeRoots.add(walletRootId)
        }

    private fun releaseResumeGuard(walletRootId: String) {
        synchronized(resumeGuardLock) {
            val removed = activeResumeRoots.remove(walletRootId)
            // check throws IllegalStateException when the root was not held, which keeps acquire
            // and release strictly paired.
            check(removed)
        }
    }

    // Everything one preflight yields, kept together so each stage and verifyFinalState work from
    // the same decoded bundle and plans.
    private data class PreparedRestore(
        val bundle: ProgrammableBackupMaterialNativeBundle,
        val projections: List<ProgrammableBackupLifecycleProjection>,
        val materialPlan: ProgrammableBackupMaterialRestorePlan,
        val lifecyclePlan: ProgrammableBackupLifecycleRestorePlan,
        val scheduled: List<ScheduledPaymentSchedulerState>,
        val vaults: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
        val inactivity: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    )

    private companion object {
        /**
         * Only these two dispositions pass the plan check; any other disposition the planner
         * returns fails with INVALID_PLAN at every stage.
         */
        private val allowedPrepareDispositions =
            setOf(
                ProgrammableBackupLifecycleRestoreDisposition.INSERT,
                ProgrammableBackupLifecycleRestoreDisposition.IDEMPOTENT,
            )
    }
}
