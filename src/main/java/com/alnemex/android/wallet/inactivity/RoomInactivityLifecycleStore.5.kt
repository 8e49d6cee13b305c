package com.alnemex.android.wallet.inactivity

// This file is an excerpt of RoomInactivityLifecycleStore. It holds the transactional write path that
// applies a prepared lifecycle write: it checks for replays and conflicts, verifies the previous state,
// handles reorg restoration, then updates state, checkpoints, beneficiaries, events and pruning.
// Members used here but declared in other parts of the class:
//   suspend fun loadState(walletRootId: String, vaultId: String): InactivityStoredState?
//   private suspend fun loadCheckpoint(walletRootId: String, vaultId: String, revision: Long): InactivityStoredState?
//   class PreparedWrite
class RoomInactivityLifecycleStore(
    private val dao: InactivityLifecycleDao,
    private val secondarySigner: InactivitySecondarySigner,
    private val policy: RuntimePhasePolicy = RuntimePhasePolicy.create(),
    private val verifier: InactivityAttestationVerifier = InactivityAttestationVerifier(),
) : InactivityLifecycleCoordinatorStore {

    private suspend fun applyInTransaction(write: PreparedWrite): InactivityLifecycleWriteResult {
        val existingById = dao.eventById(write.event.walletRootId, write.event.vaultId, write.event.eventId)
        val existingByHash = dao.eventByHash(write.event.walletRootId, write.event.vaultId, write.event.eventHash)
        if (existingById != null || existingByHash != null) {
            val decodedById = existingById?.let(InactivityLifecycleCodec::decodeEvent)
            val decodedByHash = existingByHash?.let(InactivityLifecycleCodec::decodeEvent)
            // REPLAY only when both the id lookup and the hash lookup find this exact event. A
            // match on just one of them, or a stored event that differs, means the id or hash is
            // reused, so the result is CONFLICT.
            return if (decodedById == write.event && decodedByHash == write.event) {
                InactivityLifecycleWriteResult.REPLAY
            } else {
                InactivityLifecycleWriteResult.CONFLICT
            }
        }
        val current =
            loadState(
                write.previous.state.walletRootId,
                write.previous.state.vaultId,
            ) ?: return InactivityLifecycleWriteResult.CONFLICT
        // Revision, hash and full previous state must all match. Otherwise another write landed
        // after this one was prepared.
        if (current.state.revision != write.expectedRevision ||
            current.stateHash != write.expectedStateHash ||
            current != write.previous
        ) {
            return InactivityLifecycleWriteResult.CONFLICT
        }
        if (write.event.type == InactivityLifecycleEventType.REORG) {
            val checkpoint =
                loadCheckpoint(
                    write.event.walletRootId,
                    write.event.vaultId,
                    requireNotNull(write.event.restoredCheckpointRevision),
                ) ?: return InactivityLifecycleWriteResult.CONFLICT
            validateAttestedInactivityReorgRestoration(
                write.resulting,
                checkpoint,
                write.event,
            )
        }
        // All checks run before this first write, so an early CONFLICT leaves nothing written.
        // Exactly one updated row is required.
        if (dao.updateState(write.resultingEntity) != 1) return InactivityLifecycleWriteResult.CONFLICT
        dao.insertCheckpoint(write.checkpointEntity)
        dao.insertCheckpointBeneficiaries(write.checkpointBeneficiaries)
        // The current beneficiaries are replaced as a whole: delete all, then insert the new set.
        dao.deleteBeneficiaries(write.resulting.state.walletRootId, write.resulting.state.vaultId)
        dao.insertBeneficiaries(write.resultingBeneficiaries)
        dao.insertEvent(write.eventEntity)
        dao.pruneCheckpoints(write.resulting.state.walletRootId, write.resulting.state.vaultId, 32)
        dao.pruneEvents(write.resulting.state.walletRootId, write.resulting.state.vaultId, 128)
        return InactivityLifecycleWriteResult.APPLIED
    }
}
