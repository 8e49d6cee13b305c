/*
 * Holds the wallet root screen's UI state as Compose state, so any write recomposes the
 * composables that read it, and puts the chat selection back after a camera capture returns.
 * Construction registers the instance with ChatCameraReturnRouteRegistry as its
 * ChatCameraReturnRouteRestorer. restore works out the conversation and group ids to show from the
 * current selection, the capture target and the active wallet. It writes them, and moves to the
 * chats tab, only when at least one id differs from what is selected now.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alnemex.android.auth.ApprovalResult
import com.alnemex.android.auth.AuthLink
import com.alnemex.android.auth.GatewayChallenge
import com.alnemex.android.growth.GrowthFirstRunStep
import com.alnemex.android.growth.GrowthIdentityBackupViewState
import com.alnemex.android.growth.GrowthIdentityLoadState
import com.alnemex.android.growth.GrowthPendingInvite
import com.alnemex.android.growth.GrowthPendingPreviewResolution
import com.alnemex.android.wallet.WalletSummary

/**
 * The constructor argument sets only the starting value of growthIdentityLoadAttempt. Every other
 * property starts from its fixed default.
 */
internal class AlneMexRootUiState(
    initialGrowthIdentityLoadAttempt: Int = 0,
) : ChatCameraReturnRouteRestorer {
    /**
     * Runs on every construction and hands this instance to the registry as the restorer.
     */
    init {
        ChatCameraReturnRouteRegistry.register(this)
    }

    var screen by mutableStateOf<WalletScreen>(WalletScreen.Loading)
    var growthIdentityLoad by mutableStateOf<GrowthIdentityLoadState>(GrowthIdentityLoadState.Loading)
    /**
     * Starts at the constructor value, which defaults to 0.
     */
    var growthIdentityLoadAttempt by mutableStateOf(initialGrowthIdentityLoadAttempt)
    var growthFirstRunStep by mutableStateOf<GrowthFirstRunStep>(GrowthFirstRunStep.Welcome)
    var growthIdentityBackup by mutableStateOf(GrowthIdentityBackupViewState.fresh)
    val growthIdentityBackupDispatch = GrowthIdentityBackupDispatchState()
    var growthIdentityBackupFolderPermissionError by mutableStateOf(false)
    var growthPostIdentityGiftVisible by mutableStateOf(false)
    var growthPendingInvite by mutableStateOf<GrowthPendingInvite?>(null)
    var growthPendingResolution by mutableStateOf(GrowthPendingPreviewResolution.unresolved)
    var growthPendingDismissedThisSession by mutableStateOf(false)
    var growthPendingSetupRequested by mutableStateOf(false)
    var growthPendingLastDirectRequestNonce by mutableStateOf<Int?>(null)
    var growthPendingTerminalStoreCleared by mutableStateOf(false)
    var growthPendingGeneration by mutableStateOf(0L)
    var backupPhrase by mutableStateOf<String?>(null)
    var authLink by mutableStateOf<AuthLink?>(null)
    var gatewayChallenge by mutableStateOf<GatewayChallenge?>(null)
    var approvalResult by mutableStateOf<ApprovalResult?>(null)
    var authStatus by mutableStateOf<String?>(null)
    var selectedTab by mutableStateOf(AppTab.Chats)
    var importText by mutableStateOf("")
    var manualAuthLinkText by mutableStateOf("")
    var isAuthQrScannerVisible by mutableStateOf(false)
    var contactAddress by mutableStateOf("")
    var isContactQrScannerVisible by mutableStateOf(false)
    var contactAlias by mutableStateOf("")
    var selectedConversationId by mutableStateOf<String?>(null)
    var selectedConversationJumpMessageId by mutableStateOf<Long?>(null)
    /**
     * Kept as the MutableState holder rather than a delegated property, so restore reads and
     * writes it through .value.
     */
    val selectedGroupIdState: MutableState<String?> = mutableStateOf<String?>(null)
    var chatSyncRequestNonce by mutableStateOf(0)
    var lastHandledDeepLink by mutableStateOf<String?>(null)

    /**
     * Both ids are derived before anything is written. Each helper also receives the other side's
     * previous id, so the conversation and group results can depend on each other.
     */
    override fun restore(target: ChatCameraCaptureTarget, activeWallet: WalletSummary?) {
        // Captured before any write, so both helpers see the selection as it stood before the
        // restore.
        val previousConversationId = selectedConversationId
        val previousGroupId = selectedGroupIdState.value
        val restoredConversationId = conversationIdAfterCameraReturn(
            selectedConversationId,
            target,
            activeWallet,
            previousGroupId,
        )
        val restoredGroupId = groupIdAfterCameraReturn(
            previousGroupId,
            target,
            activeWallet,
            previousConversationId,
        )
        // When both ids come back unchanged, the method returns here and leaves the selected tab
        // and any pending jump target as they were.
        if (
            restoredConversationId == previousConversationId &&
            restoredGroupId == previousGroupId
        ) return

        // Return to the chats tab on the restored conversation, dropping any pending jump target.
        selectedTab = AppTab.Chats
        selectedConversationJumpMessageId = null
        selectedConversationId = restoredConversationId
        selectedGroupIdState.value = restoredGroupId
    }
}
