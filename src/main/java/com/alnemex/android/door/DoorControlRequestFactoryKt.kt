/*
 * Prepares an open request signed by the wallet repository's UTF-8 signer and sends its envelope
 * through the given client. Exceptions from preparation are thrown before client.send is reached.
 */
package com.alnemex.android.door

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

suspend fun sendDoorOpenRequest(
    wallet: WalletSummary,
    device: DoorControlDevice,
    capabilities: DoorControlCapabilities,
    walletRepository: WalletRepository,
    client: DoorControlClient = DoorControlClient(capabilities.endpointUrl),
): DoorControlResult {
    val prepared = DoorControlRequestFactory.prepareOpenRequest(
        wallet = wallet,
        device = device,
        capabilities = capabilities,
        signer = { walletRepository.signRawUtf8(it) },
    )
    return client.send(prepared.envelope)
}
