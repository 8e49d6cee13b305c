package com.alnemex.android.wallet

import com.alnemex.android.auth.AuthIdentity
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.protocol.KasiaPayloadDecryptor
import com.alnemex.android.wallet.communication.ReceiveWatchPlatform
import com.alnemex.android.wallet.communication.ReceiveWatchProvider
import com.alnemex.android.wallet.communication.ReceiveWatchRouteBody
import com.alnemex.android.wallet.communication.ReceiveWatchService
import com.alnemex.android.wallet.communication.ReceiveWatchSnapshot
import com.alnemex.android.wallet.communication.ReceiveWatchSnapshotContract
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeException
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeFailure
import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource
import com.alnemex.android.wallet.communication.WalletKasiaReceiveManifest
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorSource
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import java.util.Locale

class WalletRepository(
    private val store: SecureWalletStore,
    private val database: AlneMexDatabase,
    private val walletGuardRuntime: WalletGuardRuntime
) : WalletKnsRecoveryRouteValidator {
    private val nowMillis: () -> Long = { System.currentTimeMillis() }

    /**
     * Returns a handle only if the session is still logged in, the room owner reconciles to a
     * wallet, and that wallet is still the active stored one when the guard activates. Every other
     * path yields null, and the logout and no-owner paths also invalidate the authority
     * fail-closed.
     */
    internal suspend fun ensureDirectInviteRecoveryPassiveSafetyAuthority(): ActiveWalletGuardHandle? =
        walletGuardRuntime.withPassiveSafetyLifecycleTransition {
            if (store.isSessionLoggedOut()) {
                walletGuardRuntime.authority.invalidateFailClosed()
                return@withPassiveSafetyLifecycleTransition null
            }
            when (val owner = reconcileGuardedWalletRoomOwnerBeforeAuthorityActivation(database, store, walletGuardRuntime)) {
                is WalletGuardResult.Allowed -> {
                    val wallet = owner.value ?: run {
                        walletGuardRuntime.authority.invalidateFailClosed()
                        return@withPassiveSafetyLifecycleTransition null
                    }
                    // Checked again because reconciling the owner is suspending work, and a logout
                    // may land during it.
                    if (store.isSessionLoggedOut()) {
                        walletGuardRuntime.authority.invalidateFailClosed()
                        return@withPassiveSafetyLifecycleTransition null
                    }
                    when (val active = walletGuardRuntime.ensureExistingWallet(wallet)) {
                        is WalletGuardResult.Allowed ->
                            active.value.takeIf {
                                // The handle is kept only if it is still the authority's current
                                // handle and the stored wallet has not changed address meanwhile.
                                walletGuardRuntime.authority.currentHandle() == it &&
                                    activeStoredWallet()?.address == wallet.address
                            }
                        is WalletGuardResult.GuardRejected -> null
                    }
                }
                is WalletGuardResult.GuardRejected -> null
            }
        }

    /**
     * Null when no stored wallet is active; this also applies to the signing and decrypting
     * methods below.
     */
    fun authIdentity(origin: String): AuthIdentity? {
        val wallet = activeStoredWallet() ?: return null
        return AuthIdentity(address = wallet.address, network = wallet.network, origin = origin)
    }

    fun signRawUtf8(message: String): String? {
        val wallet = activeStoredWallet() ?: return null
        return NativeAlneMexCore.signRawUtf8Schnorr(wallet.privateKeyHex, message)
    }

    fun decryptKasiaPayload(payload: String?): DecryptedKasiaPayload? {
        val wallet = activeStoredWallet() ?: return null
        return KasiaPayloadDecryptor.decrypt(wallet.privateKeyHex, payload)
    }

    suspend fun walletV2KasiaReceiveManifest(): WalletKasiaReceiveManifest? =
        walletV2KasiaReceiveManifestResolution()?.manifest

    suspend fun walletV2ReceiveWatchSnapshot(
        service: ReceiveWatchService?,
        rawDeviceToken: String?,
        routeScopeSha256: String?,
        challengeNonce: String?,
        challengeIssuedAtMillis: Long? = null,
        challengeExpiresAtMillis: Long,
    ): ReceiveWatchSnapshot? {
        val first = walletV2KasiaReceiveManifestResolution() ?: return null
        val state = first.receiveState ?: return null
        val rootId = first.walletRootId ?: return null
        val currentRecord = first.currentRecord ?: return null
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val context = existingCommunicationAddressPoolContext() ?: return null
        // The manifest, the stored wallet and the address-pool context were read separately. Any
        // disagreement between them is treated as a registry conflict rather than signed.
        if (wallet.address != first.legacyAddress ||
            context.root.walletRootId != rootId ||
            context.wallet.address != wallet.address
        ) throw WalletCommunicationRuntimeException(
            WalletCommunicationRuntimeFailure.RegistryConflict,
        )
        // A missing issued-at time defaults to the moment the snapshot is built.
        val issuedAt = challengeIssuedAtMillis ?: nowMillis()

        // Legacy account-0 routes carry no route record and are left out of the watch snapshot.
        val explicitRoutes = first.manifest.routes
            .filterNot { route -> route.source == WalletKasiaReceiveKeySource.LegacyAccount0 }
        // Order is current first, then grace, and the explicit routes are expected in the same
        // order.
        val routeRecords = listOfNotNull(currentRecord, first.graceRecord)
        // Routes and records are later paired by position with zip, so their counts must match
        // exactly.
        if (explicitRoutes.size != routeRecords.size) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.RegistryConflict,
            )
        }
        val routeBodies = explicitRoutes.map { route ->
            ReceiveWatchRouteBody.create(
                source = when (route.source) {
                    WalletKasiaReceiveKeySource.CurrentRegistered ->
                        WalletReceiveRouteMirrorSource.Current
                    WalletKasiaReceiveKeySource.GracePrevious ->
                        WalletReceiveRouteMirrorSource.Grace
                    // Filtered out above; reaching this branch means the manifest changed shape,
                    // so it throws.
                    WalletKasiaReceiveKeySource.LegacyAccount0 ->
                        throw WalletCommunicationRuntimeException(
                            WalletCommunicationRuntimeFailure.RegistryConflict,
                        )
                },
                recipientAddress = route.recipientAddress,
                recipientPublicKeyHex = route.recipientPublicKeyHex,
                keyId = route.keyId,
                graceUntilMillis = route.graceUntilMillis,
                network = state.network,
            )
        }
        val unsigned = ReceiveWatchSnapshotContract.createBody(
            service = service,
            platform = ReceiveWatchPlatform.Android,
            provider = ReceiveWatchProvider.Fcm,
            network = state.network,
            deviceTokenSha256 = ReceiveWatchSnapshotContract.hashDeviceToken(rawDeviceToken),
            ownerAddress = wallet.address,
            ownerPublicKeyHex = wallet.publicKeyHex,
            snapshotSequence = state.sequence,
            snapshotCreatedAtMillis = state.updatedAtMillis,
            routeScopeSha256 = routeScopeSha256,
            challengeNonce = challengeNonce,
            challengeIssuedAtMillis = issuedAt,
            challengeExpiresAtMillis = challengeExpiresAtMillis,
            routes = routeBodies,
        )
        val ownerMessage = ReceiveWatchSnapshotContract.ownerSignableMessage(unsigned)
        val routeMessage = ReceiveWatchSnapshotContract.routeSignableMessage(unsigned)
        // Lowercased before checking, so a signer returning uppercase hex still passes the
        // canonical-hex check.
        val ownerSignature = NativeAlneMexCore.signRawUtf8Schnorr(
            wallet.privateKeyHex,
            ownerMessage,
        ).lowercase(Locale.US)
        // Each signature is verified against its own public key before use, so a bad signature
        // fails here and never reaches finalize.
        if (!isCanonicalHex(ownerSignature, 64) ||
            !NativeAlneMexCore.verifyRawUtf8Schnorr(
                wallet.publicKeyHex,
                ownerMessage,
                ownerSignature,
            )
        ) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.SignatureVerificationFailed,
            )
        }
        val routeSignatures = routeRecords.zip(routeBodies).map { (record, body) ->
            val current = body.source == WalletReceiveRouteMirrorSource.Current
            // The current route's identity may be active or used, while a grace route's identity
            // must already be used.
            val material = communicationIdentityMaterial(
                record = record,
                context = context,
                allowedStates = if (current) setOf("active", "used")
                    else setOf("used"),
                expectsActiveIdentity = current,
            )
            // The derived key must reproduce the address and public key advertised in the route
            // body, or this route's signature would not match it.
            if (material.address != body.address ||
                material.publicKeyHex != body.publicKeyHex ||
                !isCanonicalHex(material.privateKeyHex, 32)
            ) {
                throw WalletCommunicationRuntimeException(
                    WalletCommunicationRuntimeFailure.DerivationMismatch,
                )
            }
            NativeAlneMexCore.signRawUtf8Schnorr(material.privateKeyHex, routeMessage).lowercase(Locale.US)
                .also { signatureHex ->
                    if (!isCanonicalHex(signatureHex, 64) ||
                        !NativeAlneMexCore.verifyRawUtf8Schnorr(
                            body.publicKeyHex,
                            routeMessage,
                            signatureHex,
                        )
                    ) {
                    throw WalletCommunicationRuntimeException(
                        WalletCommunicationRuntimeFailure.SignatureVerificationFailed,
                    )
                    }
                }
        }
        val snapshot = ReceiveWatchSnapshotContract.finalize(
            body = unsigned,
            ownerSignatureHex = ownerSignature,
            routeSignatureHexes = routeSignatures,
        )
        // A second resolution after signing detects a manifest, receive state or root that changed
        // mid-signing. The snapshot is then discarded instead of being returned stale.
        val second = walletV2KasiaReceiveManifestResolution()
        val stable = second != null &&
            second.manifest.routes == first.manifest.routes &&
            second.receiveState == first.receiveState &&
            second.walletRootId == first.walletRootId
        val verified = ReceiveWatchSnapshotContract.verify(snapshot) { publicKey, message, signature ->
            NativeAlneMexCore.verifyRawUtf8Schnorr(publicKey, message, signature)
        }
        // A logout or wallet switch during signing also voids the snapshot.
        if (!verified || !stable || store.isSessionLoggedOut() || store.load()?.address != wallet.address) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.RegistryConflict,
            )
        }
        return snapshot
    }

}
