/*
 * Builds a signed door-open request. It validates the device id through
 * DoorControlDeepLink.normalizeDoorId and requires capabilities that have controllable devices. It
 * then nests a canonical JSON payload inside a canonical signable payload and passes that signable
 * string to the caller's signer. Time and UUID are parameters, so fixed inputs give a repeatable
 * payload.
 */
package com.alnemex.android.door

import com.alnemex.android.wallet.WalletSummary
import java.time.Instant
import java.util.UUID

object DoorControlRequestFactory {
    fun prepareOpenRequest(
        wallet: WalletSummary,
        device: DoorControlDevice,
        capabilities: DoorControlCapabilities,
        signer: (String) -> String?,
        now: Instant = Instant.now(),
        uuid: UUID = UUID.randomUUID(),
    ): DoorControlPreparedRequest {
        // The door id is checked before authorization, so an unknown door fails first even for an
        // unauthorized wallet.
        val doorId = DoorControlDeepLink.normalizeDoorId(device.id)
            ?: throw DoorControlException("Unbekanntes Tuerziel.")
        if (!capabilities.hasControllableDevices) {
            throw DoorControlException("Dieses Wallet ist fuer die Tuersteuerung nicht freigegeben.")
        }

        // One UUID supplies both the requestId suffix and the nonce. For example, a UUID printing
        // as "AB12..." gives nonce "ab12..." and requestId "door-<doorId>-ab12...".
        val requestId = "door-${doorId}-${uuid.toString().lowercase()}"
        val payload = DoorOpenPayload(
            controllerId = capabilities.controllerId,
            doorId = doorId,
            requestId = requestId,
            nonce = uuid.toString().lowercase(),
            issuedAt = now.toString(),
            ttlSec = DEFAULT_TTL_SEC,
        ).toCanonicalJson()
        val signable = DirectDoorControlSignablePayload(
            network = wallet.network.wireName,
            senderAddress = wallet.address,
            senderPublicKey = wallet.publicKeyHex,
            controllerId = capabilities.controllerId,
            payloadJson = payload,
        ).toCanonicalJson()
        // A null from the signer aborts with DoorControlException. The envelope keeps the exact
        // signed string next to its signature, so that string must not be re-serialized
        // afterwards.
        val signature = signer(signable)
            ?: throw DoorControlException("Wallet kann Tueranfrage nicht signieren.")

        return DoorControlPreparedRequest(
            requestId = requestId,
            doorId = doorId,
            envelope = DirectDoorControlEnvelope(signable, signature),
        )
    }

    /**
     * Lifetime in seconds, written into the payload as ttlSec.
     */
    private const val DEFAULT_TTL_SEC = 180
}
