/*
 * Asks the door capability client for the capabilities tied to the current wallet's address,
 * giving null when the client returns none.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.door.DoorControlCapabilities
import com.alnemex.android.door.DoorControlCapabilityClient
import com.alnemex.android.wallet.WalletSummary

private fun fetchDoorControlCapabilities(
    doorCapabilityClient: DoorControlCapabilityClient,
    currentWallet: WalletSummary
): DoorControlCapabilities? =
    doorCapabilityClient.fetch(currentWallet.address)
