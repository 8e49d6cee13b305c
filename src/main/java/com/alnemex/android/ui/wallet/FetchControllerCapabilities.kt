/*
 * Asks the client for the capabilities of the current wallet's address and returns its nullable
 * result as is.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.door.DoorControlCapabilities
import com.alnemex.android.door.DoorControlCapabilityClient
import com.alnemex.android.wallet.WalletSummary

internal suspend fun fetchControllerCapabilities(
    client: DoorControlCapabilityClient,
    currentWallet: WalletSummary,
): DoorControlCapabilities? = client.fetch(currentWallet.address)
