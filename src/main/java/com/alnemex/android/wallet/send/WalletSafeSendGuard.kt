/*
 * Decides whether a send to one recipient may proceed: it checks that the feature is available,
 * then validates a direct address or a signed payment request. It turns the recipient into a
 * pay-to-pubkey script and script hash and applies an optional allowlist. The result is an
 * admission record carrying SHA-256 fingerprints and a commitment over every bound field. Control
 * runs admit, then admitEnabled, then canonicalRecipient and allowlistMatch, then the hashing, and
 * no state is kept between calls.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaBech32
import com.alnemex.android.wallet.NativePaymentRequestV2Crypto
import com.alnemex.android.wallet.PaymentRequestV2Codec
import com.alnemex.android.wallet.PaymentRequestV2Crypto
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets

object WalletSafeSendGuard {
    /**
     * The remaining lifetime must be strictly greater than this, so a request with exactly 30_000
     * ms left is rejected.
     */
    const val MinimumPaymentRequestRemainingMillis = 30_000L
    /**
     * Upper bound checked in allowlistMatch, where an empty enforced list is rejected too.
     */
    const val MaximumAllowlistEntries = 256
    /**
     * Counts UTF-8 bytes, but because only printable ASCII is accepted this equals the character
     * count.
     */
    const val MaximumAddressUtf8Bytes = 256

    fun admit(
        request: WalletSafeSendAdmissionRequest,
        crypto: PaymentRequestV2Crypto = NativePaymentRequestV2Crypto,
    ): WalletSafeSendAdmissionResult {
        // Availability is decided before any input is inspected, so a disabled configuration
        // yields Disabled even for malformed requests.
        if (!WalletSafeSendAvailability.isEnabled(request.configuration, request.network)) {
            return WalletSafeSendAdmissionResult.Disabled
        }
        return try {
            WalletSafeSendAdmissionResult.Admitted(admitEnabled(request, crypto))
        } catch (failure: WalletSafeSendException) {
            WalletSafeSendAdmissionResult.Failure(failure.code)
        } catch (_: Exception) {
            WalletSafeSendAdmissionResult.Failure(WalletSafeSendFailureCode.InvalidInput)
        }
    }

    private fun admitEnabled(
        request: WalletSafeSendAdmissionRequest,
        crypto: PaymentRequestV2Crypto,
    ): WalletSafeSendRecipientAdmission {
        // A zero or negative clock or amount is rejected before any source-specific check.
        if (request.nowMillis <= 0L || request.amountSompi <= 0L) safeSendFail(WalletSafeSendFailureCode.InvalidInput)
        // These are assigned inside the when, and each branch must set every one of them before
        // the code after the when can read them.
        val recipientSource: WalletSafeSendSourceKind
        val transport: WalletSafeSendTransport
        val rawRecipient: String
        val paymentRequestId: String?
        val recipientIdentityAddress: String?
        val canonicalPaymentRequestJsonHash: String?
        val paymentRequestExpiresAtMillis: Long?
        when (val source = request.source) {
            is WalletSafeSendRecipientSource.DirectAddress -> {
                // Direct addresses are accepted only from manual entry, the clipboard or an
                // address QR code.
                if (!isDirectTransport(source.transport)) safeSendFail(WalletSafeSendFailureCode.InvalidInput)
                recipientSource = WalletSafeSendSourceKind.DirectAddress
                transport = source.transport
                rawRecipient = source.rawValue
                paymentRequestId = null
                recipientIdentityAddress = null
                canonicalPaymentRequestJsonHash = null
                paymentRequestExpiresAtMillis = null
            }
            is WalletSafeSendRecipientSource.SignedPaymentRequest -> {
                // The check order decides which failure code is reported when several checks would
                // fail.
                if (!request.configuration.paymentRequestV2Enabled) safeSendFail(WalletSafeSendFailureCode.PaymentRequestUnavailable)
                if (!isPaymentRequestTransport(source.transport)) safeSendFail(WalletSafeSendFailureCode.InvalidInput)
                // A network mismatch is caught before signature validation, so it reports
                // WrongNetwork rather than InvalidPaymentRequest.
                if (source.request.network != request.network) safeSendFail(WalletSafeSendFailureCode.WrongNetwork)
                // The expected key is not normalized: it must already be exactly 64 lowercase hex
                // characters, so an uppercase key fails here.
                if (
                    source.expectedIdentityAddress != source.request.identityAddress ||
                    source.expectedIdentityPublicKeyHex != source.expectedIdentityPublicKeyHex.lowercase(Locale.US) ||
                    !source.expectedIdentityPublicKeyHex.isLowerHex(32)
                ) {
                    safeSendFail(WalletSafeSendFailureCode.InvalidPaymentRequest)
                }
                try {
                    // Any exception from validation, whatever its kind, is reported as
                    // InvalidPaymentRequest.
                    PaymentRequestV2Codec.validate(
                        request = source.request,
                        expectedIdentityAddress = source.expectedIdentityAddress,
                        expectedIdentityPublicKeyHex = source.expectedIdentityPublicKeyHex,
                        nowMillis = request.nowMillis,
                        crypto = crypto,
                    )
                } catch (_: Exception) {
                    safeSendFail(WalletSafeSendFailureCode.InvalidPaymentRequest)
                }
                // Example: with expiry 100_000 and now 70_000, 30_000 remain and the request
                // fails, while now 69_999 leaves 30_001 and passes.
                if (source.request.expiresAtMillis - request.nowMillis <= MinimumPaymentRequestRemainingMillis) {
                    safeSendFail(WalletSafeSendFailureCode.PaymentRequestExpiresSoon)
                }
                // A request amount is optional, but when present it must be positive and equal to
                // the amount being sent.
                source.request.amountSompi?.let { amount ->
                    if (amount <= 0L || amount != request.amountSompi) safeSendFail(WalletSafeSendFailureCode.AmountMismatch)
                }
                // The canonical signed JSON is hashed and lowercased, and it must come out as 32
                // bytes of hex.
                val jsonHash = try {
                    crypto.blake2b256Utf8Hex(source.request.canonicalSignedJson()).lowercase(Locale.US)
                } catch (_: Exception) {
                    safeSendFail(WalletSafeSendFailureCode.InvalidPaymentRequest)
                }
                if (!jsonHash.isLowerHex(32)) safeSendFail(WalletSafeSendFailureCode.InvalidPaymentRequest)
                recipientSource = WalletSafeSendSourceKind.SignedPaymentRequest
                transport = source.transport
                // The request's address goes through the same canonicalization as a directly
                // entered one.
                rawRecipient = source.request.recipientAddress
                paymentRequestId = source.request.requestId
                recipientIdentityAddress = source.request.identityAddress
                canonicalPaymentRequestJsonHash = jsonHash
                paymentRequestExpiresAtMillis = source.request.expiresAtMillis
            }
        }

        val recipient = canonicalRecipient(rawRecipient, request.network, crypto)
        // Returns null when no allowlist is enforced, and "-" then stands for it in the
        // commitment.
        val allowlistEntryId = allowlistMatch(
            policy = request.allowlistPolicy,
            network = request.network,
            recipientScriptPublicKeyHash = recipient.scriptHash,
            amountSompi = request.amountSompi,
        )
        // Each fingerprint input starts with its own tag and the network wire name, so the address
        // hash and the script hash come from separate inputs.
        val addressHash = sha256("ALNEMEX_SAFE_SEND_ADDRESS_V1\n${request.network.wireName}\n${recipient.address}")
        val scriptHash = sha256("ALNEMEX_SAFE_SEND_SCRIPT_V1\n${request.network.wireName}\n${recipient.scriptHex}")
        // Fields are joined by newlines in a fixed order, and absent optional fields become "-".
        // Reordering or adding fields changes every commitment.
        val canonicalBinding = listOf(
            "ALNEMEX_SAFE_SEND_RECIPIENT_V1",
            request.network.wireName,
            recipientSource.wireValue,
            recipient.address,
            recipient.scriptHex,
            recipient.scriptHash,
            request.amountSompi.toString(),
            canonicalPaymentRequestJsonHash ?: "-",
            paymentRequestId ?: "-",
            recipientIdentityAddress ?: "-",
            allowlistEntryId ?: "-",
            paymentRequestExpiresAtMillis?.toString() ?: "-",
        ).joinToString("\n")
        return WalletSafeSendRecipientAdmission(
            network = request.network,
            sourceKind = recipientSource,
            transport = transport,
            recipientAddress = recipient.address,
            recipientScriptPublicKeyHex = recipient.scriptHex,
            recipientScriptPublicKeyHash = recipient.scriptHash,
            amountSompi = request.amountSompi,
            paymentRequestId = paymentRequestId,
            paymentRequestIdentityAddress = recipientIdentityAddress,
            paymentRequestCanonicalHash = canonicalPaymentRequestJsonHash,
            paymentRequestExpiresAtMillis = paymentRequestExpiresAtMillis,
            allowlistEntryId = allowlistEntryId,
            addressFingerprintSha256 = addressHash,
            scriptFingerprintSha256 = scriptHash,
            recipientCommitmentSha256 = sha256(canonicalBinding),
            admittedAtMillis = request.nowMillis,
        )
    }

    private fun canonicalRecipient(
        rawAddress: String,
        network: CoreNetwork,
        crypto: PaymentRequestV2Crypto,
    ): CanonicalRecipient {
        // The address must be non-empty, at most 256 bytes, single-byte only, printable ASCII
        // without spaces, and already lowercase. It is rejected rather than normalized.
        val utf8Bytes = rawAddress.encodeToByteArray()
        if (
            rawAddress.isEmpty() ||
            utf8Bytes.size > MaximumAddressUtf8Bytes ||
            utf8Bytes.size != rawAddress.length ||
            !rawAddress.all { it.code in 0x21..0x7e } ||
            rawAddress != rawAddress.lowercase(Locale.US)
        ) {
            safeSendFail(WalletSafeSendFailureCode.InvalidInput)
        }
        // An address that cannot be decoded is reported as InvalidInput, not UnsupportedAddress.
        val decoded = KaspaAddress.decode(rawAddress) ?: safeSendFail(WalletSafeSendFailureCode.InvalidInput)
        // Mainnet expects "kaspa", and every other network expects "kaspatest".
        val expectedPrefix = if (network == CoreNetwork.Mainnet) "kaspa" else "kaspatest"
        if (decoded.hrp != expectedPrefix) safeSendFail(WalletSafeSendFailureCode.WrongNetwork)
        // Only PubKey addresses pass, and re-encoding must reproduce the input exactly, so any
        // non-canonical spelling is reported as UnsupportedAddress.
        if (
            decoded.type != KaspaAddressType.PubKey ||
            KaspaBech32.encode(decoded.hrp, decoded.type.version, decoded.payload) != rawAddress
        ) {
            safeSendFail(WalletSafeSendFailureCode.UnsupportedAddress)
        }
        // Pay-to-pubkey script: push 32 bytes, the key, OP_CHECKSIG
        val scriptHex = "20${decoded.payload.toLowerHex()}ac"
        // The script hash is computed by the crypto provider from the address string, not from
        // scriptHex.
        val scriptHash = try {
            crypto.scriptPublicKeyHashHex(rawAddress).lowercase(Locale.US)
        } catch (_: Exception) {
            safeSendFail(WalletSafeSendFailureCode.InvalidScript)
        }
        // scriptHex gets no length check here, while the hash must be exactly 32 bytes.
        if (!scriptHex.isLowerHex() || !scriptHash.isLowerHex(32)) safeSendFail(WalletSafeSendFailureCode.InvalidScript)
        return CanonicalRecipient(rawAddress, scriptHex, scriptHash)
    }

    private fun allowlistMatch(
        policy: WalletSafeSendAllowlistPolicy,
        network: CoreNetwork,
        recipientScriptPublicKeyHash: String,
        amountSompi: Long,
    ): String? {
        // Any policy other than Enforced skips all allowlist checks.
        val enforced = policy as? WalletSafeSendAllowlistPolicy.Enforced ?: return null
        val entries = enforced.entries
        // The whole list is validated before lookup, so a single bad entry fails every send under
        // this policy.
        if (entries.isEmpty() || entries.size > MaximumAllowlistEntries) {
            safeSendFail(WalletSafeSendFailureCode.InvalidAllowlist)
        }
        val ids = HashSet<String>(entries.size)
        val networkRecipients = HashSet<String>(entries.size)
        entries.forEach { entry ->
            val parsedId = runCatching { UUID.fromString(entry.entryId).toString() }.getOrNull()
            // The key pairs the network with the script hash, so a hash may appear once per
            // network but not twice on one network.
            val key = "${entry.network.wireName}:${entry.recipientScriptPublicKeyHash}"
            if (
                parsedId != entry.entryId ||
                !entry.recipientScriptPublicKeyHash.isLowerHex(32) ||
                entry.maximumAmountSompi?.let { it <= 0L } == true ||
                !ids.add(entry.entryId) ||
                !networkRecipients.add(key)
            ) {
                safeSendFail(WalletSafeSendFailureCode.InvalidAllowlist)
            }
        }
        // Duplicate network and hash pairs were rejected above, so at most one entry can match.
        val entry = entries.firstOrNull {
            it.network == network && it.recipientScriptPublicKeyHash == recipientScriptPublicKeyHash
        } ?: safeSendFail(WalletSafeSendFailureCode.RecipientNotAllowed)
        // The limit is inclusive: with a maximum of 1000, an amount of 1000 passes and 1001 fails.
        if (entry.maximumAmountSompi?.let { amountSompi > it } == true) {
            safeSendFail(WalletSafeSendFailureCode.AllowlistAmountExceeded)
        }
        return entry.entryId
    }

    private fun isDirectTransport(transport: WalletSafeSendTransport): Boolean = transport == WalletSafeSendTransport.ManualEntry ||
        transport == WalletSafeSendTransport.Clipboard ||
        transport == WalletSafeSendTransport.AddressQrCode

    private fun isPaymentRequestTransport(transport: WalletSafeSendTransport): Boolean = transport == WalletSafeSendTransport.ChatPaymentRequest ||
        transport == WalletSafeSendTransport.PaymentRequestQrCode

    /**
     * Accepts only non-empty, even-length, lowercase hex, and when expectedBytes is given the
     * length must be twice it (for example 64 characters for 32).
     */
    private fun String.isLowerHex(expectedBytes: Int? = null): Boolean = isNotEmpty() &&
        length % 2 == 0 &&
        all { it in '0'..'9' || it in 'a'..'f' } &&
        (expectedBytes == null || length == expectedBytes * 2)

    /**
     * Hashes the UTF-8 bytes and returns lowercase hex.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .toLowerHex()

    /**
     * Carries the validated address, its pay-to-pubkey script hex and the provider's script hash
     * into the admission.
     */
    private data class CanonicalRecipient(
        val address: String,
        val scriptHex: String,
        val scriptHash: String,
    )
}
