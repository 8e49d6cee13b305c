/*
 * Runs a one-time setup that binds a wallet identity to a persisted journal, writes a
 * passphrase-protected backup, and records a completion marker. The startup method compares the
 * stored completion markers and journal with the wallet's current authority (Absent, Unavailable
 * or Available) and returns a startup kind. Every other entry point starts from that result, or
 * from a fresh authority load. startOrRetry runs under a mutex and walks the journal through
 * CreatingIdentity, BackupPending, WritingBackup and Finishing. It then hands off to
 * completeBoundJournal, which stores a SHA-256 hash of the backup receipt. The prepare, bind,
 * recover and complete external-identity methods split the same flow so that another caller can
 * create the identity, and the journal is written before each matching view state is emitted.
 */
package com.alnemex.android.growth

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * operationId must return a UUID string, because both places that create a journal parse it with
 * UUID.fromString and let a parse failure escape. nowMillis is read for every timestamp the
 * journal and markers carry.
 */
class GrowthIdentityBackupCoordinator(
    private val statePersistence: GrowthIdentityBackupStatePersistence,
    private val walletPort: GrowthIdentityBackupWalletPort,
    private val passphrasePort: GrowthIdentityBackupPassphrasePort,
    private val savedPassphrasePort: GrowthIdentityBackupSavedPassphrasePort,
    private val backupPort: GrowthIdentityBackupPort,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val operationId: () -> String = { UUID.randomUUID().toString() }
) {
    // Held by startOrRetry, stateAfterWalletLogout and prepareSavedWalletActivation, so these
    // never interleave. Mutex is not reentrant, so code already running under it must not call
    // another locked method.
    private val primaryActionMutex = Mutex()

    suspend fun startup(): GrowthIdentityBackupStartup =
        startup(walletPort.load())

    // Classifies persisted state against a given authority. The Resume paths also rewrite the
    // journal, so calling this is not free of side effects. A load exception from either store
    // fails closed with InvalidJournal instead of being thrown.
    fun startup(authority: GrowthIdentityBackupAuthority): GrowthIdentityBackupStartup {
        val completions = runCatching { statePersistence.loadCompletions() }.getOrElse {
            return failClosed(GrowthIdentityBackupError.InvalidJournal, authority.hasIdentity)
        }
        // Only an Available authority supplies an owner. For Absent or Unavailable no completion
        // can match, and the journal is looked up with a null owner.
        val activeOwner = (authority as? GrowthIdentityBackupAuthority.Available)?.owner
        // More than one matching marker is treated as no marker.
        val completion = activeOwner?.let { owner ->
            completions.singleOrNull { it.matches(owner) }
        }
        val journal = runCatching { statePersistence.loadJournal(activeOwner) }.getOrElse {
            return failClosed(GrowthIdentityBackupError.InvalidJournal, authority.hasIdentity)
        }
        if (completion != null) {
            // A completed owner must not also have a live journal bound to that same owner.
            // Finding both is treated as inconsistent state, and the marker is not trusted.
            if (journal != null && activeOwner?.let(journal::matches) == true) {
                return failClosed(GrowthIdentityBackupError.InvalidJournal, hasIdentity = true)
            }
            return GrowthIdentityBackupStartup(
                kind = GrowthIdentityBackupStartupKind.Completed,
                state = GrowthIdentityBackupViewState(
                    phase = GrowthIdentityBackupPhase.Complete,
                    hasBoundIdentity = true,
                    canRunPrimaryAction = false,
                    acknowledged = completion.acknowledgedAtMillis != null
                )
            )
        }

        // Without a journal, an Available wallet is an identity this setup never touched. It is
        // reported as ExistingIdentity: complete, acknowledged, and with no primary action.
        if (journal == null) {
            return when (authority) {
                GrowthIdentityBackupAuthority.Absent -> GrowthIdentityBackupStartup(
                    kind = GrowthIdentityBackupStartupKind.Fresh,
                    state = GrowthIdentityBackupViewState.fresh
                )

                GrowthIdentityBackupAuthority.Unavailable ->
                    failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = true)

                is GrowthIdentityBackupAuthority.Available -> GrowthIdentityBackupStartup(
                    kind = GrowthIdentityBackupStartupKind.ExistingIdentity,
                    state = GrowthIdentityBackupViewState(
                        phase = GrowthIdentityBackupPhase.Complete,
                        hasBoundIdentity = true,
                        canRunPrimaryAction = false,
                        acknowledged = true
                    )
                )
            }
        }

        // An unbound journal means setup started but no owner was attached yet, for example after
        // an interruption during CreatingIdentity.
        if (journal.ownerBindingHash == null) {
            return when (authority) {
                GrowthIdentityBackupAuthority.Absent -> {
                    // With no wallet present, the journal drops back to Idle and keeps its
                    // operationId and createdAtMillis, so the next startOrRetry can create the
                    // identity again.
                    val updatedJournal = journal.copy(
                        phase = GrowthIdentityBackupPhase.Idle,
                        updatedAtMillis = nowMillis()
                    )
                    statePersistence.saveJournal(updatedJournal)
                    GrowthIdentityBackupStartup(
                        kind = GrowthIdentityBackupStartupKind.Resume,
                        state = updatedJournal.toViewState()
                    )
                }

                GrowthIdentityBackupAuthority.Unavailable ->
                    failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = true)

                is GrowthIdentityBackupAuthority.Available -> {
                    val owner = authority.owner
                    // A wallet found beside an unbound journal is adopted only when wasCreatedNear
                    // accepts the journal's createdAtMillis with the 2_000 ms tolerance. Otherwise
                    // it counts as an identity this setup did not create.
                    if (!owner.wasCreatedNear(journal.createdAtMillis, creationClockToleranceMillis)) {
                        return failClosed(
                            GrowthIdentityBackupError.ExistingIdentityNotOwnedBySetup,
                            hasIdentity = true
                        )
                    }
                    // Adopting the wallet stores its binding hash and revision. From then on,
                    // matches() ties the journal to this owner.
                    val resumed = journal.copy(
                        phase = GrowthIdentityBackupPhase.BackupPending,
                        updatedAtMillis = nowMillis(),
                        ownerBindingHash = owner.walletBindingHash,
                        ownerRevision = owner.walletRevision
                    )
                    statePersistence.saveJournal(resumed)
                    GrowthIdentityBackupStartup(
                        kind = GrowthIdentityBackupStartupKind.Resume,
                        state = resumed.toViewState()
                    )
                }
            }
        }

        return when (authority) {
            // The journal is bound, but the wallet has gone. This fails closed with hasIdentity
            // false rather than starting over.
            GrowthIdentityBackupAuthority.Absent ->
                failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = false)

            GrowthIdentityBackupAuthority.Unavailable ->
                failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = true)

            is GrowthIdentityBackupAuthority.Available -> {
                if (!journal.matches(authority.owner)) {
                    return failClosed(GrowthIdentityBackupError.WalletOwnerChanged, hasIdentity = true)
                }
                // Any stored phase of a bound journal, including WritingBackup or Finishing left
                // by a crash, resumes as BackupPending, so the backup can be retried.
                val resumed = journal.copy(
                    phase = GrowthIdentityBackupPhase.BackupPending,
                    updatedAtMillis = nowMillis()
                )
                statePersistence.saveJournal(resumed)
                GrowthIdentityBackupStartup(
                    kind = GrowthIdentityBackupStartupKind.Resume,
                    state = resumed.toViewState()
                )
            }
        }
    }

    // A null passphrase means "retry with the saved passphrase". Concurrent callers queue on the
    // mutex instead of running two setups at once.
    suspend fun startOrRetry(
        passphrase: String?,
        passphraseConfirmation: String?,
        onState: (GrowthIdentityBackupViewState) -> Unit = {}
    ): GrowthIdentityBackupViewState = primaryActionMutex.withLock {
        startOrRetrySingleFlight(
            passphrase = passphrase,
            passphraseConfirmation = passphraseConfirmation,
            onState = onState
        )
    }

    private suspend fun startOrRetrySingleFlight(
        passphrase: String?,
        passphraseConfirmation: String?,
        onState: (GrowthIdentityBackupViewState) -> Unit
    ): GrowthIdentityBackupViewState {
        val walletAuthority = walletPort.load()
        val current = startup(walletAuthority)
        // Only Fresh and Resume continue. Every other kind returns its state without invoking
        // onState.
        when (current.kind) {
            GrowthIdentityBackupStartupKind.Completed,
            GrowthIdentityBackupStartupKind.ExistingIdentity,
            GrowthIdentityBackupStartupKind.FailClosed -> return current.state

            GrowthIdentityBackupStartupKind.Fresh,
            GrowthIdentityBackupStartupKind.Resume -> Unit
        }

        val activeOwner = (walletAuthority as? GrowthIdentityBackupAuthority.Available)?.owner
        // Resume already saved the resumed journal inside startup, so it is reloaded here. Fresh
        // has none, so a new Idle journal is created and saved before any validation.
        var journal = statePersistence.loadJournal(activeOwner) ?: GrowthIdentityBackupJournal(
            operationId = operationId().also { UUID.fromString(it) },
            phase = GrowthIdentityBackupPhase.Idle,
            createdAtMillis = nowMillis(),
            updatedAtMillis = nowMillis(),
            ownerBindingHash = null,
            ownerRevision = null
        ).also {
            statePersistence.saveJournal(it)
        }

        val providedPassphrase = passphrase != null
        val normalizedPassphrase = passphrase?.trim().orEmpty()
        val normalizedConfirmation = passphraseConfirmation?.trim().orEmpty()
        // A provided passphrase is trimmed and used, and otherwise the saved one is loaded and
        // trimmed. With neither, the result is an empty string, which fails the length check
        // below.
        val backupPassphrase = when {
            providedPassphrase -> normalizedPassphrase
            else -> savedPassphrasePort.load()?.trim()
        }.orEmpty()

        // The check counts String.length after trimming. For example, " 1234567 " trims to 7
        // characters and is rejected, even though the raw input is 9 characters.
        if (backupPassphrase.length < GrowthIdentityBackupCoordinator.minimumPassphraseCharacters) {
            return journal.toViewState(GrowthIdentityBackupError.PasswordTooShort)
                .also(onState)
        }
        // Only a typed passphrase needs confirming. A null confirmation becomes "", so any
        // non-empty passphrase then mismatches.
        if (providedPassphrase && normalizedPassphrase != normalizedConfirmation) {
            return journal.toViewState(GrowthIdentityBackupError.PasswordMismatch)
                .also(onState)
        }
        if (providedPassphrase) {
            // The passphrase is saved before any identity work. A save failure leaves the journal
            // phase unchanged and reports BackupUnavailable. Cancellation is rethrown so the
            // coroutine still cancels.
            runCatching { passphrasePort.save(normalizedPassphrase) }.getOrElse { failure ->
                if (failure is CancellationException) throw failure
                return journal.toViewState(GrowthIdentityBackupError.BackupUnavailable)
                    .also(onState)
            }
        }

        // A bound journal only needs a present wallet here. Whether it is the same owner is
        // checked after this block.
        val owner = if (journal.ownerBindingHash != null) {
            when (val authority = walletPort.load()) {
                GrowthIdentityBackupAuthority.Absent ->
                    return failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = false)
                        .state.also(onState)

                GrowthIdentityBackupAuthority.Unavailable ->
                    return failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = true)
                        .state.also(onState)

                is GrowthIdentityBackupAuthority.Available -> authority.owner
            }
        } else {
            // For an unbound journal, each branch either returns or yields an owner. The trailing
            // also block then binds that owner, persists BackupPending and reports it.
            when (val authority = walletPort.load()) {
                GrowthIdentityBackupAuthority.Absent -> {
                    // createdAtMillis is restamped just before create, so a later startup compares
                    // wasCreatedNear against this attempt rather than an older one.
                    journal = journal.moveTo(GrowthIdentityBackupPhase.CreatingIdentity)
                        .copy(createdAtMillis = nowMillis())
                        .also { statePersistence.saveJournal(it) }
                    onState(journal.toViewState())

                    // A creation failure leaves the journal in IdentityFailed. That phase is not
                    // in-flight, so the primary action stays available for a retry.
                    val createdOwner = runCatching { walletPort.create() }.getOrElse { failure ->
                        if (failure is CancellationException) throw failure
                        journal = journal.moveTo(GrowthIdentityBackupPhase.IdentityFailed)
                            .also { statePersistence.saveJournal(it) }
                        return journal.toViewState(GrowthIdentityBackupError.IdentityCreationFailed)
                            .also(onState)
                    }

                    // The wallet is reloaded to confirm it now reports the identity that create
                    // returned. A different or missing authority is recorded as IdentityFailed.
                    when (val verifiedAuthority = walletPort.load()) {
                        is GrowthIdentityBackupAuthority.Available -> {
                            if (!verifiedAuthority.owner.hasSameCanonicalAuthorityAs(createdOwner)) {
                                journal = journal.moveTo(GrowthIdentityBackupPhase.IdentityFailed)
                                    .also { statePersistence.saveJournal(it) }
                                return journal.toViewState(GrowthIdentityBackupError.WalletAuthorityUnavailable)
                                    .also(onState)
                            }
                            verifiedAuthority.owner
                        }

                        GrowthIdentityBackupAuthority.Absent,
                        GrowthIdentityBackupAuthority.Unavailable -> {
                            journal = journal.moveTo(GrowthIdentityBackupPhase.IdentityFailed)
                                .also { statePersistence.saveJournal(it) }
                            return journal.toViewState(GrowthIdentityBackupError.WalletAuthorityUnavailable)
                                .also(onState)
                        }
                    }
                }

                GrowthIdentityBackupAuthority.Unavailable ->
                    return failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = true)
                        .state.also(onState)

                is GrowthIdentityBackupAuthority.Available -> {
                    val owner = authority.owner
                    // Same adoption rule as in startup: an existing wallet must have been created
                    // within the tolerance of the journal's createdAtMillis.
                    if (!owner.wasCreatedNear(journal.createdAtMillis, creationClockToleranceMillis)) {
                        return failClosed(
                            GrowthIdentityBackupError.ExistingIdentityNotOwnedBySetup,
                            hasIdentity = true
                        ).state.also(onState)
                    }
                    owner
                }
            }.also { owner ->
                journal = journal.copy(
                    phase = GrowthIdentityBackupPhase.BackupPending,
                    updatedAtMillis = nowMillis(),
                    ownerBindingHash = owner.walletBindingHash,
                    ownerRevision = owner.walletRevision
                ).also { statePersistence.saveJournal(it) }
                onState(journal.toViewState())
            }
        }

        // This always passes for an owner bound just above. It matters for an already-bound
        // journal whose wallet may have switched owners.
        if (!journal.matches(owner)) {
            return failClosed(GrowthIdentityBackupError.WalletOwnerChanged, hasIdentity = true)
                .state.also(onState)
        }
        // WritingBackup is persisted before the backup call. If the process dies here, startup
        // later turns it back into BackupPending.
        journal = journal.moveTo(GrowthIdentityBackupPhase.WritingBackup)
            .also { statePersistence.saveJournal(it) }
        onState(journal.toViewState())

        val artifact = runCatching { backupPort.createExistingCompleteBackup(backupPassphrase) }
            .getOrElse { failure ->
                if (failure is CancellationException) {
                    // On cancellation the journal is written back to BackupPending rather than
                    // left in WritingBackup, and the cancellation is then rethrown.
                    statePersistence.saveJournal(journal.moveTo(GrowthIdentityBackupPhase.BackupPending))
                    throw failure
                }
                // GrowthIdentityBackupUnavailableException and SecurityException map to
                // BackupUnavailable, and any other failure maps to BackupFailed. Both phases allow
                // the primary action again.
                val phase = when (failure) {
                    is GrowthIdentityBackupUnavailableException,
                    is SecurityException -> GrowthIdentityBackupPhase.BackupUnavailable

                    else -> GrowthIdentityBackupPhase.BackupFailed
                }
                journal = journal.moveTo(phase).also { statePersistence.saveJournal(it) }
                return journal.toViewState(
                    if (phase == GrowthIdentityBackupPhase.BackupUnavailable) {
                        GrowthIdentityBackupError.BackupUnavailable
                    } else {
                        GrowthIdentityBackupError.BackupFailed
                    }
                ).also(onState)
            }

        // An artifact counts only with a positive export time and a non-blank receipt. For
        // example, exportedAtMillis = 0 ends in BackupFailed.
        return if (artifact.exportedAtMillis > 0 && artifact.receiptMaterial.isNotBlank()) {
            completeBoundJournal(journal, artifact, onState)
        } else {
            journal = journal.moveTo(GrowthIdentityBackupPhase.BackupFailed)
                .also { statePersistence.saveJournal(it) }
            journal.toViewState(GrowthIdentityBackupError.BackupFailed).also(onState)
        }
    }

    // Not locked. Marks the journal as CreatingIdentity so that another flow can create the
    // wallet, and later startups can then adopt it through the creation-time check.
    suspend fun prepareExternalIdentityOperation(
        onState: (GrowthIdentityBackupViewState) -> Unit = {}
    ): GrowthIdentityBackupViewState {
        val authority = walletPort.load()
        val activeOwner = (authority as? GrowthIdentityBackupAuthority.Available)?.owner
        val current = startup(authority)
        return when (current.kind) {
            GrowthIdentityBackupStartupKind.FailClosed -> current.state

            // Completed or pre-existing identities are left untouched, and only flagged with
            // ExistingIdentityNotOwnedBySetup.
            GrowthIdentityBackupStartupKind.Completed,
            GrowthIdentityBackupStartupKind.ExistingIdentity ->
                current.state.copy(error = GrowthIdentityBackupError.ExistingIdentityNotOwnedBySetup)

            GrowthIdentityBackupStartupKind.Fresh -> {
                val now = nowMillis()
                // The journal starts directly in CreatingIdentity. Its createdAtMillis anchors the
                // later wasCreatedNear check.
                val journal = GrowthIdentityBackupJournal(
                    operationId = operationId().also { UUID.fromString(it) },
                    phase = GrowthIdentityBackupPhase.CreatingIdentity,
                    createdAtMillis = now,
                    updatedAtMillis = now,
                    ownerBindingHash = null,
                    ownerRevision = null
                )
                statePersistence.saveJournal(journal)
                journal.toViewState()
            }

            GrowthIdentityBackupStartupKind.Resume -> {
                // The journal was saved by startup's Resume path, so requireNotNull only throws if
                // storage changed in between. A bound journal is refused, and an unbound one gets
                // fresh timestamps.
                val journal = requireNotNull(statePersistence.loadJournal(activeOwner))
                if (journal.ownerBindingHash != null || journal.ownerRevision != null) {
                    journal.toViewState(GrowthIdentityBackupError.ExistingIdentityNotOwnedBySetup)
                } else {
                    journal.copy(
                        phase = GrowthIdentityBackupPhase.CreatingIdentity,
                        createdAtMillis = nowMillis(),
                        updatedAtMillis = nowMillis()
                    ).also { statePersistence.saveJournal(it) }.toViewState()
                }
            }
        }.also(onState)
    }

    // Attaches the current wallet owner to the journal without the creation-time check. A missing
    // journal, or a load failure, fails closed with InvalidJournal.
    suspend fun bindExternalIdentity(
        onState: (GrowthIdentityBackupViewState) -> Unit = {}
    ): GrowthIdentityBackupViewState {
        val owner = when (val authority = walletPort.load()) {
            GrowthIdentityBackupAuthority.Absent ->
                return failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = false)
                    .state.also(onState)
            GrowthIdentityBackupAuthority.Unavailable ->
                return failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = true)
                    .state.also(onState)
            is GrowthIdentityBackupAuthority.Available -> authority.owner
        }
        val journal = runCatching { statePersistence.loadJournal(owner) }.getOrNull()
            ?: return failClosed(GrowthIdentityBackupError.InvalidJournal, hasIdentity = true)
                .state.also(onState)
        // Only a journal already bound to a different owner is rejected. An unbound or same-owner
        // journal is (re)bound and set to BackupPending.
        if (journal.ownerBindingHash != null && !journal.matches(owner)) {
            return failClosed(GrowthIdentityBackupError.WalletOwnerChanged, hasIdentity = true)
                .state.also(onState)
        }
        return journal.copy(
            phase = GrowthIdentityBackupPhase.BackupPending,
            updatedAtMillis = nowMillis(),
            ownerBindingHash = owner.walletBindingHash,
            ownerRevision = owner.walletRevision
        ).also { statePersistence.saveJournal(it) }
            .toViewState()
            .also(onState)
    }

    // Used after an interrupted external operation. If no wallet exists and nothing was bound, the
    // journal resets to Idle. Every other case defers to startup, which may itself save the
    // journal.
    suspend fun recoverExternalIdentityOperation(
        onState: (GrowthIdentityBackupViewState) -> Unit = {}
    ): GrowthIdentityBackupViewState {
        val authority = walletPort.load()
        val owner = (authority as? GrowthIdentityBackupAuthority.Available)?.owner
        val journal = runCatching { statePersistence.loadJournal(owner) }.getOrNull()
        if (journal == null) {
            return failClosed(GrowthIdentityBackupError.InvalidJournal, hasIdentity = authority.hasIdentity)
                .state.also(onState)
        }
        if (authority == GrowthIdentityBackupAuthority.Absent && journal.ownerBindingHash == null) {
            val cleared = journal.copy(
                phase = GrowthIdentityBackupPhase.Idle,
                updatedAtMillis = nowMillis()
            ).also { statePersistence.saveJournal(it) }
            return cleared.toViewState().also(onState)
        }
        return startup(authority).state.also(onState)
    }

    suspend fun completeExternalBackupResult(
        artifact: GrowthIdentityBackupArtifact,
        onState: (GrowthIdentityBackupViewState) -> Unit = {}
    ): GrowthIdentityBackupViewState {
        // A successful bind returns BackupPending with the primary action allowed. Any fail-closed
        // result has canRunPrimaryAction false and is returned here unchanged.
        val bound = bindExternalIdentity(onState)
        if (!bound.hasBoundIdentity || !bound.canRunPrimaryAction) return bound
        // The wallet is reloaded again. Absent and Unavailable both fail closed here with
        // hasIdentity false.
        val activeOwner = (walletPort.load() as? GrowthIdentityBackupAuthority.Available)?.owner
            ?: return failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = false)
                .state
                .also(onState)
        // Same artifact rule as in startOrRetry. An invalid result moves the just-bound journal to
        // BackupFailed.
        if (artifact.exportedAtMillis <= 0 || artifact.receiptMaterial.isBlank()) {
            val failed = requireNotNull(statePersistence.loadJournal(activeOwner))
                .moveTo(GrowthIdentityBackupPhase.BackupFailed)
                .also { statePersistence.saveJournal(it) }
            return failed.toViewState(GrowthIdentityBackupError.BackupFailed).also(onState)
        }
        val journal = requireNotNull(statePersistence.loadJournal(activeOwner))
        return completeBoundJournal(journal, artifact, onState)
    }

    // Returns true when exactly one marker matches the current owner. The acknowledgement time is
    // written only the first time, so repeat calls change nothing. It returns false with no
    // wallet, a failed load, or zero or several matches.
    suspend fun acknowledgeCompletion(): Boolean {
        val owner = (walletPort.load() as? GrowthIdentityBackupAuthority.Available)?.owner ?: return false
        val completion = runCatching { statePersistence.loadCompletions() }
            .getOrNull()
            ?.singleOrNull { it.matches(owner) }
            ?: return false
        if (completion.acknowledgedAtMillis == null) {
            statePersistence.saveCompletion(completion.copy(acknowledgedAtMillis = nowMillis()))
        }
        return true
    }

    suspend fun stateAfterWalletLogout(): GrowthIdentityBackupViewState =
        primaryActionMutex.withLock {
            // Reclassifies under the lock, so a running startOrRetry finishes first. startup may
            // rewrite the journal as part of this.
            startup(walletPort.load()).state
        }

    suspend fun prepareSavedWalletActivation(): Boolean =
        primaryActionMutex.withLock {
            // Removes an unbound journal only when no wallet exists, and reports whether it did.
            val canActivate = walletPort.load() == GrowthIdentityBackupAuthority.Absent
            if (canActivate) statePersistence.removeUnboundJournal()
            canActivate
        }

    // Not locked. Must be called while the wallet still exists, because the owner it returns is
    // what clearForExplicitIdentityDeletion needs afterwards.
    suspend fun ownerBeforeExplicitIdentityDeletion(): GrowthIdentityBackupOwner? =
        (walletPort.load() as? GrowthIdentityBackupAuthority.Available)?.owner

    fun clearForExplicitIdentityDeletion(owner: GrowthIdentityBackupOwner) {
        statePersistence.removeOwner(owner)
    }

    // Changes only the phase and updatedAtMillis. The operation id, creation time and owner
    // binding carry over.
    private fun GrowthIdentityBackupJournal.moveTo(
        phase: GrowthIdentityBackupPhase
    ): GrowthIdentityBackupJournal = copy(
        phase = phase,
        updatedAtMillis = nowMillis()
    )

    // Bound requires both the hash and the revision. For example, BackupPending allows the primary
    // action, while WritingBackup, Finishing or Complete do not.
    private fun GrowthIdentityBackupJournal.toViewState(
        error: GrowthIdentityBackupError? = null
    ): GrowthIdentityBackupViewState = GrowthIdentityBackupViewState(
        phase = phase,
        hasBoundIdentity = ownerBindingHash != null && ownerRevision != null,
        canRunPrimaryAction = phase !in inFlightPhases,
        error = error
    )

    // Every fail-closed state shows IdentityFailed with no primary action. hasIdentity only sets
    // hasBoundIdentity and does not come from the journal.
    private fun failClosed(
        error: GrowthIdentityBackupError,
        hasIdentity: Boolean
    ): GrowthIdentityBackupStartup = GrowthIdentityBackupStartup(
        kind = GrowthIdentityBackupStartupKind.FailClosed,
        state = GrowthIdentityBackupViewState(
            phase = GrowthIdentityBackupPhase.IdentityFailed,
            hasBoundIdentity = hasIdentity,
            canRunPrimaryAction = false,
            error = error
        )
    )

    // Re-verifies the owner immediately before finishing, persists Finishing, then hands the
    // marker to statePersistence.complete. The returned state is Complete, and acknowledgement is
    // left to acknowledgeCompletion.
    private suspend fun completeBoundJournal(
        journal: GrowthIdentityBackupJournal,
        artifact: GrowthIdentityBackupArtifact,
        onState: (GrowthIdentityBackupViewState) -> Unit
    ): GrowthIdentityBackupViewState {
        when (val authority = walletPort.load()) {
            GrowthIdentityBackupAuthority.Absent ->
                return failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = false)
                    .state.also(onState)

            GrowthIdentityBackupAuthority.Unavailable ->
                return failClosed(GrowthIdentityBackupError.WalletAuthorityUnavailable, hasIdentity = true)
                    .state.also(onState)

            is GrowthIdentityBackupAuthority.Available -> {
                if (!journal.matches(authority.owner)) {
                    return failClosed(GrowthIdentityBackupError.WalletOwnerChanged, hasIdentity = true)
                        .state.also(onState)
                }
            }
        }

        val finishing = journal.moveTo(GrowthIdentityBackupPhase.Finishing)
            .also { statePersistence.saveJournal(it) }
        onState(finishing.toViewState())

        // The marker keeps only a hash of the receipt. requireNotNull throws if the journal is
        // unbound, which callers avoid by binding first.
        val marker = GrowthIdentityBackupCompletionMarker(
            operationId = finishing.operationId,
            ownerBindingHash = requireNotNull(finishing.ownerBindingHash),
            ownerRevision = requireNotNull(finishing.ownerRevision),
            backupReceiptHash = sha256Hex(artifact.receiptMaterial),
            completedAtMillis = nowMillis(),
            acknowledgedAtMillis = null
        )
        statePersistence.complete(marker)
        return GrowthIdentityBackupViewState(
            phase = GrowthIdentityBackupPhase.Complete,
            hasBoundIdentity = true,
            canRunPrimaryAction = false
        ).also(onState)
    }

    companion object {
        /**
         * A minimum length in UTF-16 characters, measured after trimming.
         */
        const val minimumPassphraseCharacters = 8

        /**
         * The largest gap accepted between a journal's createdAtMillis and the wallet's creation
         * time when adopting an identity created outside startOrRetry.
         */
        private const val creationClockToleranceMillis = 2_000L

        // Phases during which the primary action must not be offered again.
        private val inFlightPhases = setOf(
            GrowthIdentityBackupPhase.CreatingIdentity,
            GrowthIdentityBackupPhase.WritingBackup,
            GrowthIdentityBackupPhase.Finishing,
            GrowthIdentityBackupPhase.Complete
        )

        /**
         * Hashes the UTF-8 bytes and prints each byte as two lowercase hex digits. Negative bytes
         * format unsigned, so the result is always 64 characters, and Locale.US keeps the digits
         * ASCII.
         */
        private fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(Locale.US, it) }
    }
}
