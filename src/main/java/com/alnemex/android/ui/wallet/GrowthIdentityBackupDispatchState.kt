package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether an identity backup is being written; the root shows it as identityBackupDispatchPending. */
internal class GrowthIdentityBackupDispatchState {
    var pending by mutableStateOf(false)
}
