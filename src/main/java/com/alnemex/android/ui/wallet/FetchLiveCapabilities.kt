/*
 * Fetches capabilities for the wallet's address; sendDoorOpen takes a null result to mean no fresh
 * list is available.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.door.DoorControlCapabilities
import com.alnemex.android.door.DoorControlCapabilityClient
import com.alnemex.android.wallet.WalletSummary

internal suspend fun fetchLiveCapabilities(
    client: DoorControlCapabilityClient,
    currentWallet: WalletSummary,
): DoorControlCapabilities? = client.fetch(currentWallet.address)
