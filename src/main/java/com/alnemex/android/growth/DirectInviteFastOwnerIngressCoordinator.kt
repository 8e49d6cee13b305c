/*
 * Runs a fast push wake that may carry a direct invite owner handoff through a fixed chain of
 * gates and reports NotDirect, Completed, or a Retryable or SecurityTerminal result tagged with
 * the stage that stopped it. The chain checks the runtime claim gate, the authority handle, the
 * stored wallet, the clock and deferred wakes, and validates the wire. It then decrypts with the
 * wallet's private key, checks the wrapper, decodes the handoff, matches the sender, verifies the
 * receipt online, runs full owner verification and finally materializes the peer. Inputs that fail
 * structural or cryptographic checks end as terminal, while unavailable services or changed local
 * state end as retryable. Authority is checked again after the suspending verification steps, so a
 * wallet or handle change made during those calls stops the flow.
 */
package com.alnemex.android.growth

import android.content.Context
import android.util.Log

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.fast.FastPushWakePayload
import com.alnemex.android.protocol.DirectInviteBootstrapCodec
import com.alnemex.android.protocol.DirectInviteOwnerHandoffVerificationResult
import com.alnemex.android.protocol.DirectInviteOwnerHandoffVerifier
import com.alnemex.android.protocol.DirectInviteOwnerWalletSnapshot
import com.alnemex.android.protocol.NativeDirectInviteRawUtf8Verifier
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletRepository

internal class DirectInviteFastOwnerIngressCoordinator(
    private val walletRepository: WalletRepository,
    private val receiptVerifier: DirectInviteFastReceiptVerifier,
    private val materializer: DirectInviteFastPeerMaterializer,
    private val authorityProvider: DirectInviteFastAuthorityProvider = object : DirectInviteFastAuthorityProvider {
        override suspend fun resolveHandle(): ActiveWalletGuardHandle? = walletRepository.directInviteRecoveryV3CurrentHandle()
    },
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    companion object {
        /**
         * Returns null when the bridge has no direct invite client, so no coordinator is built and
         * nothing can be ingested.
         */
        fun create(context: Context, database: AlneMexDatabase): DirectInviteFastOwnerIngressCoordinator? {
            val client = GrowthAppGateBridge.directInviteClient() ?: return null
            // Every collaborator gets the application context rather than the caller's context.
            val appContext = context.applicationContext
            val walletRepository = WalletRepository(appContext, database)
            val receiptVerifier = DirectInviteFastClientReceiptVerifier(client)
            val materializer = DirectInviteFastRoomPeerMaterializer(appContext, database, walletRepository)
            val authorityProvider = DirectInviteFastPassiveSafetyAuthorityProvider(
                walletRepository,
                DirectInviteRecoveryV3VaultStoreProvider.get(appContext)
            )
            return DirectInviteFastOwnerIngressCoordinator(
                walletRepository = walletRepository,
                receiptVerifier = receiptVerifier,
                materializer = materializer,
                authorityProvider = authorityProvider
            )
        }
    }

    // Each early return names its stage, so the caller can tell a wake worth retrying from one to
    // drop. Completed is returned only when the materializer reports that a notification was
    // scheduled.
    suspend fun ingest(wake: FastPushWakePayload): DirectInviteFastOwnerIngressResult {
        if (!isDirectInviteFastWake(wake)) return DirectInviteFastOwnerIngressResult.NotDirect
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.GateUnavailable)
        }
        val handle = authorityProvider.resolveHandle()
            ?: return DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.AuthorityUnavailable)
        val wallet = walletRepository.loadStoredWallet()
            ?: return DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.WalletUnavailable)
        val now = nowMillis()
        // A non-positive clock is treated as a security failure, not a retry, because every later
        // time-based check would be meaningless.
        if (now <= 0) return DirectInviteFastOwnerIngressResult.SecurityTerminal(DirectInviteFastOwnerIngressStage.InvalidClock)
        // Deferred wakes are screened against the local wallet address before any wire parsing or
        // decryption work is done.
        if (isRetryableDirectInviteFastDeferredWake(wake, wallet.address, now)) {
            return DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.DeferredWake)
        }

        val wire = DirectInviteFastWireValidator.validateDetailed(
            wake,
            wallet.address,
            wallet.publicKeyHex,
            now
        )
        if (wire is DirectInviteFastWireValidationResult.Rejected) {
            // Only the rejection reason's wire value is logged, not wake contents.
            Log.i("AlneMexDirectInvite", "Owner wire rejected reason=${wire.reason.wireValue}")
            return DirectInviteFastOwnerIngressResult.SecurityTerminal(DirectInviteFastOwnerIngressStage.InvalidWire)
        }
        val envelope = (wire as DirectInviteFastWireValidationResult.Verified).value
        // Any exception or null from native decryption collapses into DecryptFailed. The text is
        // re-encoded as UTF-8 bytes for the wrapper validator.
        val outerPlaintext = runCatching {
            NativeAlneMexCore.decryptKasiaUtf8Hex(wallet.privateKeyHex, envelope.envelope.encrypted.ciphertext)
        }.getOrNull()?.toByteArray(Charsets.UTF_8) ?: return DirectInviteFastOwnerIngressResult.SecurityTerminal(
            DirectInviteFastOwnerIngressStage.DecryptFailed
        )
        val wrapper = DirectInviteRecoveryV3PlaintextWrapperValidator.validateStructure(outerPlaintext)
        if (wrapper !is DirectInviteRecoveryV3WrapperValidationResult.Verified) {
            return DirectInviteFastOwnerIngressResult.SecurityTerminal(DirectInviteFastOwnerIngressStage.InvalidWrapper)
        }
        // The exact inner bytes are kept so that the later owner verifier checks the same payload
        // this handoff decode saw.
        val innerPayload = wrapper.exactInnerPayload.exactBytes()
        val verifiedHandoff = DirectInviteBootstrapCodec.decodeOwnerHandoffEnvelope(
            innerPayload,
            NativeDirectInviteRawUtf8Verifier
        ) ?: return DirectInviteFastOwnerIngressResult.SecurityTerminal(DirectInviteFastOwnerIngressStage.InvalidHandoff)
        // The claimant named in the signed claim must be the wallet that sent the wake; otherwise
        // the handoff is rejected outright.
        if (verifiedHandoff.handoff.signedClaim.claimantAddress != wake.fromWallet) {
            return DirectInviteFastOwnerIngressResult.SecurityTerminal(DirectInviteFastOwnerIngressStage.SenderMismatch)
        }
        val receiptResult = receiptVerifier.verify(
            verifiedHandoff.handoff.signedClaim.slug,
            verifiedHandoff.handoff.receipt
        )
        // The receipt outcome is merged with an authorization check taken after the network call
        // returns, so a change during the call can alter the result.
        when (directInviteFastReceiptResultAfterAuthorization(
            receiptResult,
            stillAuthorized(handle, wallet.address)
        )) {
            DirectInviteFastReceiptVerificationResult.Verified -> Unit
            DirectInviteFastReceiptVerificationResult.Retryable -> {
                return DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.ReceiptUnavailable)
            }
            DirectInviteFastReceiptVerificationResult.Rejected -> {
                return DirectInviteFastOwnerIngressResult.SecurityTerminal(DirectInviteFastOwnerIngressStage.ReceiptRejected)
            }
        }
        // Authority is checked once more before the wallet snapshot is taken. Failing here is
        // retryable because the local state changed, not the input.
        if (!stillAuthorized(handle, wallet.address)) {
            return DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.AuthorityChanged)
        }
        val walletSnapshot = DirectInviteOwnerWalletSnapshot.fromWalletRepository(walletRepository)
            ?: return DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.WalletSnapshotUnavailable)
        // The receipt boundary accepts only the slug and the receipt, compared by canonical JSON,
        // that passed online verification above.
        val verifiedBootstrap = when (
            val verified = DirectInviteOwnerHandoffVerifier.verify(
                envelopeBody = innerPayload,
                transportSenderAddress = wake.fromWallet,
                onlineReceiptBoundary = { slug, receipt ->
                    slug == verifiedHandoff.handoff.signedClaim.slug &&
                        receipt.canonicalJson() == verifiedHandoff.handoff.receipt.canonicalJson()
                },
                verifier = NativeDirectInviteRawUtf8Verifier,
                ownerWalletSnapshot = walletSnapshot
            )
        ) {
            is DirectInviteOwnerHandoffVerificationResult.Verified -> verified
            // Only an unavailable online step is retryable; every other non-verified outcome is
            // terminal.
            DirectInviteOwnerHandoffVerificationResult.RetryableOnlineVerification -> {
                return DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.OwnerVerificationUnavailable)
            }
            else -> return DirectInviteFastOwnerIngressResult.SecurityTerminal(DirectInviteFastOwnerIngressStage.OwnerVerificationRejected)
        }
        // The verified bootstrap must still name the sender as claimant and this wallet as owner,
        // and authority must hold. A mismatch is retried instead of dropped.
        if (
            verifiedBootstrap.bootstrap.claimantAddress != wake.fromWallet ||
            verifiedBootstrap.capability.ownerAddress != wallet.address ||
            !stillAuthorized(handle, wallet.address)
        ) {
            return DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.OwnerBindingChanged)
        }
        // The expected handle lets the materializer bind its write to the same authority checked
        // here; this completion always reports true.
        val notifyScheduled = materializer.materialize(
            expectedHandle = handle,
            localWallet = wallet.address,
            peerWallet = verifiedBootstrap.bootstrap.claimantAddress,
            peerDisplayName = verifiedBootstrap.bootstrap.claimantDisplayName,
            nowMillis = now,
            completion = DirectInviteFastLocalCompletion { true }
        )
        // A false return, meaning no notification was scheduled, is retryable as
        // MaterializationFailed.
        return if (notifyScheduled) {
            DirectInviteFastOwnerIngressResult.Completed
        } else {
            DirectInviteFastOwnerIngressResult.Retryable(DirectInviteFastOwnerIngressStage.MaterializationFailed)
        }
    }

    // Returns true only when the gate still allows claims, the repository's current handle equals
    // the expected one, and a stored wallet exists with the expected address. A missing wallet
    // yields false.
    private fun stillAuthorized(
        expectedHandle: ActiveWalletGuardHandle,
        expectedWallet: String
    ): Boolean {
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) return false
        if (walletRepository.directInviteRecoveryV3CurrentHandle() != expectedHandle) return false
        return walletRepository.loadStoredWallet()?.address == expectedWallet
    }
}
