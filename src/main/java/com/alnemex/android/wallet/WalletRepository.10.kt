package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    internal val database: AlneMexDatabase,
    private val privateReceiveSettingsStore: WalletPrivateReceiveSettingsStore,
    internal val nowMillis: () -> Long,
    internal val walletAddressRegistry: WalletAddressRegistry
) : WalletKnsRecoveryRouteValidator {

    /**
     * Prepare a signed wallet v2 payment request for a private receive address.
     *
     * A new address is allocated when the private-address setting is on, or when the wallet has no
     * usable reusable-pool receive address yet.
     */
    suspend fun prepareWalletV2PaymentRequest(
        amountSompi: Long?,
        memo: String?,
        lifetimeMillis: Long,
        requestedPolicy: WalletPrivateAddressPoolPolicy
    ): PreparedPaymentRequestV2? {
        val wallet = paymentRequestWalletIfEnabled() ?: return null
        // Clamped to at least 1, so a zero or negative clock still gives a positive creation time.
        val createdAt = nowMillis().coerceAtLeast(1L)
        // The lifetime must be positive and at most 604,800,000 ms, which is seven days (7 × 24 ×
        // 3,600 × 1,000).
        if (lifetimeMillis <= 0 || lifetimeMillis > 604_800_000L) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidTimeWindow)
        }
        val expiresAt = try {
            // An expiry past Long.MAX_VALUE is reported as a bad time window rather than wrapping
            // to a negative time.
            Math.addExact(createdAt, lifetimeMillis)
        } catch (cause: ArithmeticException) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidTimeWindow)
        }
        // A null amount is allowed, while zero and negative amounts are not.
        if (amountSompi != null && amountSompi <= 0L) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidAmount)
        }
        // A memo is optional, but when given it must be non-empty, at most 512 UTF-8 bytes (not
        // characters), and free of NUL.
        if (memo != null && (
                memo.isEmpty() ||
                    memo.toByteArray(Charsets.UTF_8).size > 512 ||
                    memo.contains('\u0000')
                )
        ) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidMemo)
        }

        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.InvalidPolicy)

        val poolContext = privateAddressPoolContext() ?: return null
        val recipientAllocation: WalletPrivateAddressAllocation?
        if (privateReceiveSettingsStore.value(wallet.address) == true) {
            recipientAllocation = allocateWalletV2PrivateReceiveAddress(policy)
        } else {
            val activeAddresses = walletAddressRegistry.listForBranch(
                walletRootId = poolContext.root.walletRootId,
                account = WalletPrivateAddressBranch.Receive.account,
                chain = WalletPrivateAddressBranch.Receive.chain
            )
            // Only payments-compartment receive entries that are active or used qualify. The
            // highest addressIndex wins, with the address as a tie-break so the choice is
            // deterministic. If none qualify, a new address is allocated.
            val active = activeAddresses.asSequence()
                .filter { entry ->
                    entry.compartment == "payments" &&
                        entry.role == WalletPrivateAddressBranch.Receive.role &&
                        (entry.state == "active" || entry.state == "used")
                }
                .maxWithOrNull(
                    compareBy<WalletAddressEntity> { entry -> entry.addressIndex }
                        .thenBy { entry -> entry.address }
                )
            recipientAllocation =
                active?.let { entry ->
                    WalletPrivateAddressAllocation.from(entry, WalletPrivateAddressBranch.Receive)
                } ?: allocateWalletV2PrivateReceiveAddress(policy)
        }

        // The recipient must be on the receive branch and on the wallet's own network, whichever
        // way it was obtained.
        if (recipientAllocation == null ||
            recipientAllocation.branch != WalletPrivateAddressBranch.Receive ||
            recipientAllocation.network != wallet.coreNetwork()
        ) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidRecipientAddress)
        }

        val request = PaymentRequestV2Service().createRequest(
            network = wallet.coreNetwork(),
            recipientAddress = recipientAllocation.address,
            amountSompi = amountSompi,
            memo = memo,
            createdAtMillis = createdAt,
            expiresAtMillis = expiresAt,
            identityAddress = wallet.address,
            identityPublicKeyHex = wallet.publicKeyHex,
            signMessageUtf8 = { message ->
                NativeAlneMexCore.signRawUtf8Schnorr(wallet.privateKeyHex, message)
            }
        )
        // The freshly signed request is checked against the wallet's own identity at createdAt
        // before it is handed to the replay store.
        val validated = ValidatedPaymentRequestV2.validate(
            request = request,
            expectedIdentityAddress = wallet.address,
            expectedIdentityPublicKeyHex = wallet.publicKeyHex,
            nowMillis = createdAt,
            crypto = NativePaymentRequestV2Crypto
        )
        val prepared = PreparedPaymentRequestV2(
            request = request,
            chatPayload = PaymentRequestV2ChatAdapter.outboundPayload(request),
            qrLink = PaymentRequestV2Link.encode(request)
        )
        // Record the outbound request in the replay store.
        PaymentRequestReplayStore(database).admit(
            walletId = poolContext.root.walletRootId,
            direction = PaymentRequestDirection.Outbound,
            request = validated,
            nowMillis = createdAt
        )
        return prepared
    }

    /**
     * Revalidate a prepared signed wallet v2 payment request immediately before a transaction send path
     * uses it.
     *
     * This does not touch the replay store: the outbound request was admitted when it was prepared.
     */
    fun validatePreparedWalletV2PaymentRequestForSend(
        prepared: PreparedPaymentRequestV2,
        minimumRemainingValidityMillis: Long = DEFAULT_MIN_SEND_VALIDITY_MILLIS
    ): ValidatedPaymentRequestV2? {
        // A negative minimum validity is refused outright.
        if (minimumRemainingValidityMillis < 0L) return null
        val wallet = paymentRequestWalletIfEnabled() ?: return null

        val request = prepared.request
        if (request.network != wallet.coreNetwork()) return null
        // The request holds the identity in trimmed, lowercase form.
        if (request.identityAddress != wallet.address.trim().lowercase()) return null
        if (!PaymentRequestV2Availability.isEnabled(getWalletV2Configuration(), request.network)) {
            return null
        }

        val canonical = runCatching { request.canonicalSignedJson() }.getOrNull() ?: return null
        // The stored chat payload and QR link must match what the request encodes to right now.
        // Below, each must also parse back to the same request, so any altered or stale form is
        // rejected.
        if (prepared.chatPayload != canonical) return null
        val encodedLink = runCatching { PaymentRequestV2Link.encode(request) }.getOrNull() ?: return null
        if (prepared.qrLink != encodedLink) return null

        val decodedChat = runCatching {
            PaymentRequestV2ChatAdapter.parseRequest(prepared.chatPayload)
        }.getOrNull() ?: return null
        if (decodedChat != request) return null

        val decodedLink = runCatching {
            PaymentRequestV2Link.parse(prepared.qrLink)
        }.getOrNull() ?: return null
        if (decodedLink != request) return null

        val now = nowMillis().coerceAtLeast(1L)
        // This is a saturating add, so a huge minimum cannot wrap negative. For example, now 1,000
        // with a minimum of 60,000 gives 61,000, and the request must expire strictly after that.
        val requiredExpiry = if (now <= Long.MAX_VALUE - minimumRemainingValidityMillis) {
            now + minimumRemainingValidityMillis
        } else {
            Long.MAX_VALUE
        }
        if (request.expiresAtMillis <= requiredExpiry) return null

        // Any validation failure, including a thrown one, yields null.
        return runCatching {
            ValidatedPaymentRequestV2.validate(
                request = request,
                expectedIdentityAddress = wallet.address,
                expectedIdentityPublicKeyHex = wallet.publicKeyHex,
                nowMillis = now,
                crypto = NativePaymentRequestV2Crypto
            )
        }.getOrNull()
    }

    /**
     * Parse, authenticate, and record an inbound wallet v2 chat payment request.
     */
    suspend fun admitWalletV2ChatPaymentRequest(
        payload: String,
        expectedIdentityAddress: String,
        expectedIdentityPublicKeyHex: String
    ): ValidatedPaymentRequestV2? {
        val wallet = paymentRequestWalletIfEnabled() ?: return null
        // Parse errors are not caught here and reach the caller.
        val request = PaymentRequestV2ChatAdapter.parseRequest(payload)
        return admitWalletV2PaymentRequest(
            request,
            wallet,
            expectedIdentityAddress,
            expectedIdentityPublicKeyHex
        )
    }

    /**
     * Parse, authenticate, and record an inbound wallet v2 QR payment request.
     */
    suspend fun admitWalletV2QRPaymentRequest(
        link: String,
        expectedIdentityAddress: String,
        expectedIdentityPublicKeyHex: String
    ): ValidatedPaymentRequestV2? {
        val wallet = paymentRequestWalletIfEnabled() ?: return null
        val request = PaymentRequestV2Link.parse(link)
        return admitWalletV2PaymentRequest(
            request,
            wallet,
            expectedIdentityAddress,
            expectedIdentityPublicKeyHex
        )
    }

}

/**
 * One minute.
 */
private const val DEFAULT_MIN_SEND_VALIDITY_MILLIS = 60_000L
