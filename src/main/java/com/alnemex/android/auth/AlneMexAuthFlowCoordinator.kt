/*
 * Runs a single approval flow for an auth link: it checks the link, waits for a wallet snapshot if
 * none is known, then one coroutine requests a challenge, has it signed, asks for approval and
 * tries to open a return target. Each step is published as an AlneMexAuthFlowState through a
 * StateFlow. A generation counter is bumped whenever work starts or is invalidated, and the
 * coroutine compares against it before writing state, so superseded work stops quietly. Approved
 * request identities are kept for a limited time so that submitting the same link again does
 * nothing.
 */
package com.alnemex.android.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * nowMillis is injectable for time-based tests; the default recentSuccessTtlMillis is 5 * 60 *
 * 1_000 = 300_000 ms.
 */
internal class AlneMexAuthFlowCoordinator(
  private val scope: CoroutineScope,
  private val gateway: AlneMexAuthFlowGateway,
  private val signer: AlneMexAuthFlowSigner,
  private val returnOpener: AlneMexAuthFlowReturnOpener,
  private val nowMillis: () -> Long = { System.currentTimeMillis() },
  private val successDisplayMillis: Long = 750L,
  private val recentSuccessTtlMillis: Long = 5 * 60 * 1_000L,
) {
  private val _state = MutableStateFlow<AlneMexAuthFlowState>(AlneMexAuthFlowState.Idle)
  val state: StateFlow<AlneMexAuthFlowState> = _state.asStateFlow()

  // Maps request identity to the time it was approved; insertion order makes the first entry the
  // earliest inserted, which trimRecentSuccesses removes first.
  private val recentSuccesses = LinkedHashMap<String, Long>()
  // Kept after a failure so retry can resubmit the same link and preferred package.
  private var pending: PendingRequest? = null
  private var activeIdentity: String? = null
  private var activeJob: Job? = null
  // Bumped whenever work starts or is invalidated; running coroutines compare against it to detect staleness.
  private var generation = 0L
  // Last wallet passed to submit or updateWallet, reused by retry.
  private var wallet: AlneMexAuthWalletSnapshot? = null

  fun submit(
    link: AuthLink,
    wallet: AlneMexAuthWalletSnapshot?,
    preferredPackage: String? = null,
  ) {
    this.wallet = wallet
    val identity = link.requestIdentity
    if (!link.isRecognized || !link.canRequestChallenge || identity == null) {
      // An unusable link cancels any running flow but keeps it as pending, so retry from Failed
      // can submit it again.
      invalidateActiveWork()
      pending = PendingRequest(link, preferredPackage)
      _state.value = AlneMexAuthFlowState.Failed(link, "auth_link_incomplete")
      return
    }

    purgeRecentSuccesses()
    // Drops duplicates: the identity already in flight, or approved within the TTL.
    if (identity == activeIdentity || recentSuccesses.containsKey(identity)) return
    // Only one flow runs at a time; a different link arriving meanwhile is dropped without a state
    // change.
    if (activeJob?.isActive == true) return

    pending = PendingRequest(link, preferredPackage)
    activeIdentity = identity
    if (wallet == null) {
      _state.value = AlneMexAuthFlowState.WaitingForWallet(link)
    } else {
      startPending(wallet)
    }
  }

  fun updateWallet(wallet: AlneMexAuthWalletSnapshot?) {
    this.wallet = wallet
    val current = pending
    // Only a flow parked in WaitingForWallet resumes; a new wallet in any other state is just
    // stored.
    if (current != null && wallet != null && _state.value is AlneMexAuthFlowState.WaitingForWallet) {
      activeIdentity = current.link.requestIdentity
      startPending(wallet)
    }
  }

  fun retry() {
    when (val current = _state.value) {
      is AlneMexAuthFlowState.Failed -> {
        val request = pending ?: PendingRequest(current.link, null)
        // invalidateActiveWork clears activeIdentity, so the resubmit passes the duplicate check
        // unless the identity is in recentSuccesses, in which case the state stays Failed.
        invalidateActiveWork(clearPending = false)
        submit(
          request.link,
          wallet,
          request.preferredPackage,
        )
      }
      is AlneMexAuthFlowState.ReturnFailed -> {
        if (activeJob?.isActive == true) return
        // A blocked return has no target, so retry does nothing for it.
        val target = current.target ?: return
        val request = pending ?: PendingRequest(current.link, null)
        // Bumping the generation makes any older coroutine stop before it writes state.
        val generationAtStart = ++generation
        activeJob = scope.launch {
          val opened = runCatching {
            returnOpener.open(
              target,
              request.preferredPackage,
            )
          }.getOrDefault(false)
          if (generationAtStart != generation) return@launch
          if (opened) {
            finishAndDismiss()
          } else {
            _state.value = current.copy(wasBlocked = false)
            activeJob = null
          }
        }
      }
      else -> Unit
    }
  }

  fun dismiss() {
    invalidateActiveWork()
    _state.value = AlneMexAuthFlowState.Idle
  }

  // Unlike dismiss, the current state is left as it is.
  fun close() {
    invalidateActiveWork()
  }

  private fun startPending(currentWallet: AlneMexAuthWalletSnapshot) {
    val current = pending ?: return
    val identity = current.link.requestIdentity ?: return
    val generationAtStart = ++generation
    activeIdentity = identity
    activeJob = scope.launch {
      runCatching {
        // Throws CancellationException if the flow was superseded; onFailure rethrows it, so a
        // stale run ends without publishing Failed.
        setStateIfCurrent(generationAtStart, AlneMexAuthFlowState.Working(current.link, AlneMexAuthWorkPhase.RequestingChallenge))
        val decision = AuthReturnUrlPolicy.decision(current.link)
        val returnUrl = when (decision) {
          is AuthReturnDecision.Allowed -> decision.url
          // Without an allowed return URL, the origin falls back to apiBase, then to a fixed
          // string.
          AuthReturnDecision.None, is AuthReturnDecision.Rejected ->
            current.link.apiBase ?: "alnemex-android"
        }
        val challenge = gateway.createChallenge(
          current.link,
          AuthIdentity(
            address = currentWallet.address,
            network = currentWallet.network,
            origin = returnUrl,
          ),
        )
        setStateIfCurrent(generationAtStart, AlneMexAuthFlowState.Working(current.link, AlneMexAuthWorkPhase.Signing))
        val signature = signer.sign(challenge.message)
          ?: throw AuthGatewayException("auth_wallet_cannot_sign")
        setStateIfCurrent(generationAtStart, AlneMexAuthFlowState.Working(current.link, AlneMexAuthWorkPhase.Approving))
        val approval = gateway.approveChallenge(current.link, challenge, currentWallet, signature)
        if (!approval.approved) {
          throw AuthGatewayException(approval.message.ifBlank { "auth_approval_rejected" })
        }
        // Rechecked so that a superseded run neither records success nor shows Approved.
        if (generationAtStart != generation) return@launch
        recentSuccesses[identity] = nowMillis()
        trimRecentSuccesses()
        _state.value = AlneMexAuthFlowState.Approved(current.link)
        // Dismiss during this pause cancels the job, and the check below catches an invalidation
        // that did not cancel it.
        if (successDisplayMillis > 0) delay(successDisplayMillis)
        if (generationAtStart != generation) return@launch

        when (decision) {
          AuthReturnDecision.None -> finishAndDismiss()
          is AuthReturnDecision.Rejected -> {
            // A rejected return URL becomes ReturnFailed with no target.
            _state.value = AlneMexAuthFlowState.ReturnFailed(
              link = current.link,
              target = null,
              wasBlocked = true,
            )
            activeJob = null
            activeIdentity = null
          }
          is AuthReturnDecision.Allowed -> {
            val opened = runCatching {
              returnOpener.open(
                decision.url,
                current.preferredPackage,
              )
            }.getOrDefault(false)
            if (generationAtStart != generation) return@launch
            if (opened) {
              finishAndDismiss()
            } else {
              _state.value = AlneMexAuthFlowState.ReturnFailed(
                link = current.link,
                target = decision.url,
                wasBlocked = false,
              )
              activeJob = null
              activeIdentity = null
            }
          }
        }
      }.onFailure { error ->
        if (error is CancellationException) throw error
        if (generationAtStart != generation) return@launch
        // For example, "  timeout  " becomes "timeout", a whitespace-only or null message becomes
        // "auth_failed", and longer messages keep their first 160 characters.
        val message = error.message
          ?.trim()
          ?.take(160)
          ?.ifEmpty { null }
          ?: "auth_failed"
        _state.value = AlneMexAuthFlowState.Failed(current.link, message)
        activeJob = null
        activeIdentity = null
      }
    }
  }

  private fun setStateIfCurrent(generationAtStart: Long, state: AlneMexAuthFlowState) {
    if (generationAtStart != generation) throw CancellationException("stale auth flow")
    _state.value = state
  }

  private fun finishAndDismiss() {
    pending = null
    activeIdentity = null
    activeJob = null
    _state.value = AlneMexAuthFlowState.Idle
  }

  // retry passes clearPending = false so the request survives the invalidation.
  private fun invalidateActiveWork(clearPending: Boolean = true) {
    generation += 1L
    activeJob?.cancel()
    activeJob = null
    activeIdentity = null
    if (clearPending) pending = null
  }

  private fun purgeRecentSuccesses() {
    // With now = 1_000_000 and the default TTL, entries older than 700_000 are removed; an entry
    // at exactly 700_000 stays.
    val oldestAllowed = nowMillis() - recentSuccessTtlMillis
    recentSuccesses.entries.removeAll { it.value < oldestAllowed }
  }

  private fun trimRecentSuccesses() {
    purgeRecentSuccesses()
    // Beyond recentSuccessLimit entries, the earliest inserted are removed one by one, so with 33
    // entries the first one goes.
    while (recentSuccesses.size > recentSuccessLimit) {
      recentSuccesses.remove(recentSuccesses.entries.firstOrNull()?.key ?: break)
    }
  }

  private data class PendingRequest(
    val link: AuthLink,
    val preferredPackage: String?,
  )

  private companion object {
    const val recentSuccessLimit = 32
  }
}
