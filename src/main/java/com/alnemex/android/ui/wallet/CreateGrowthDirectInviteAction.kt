/*
 * Turns a create-invite request into a gate check, dialog-state changes and a background creation
 * call. The class is a two-string function object whose invoke passes its constructor-held states
 * and services, plus both arguments, to createGrowthDirectInvite. That function needs a loaded
 * wallet, asks growthDirectInviteGate for a decision, and then does one of three things: raises
 * the update-required flag, shows a paused error, or moves the dialog to Creating and launches a
 * coroutine. A shared AtomicLong generation counter ties this flow to the other dialog actions. A
 * success writes the restored sender, the revision counter, the management snapshot and an Active
 * dialog state; any other result becomes a SenderError.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.growth.ContactGrowthGate
import com.alnemex.android.growth.GrowthDirectInviteGateDecision
import com.alnemex.android.growth.GrowthDirectInviteGateEvaluator
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot
import com.alnemex.android.growth.GrowthDirectInviteProfileService
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy
import com.alnemex.android.wallet.WalletSummary
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own beyond the caller's shared states and services, so each invoke runs
 * one full createGrowthDirectInvite pass against them.
 */
internal class CreateGrowthDirectInviteAction(
    private val growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    private val growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    private val growthDirectOperationGeneration: AtomicLong,
    private val scope: CoroutineScope,
    private val effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    private val growthDirectInviteUpdateRequiredVisible: MutableState<Boolean>,
    private val wallet: MutableState<WalletSummary?>,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    private val growthAvatarProjection: GrowthDirectInviteAvatarSqlProjection,
    private val context: Context,
    private val growthProfileService: GrowthDirectInviteProfileService,
    private val growthSenderManagementSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>,
    private val growthDirectSenderRevision: MutableState<Long>,
    private val growthRestoredActiveSender: MutableState<DirectInviteProductResult.SenderActive?>
) : (String, String) -> Unit {
    override fun invoke(displayName: String, avatarEmoji: String) {
            createGrowthDirectInvite(
                growthDirectInviteCopy = growthDirectInviteCopy,
                growthDirectInviteOrchestrator = growthDirectInviteOrchestrator,
                growthDirectOperationGeneration = growthDirectOperationGeneration,
                scope = scope,
                effectiveGrowthGateProvider = effectiveGrowthGateProvider,
                growthDirectInviteUpdateRequiredVisible = growthDirectInviteUpdateRequiredVisible,
                wallet = wallet,
                growthDirectInviteDialogState = growthDirectInviteDialogState,
                growthAvatarProjection = growthAvatarProjection,
                context = context,
                growthProfileService = growthProfileService,
                growthSenderManagementSnapshot = growthSenderManagementSnapshot,
                growthDirectSenderRevision = growthDirectSenderRevision,
                growthRestoredActiveSender = growthRestoredActiveSender,
                displayName = displayName,
                avatarEmoji = avatarEmoji
            )
    }
}

/** The direct-invite gate as it stands now, for the given mutation. */
internal fun growthDirectInviteGate(
    gateProvider: GrowthGateSnapshotProvider,
    gate: ContactGrowthGate,
): GrowthDirectInviteGateDecision = GrowthDirectInviteGateEvaluator.evaluate(
    inviteBuildEnabled = AlneMexRuntimeBuildConfig.inviteEnabled,
    gate = gate,
    snapshot = gateProvider.currentSnapshot(),
    availability = gateProvider.currentRuntimeAvailability(),
)

/**
 * Creates a direct invite under the given name. The second value is the recipient label the
 * disclosure asks for. The profile name is saved first; a result that arrives after a newer
 * operation has started is dropped.
 */
internal fun createGrowthDirectInvite(
    growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    growthDirectOperationGeneration: AtomicLong,
    scope: CoroutineScope,
    effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    growthDirectInviteUpdateRequiredVisible: MutableState<Boolean>,
    wallet: MutableState<WalletSummary?>,
    growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    growthAvatarProjection: GrowthDirectInviteAvatarSqlProjection,
    context: Context,
    growthProfileService: GrowthDirectInviteProfileService,
    growthSenderManagementSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>,
    growthDirectSenderRevision: MutableState<Long>,
    growthRestoredActiveSender: MutableState<DirectInviteProductResult.SenderActive?>,
    displayName: String,
    avatarEmoji: String,
) {
    // With no wallet loaded, nothing happens: no gate check, no dialog change and no counter bump.
    val currentWallet = wallet.value ?: return
    // The decision reflects the provider's snapshot and runtime availability at the moment of the
    // tap, not at the moment the dialog opened.
    val gate = growthDirectInviteGate(effectiveGrowthGateProvider, ContactGrowthGate.GrowthDirectInviteCreate)
    // The update-required check comes before the enabled check and leaves the dialog state
    // untouched.
    if (gate.updateRequired) {
        growthDirectInviteUpdateRequiredVisible.value = true
        return
    }
    // Keeps the typed name and emoji in the error state so the dialog can still show them, and
    // starts no coroutine.
    if (!gate.enabled) {
        growthDirectInviteDialogState.value =
            GrowthDirectInviteDialogState.SenderError(displayName, avatarEmoji, growthDirectInviteCopy.gatePaused)
        return
    }
    // incrementAndGet returns the new value. For example, a counter at 4 becomes 5 and this launch
    // keeps 5. If another create or beginGrowthDirectInviteCreation then moves it to 6, this
    // coroutine's check fails.
    val generation = growthDirectOperationGeneration.incrementAndGet()
    // Creating is set synchronously before the coroutine runs, so the dialog leaves its previous
    // state at once.
    growthDirectInviteDialogState.value = GrowthDirectInviteDialogState.Creating(displayName, avatarEmoji)
    scope.launch {
        // Both calls share one try, so a failing saveDisplayName skips createInvite entirely.
        // disclosureConfirmed is always passed as true.
        val result = try {
            growthProfileService.saveDisplayName(currentWallet, displayName)
            growthDirectInviteOrchestrator.createInvite(displayName, avatarEmoji, disclosureConfirmed = true)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; without it, the Exception catch
            // below would swallow cancellation and the coroutine would go on to write state.
            throw e
        } catch (e: Exception) {
            // Any other exception from either call is mapped to Unavailable and so ends in the
            // SenderError branch.
            DirectInviteProductResult.Unavailable
        }
        // The check runs after both suspending calls, so a superseded result writes nothing at
        // all, not even an error message.
        if (growthDirectOperationGeneration.get() != generation) return@launch
        if (result is DirectInviteProductResult.SenderActive) {
            growthAvatarProjection.updateLocalDirectInviteAvatar(displayName)
            // The sender data are written before the dialog switches to Active, so the Active view
            // sees the new sender.
            growthRestoredActiveSender.value = result
            // A plain read-then-write of the Long, for example 3 becomes 4; it is not atomic like
            // the generation counter.
            growthDirectSenderRevision.value = growthDirectSenderRevision.value + 1
            // A null from restoreSenderManagement leaves the previous snapshot in place instead of
            // clearing it.
            growthDirectInviteOrchestrator.restoreSenderManagement()?.let { growthSenderManagementSnapshot.value = it }
            growthDirectInviteDialogState.value = GrowthDirectInviteDialogState.Active(result)
        } else {
            // Every result other than SenderActive lands here, including Unavailable from a caught
            // exception, with the text chosen by directInviteResultMessage.
            growthDirectInviteDialogState.value = GrowthDirectInviteDialogState.SenderError(
                displayName,
                avatarEmoji,
                directInviteResultMessage(result, growthDirectInviteCopy),
            )
        }
    }
}
