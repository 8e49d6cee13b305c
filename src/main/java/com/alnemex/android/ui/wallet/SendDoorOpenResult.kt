/*
 * Passes the wallet, chosen device, effective capabilities and repository to sendDoorOpenRequest,
 * and returns its DoorControlResult unchanged. sendDoorOpen calls this on the IO dispatcher only
 * after checking the capabilities.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.door.DoorControlCapabilities
import com.alnemex.android.door.DoorControlDevice
import com.alnemex.android.door.DoorControlResult
import com.alnemex.android.door.sendDoorOpenRequest
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

internal suspend fun sendDoorOpenResult(
    currentWallet: WalletSummary,
    device: DoorControlDevice,
    effectiveCapabilities: DoorControlCapabilities,
    walletRepository: WalletRepository,
): DoorControlResult = sendDoorOpenRequest(
    wallet = currentWallet,
    device = device,
    capabilities = effectiveCapabilities,
    walletRepository = walletRepository,
)
