/*
 * Manages the stored wallet's KNS profile: it sets a primary domain, writes profile fields,
 * transfers domains and uploads profile images. Each public method runs on Dispatchers.IO, loads
 * the stored wallet, maps its network string to a CoreNetwork and signs with the wallet's private
 * key through NativeAlneMexCore. Primary-domain changes and image uploads send a Schnorr-signed
 * message through KnsProfileClient. Profile fields and domain transfers go on chain as a commit
 * transaction followed by a reveal transaction, both built in submitKnsPayload, and are followed
 * by a fetch of the wallet's KNS data whose failures are ignored.
 */
package com.alnemex.android.profile

import android.content.Context
import android.net.Uri

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaGrpcNodeClient
import com.alnemex.android.wallet.KaspaLowFeeRetrySubmitter
import com.alnemex.android.wallet.WalletRepository

import java.util.Locale

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class KnsProfileManagementService(context: Context) {
    private val appContext = context.applicationContext
    private val walletRepository = WalletRepository(appContext)
    private val knsClient = KnsProfileClient(appContext)
    private val utxoSource = FallbackKaspaUtxoSource()
    private val nodeClient = KaspaGrpcNodeClient()

    /**
     * Returns the success flag from knsClient for the domainId-specific message after signing it
     * with the wallet key.
     */
    suspend fun setPrimaryDomain(domainId: String): Boolean = withContext(Dispatchers.IO) {
        val wallet = walletRepository.loadStoredWallet() ?: error("Wallet fehlt.")
        val network = wallet.network.toCoreNetwork()
        val signingMessage = knsClient.buildPrimaryNameSigningMessage(domainId)
        val signature = NativeAlneMexCore.signRawUtf8Schnorr(wallet.privateKeyHex, signingMessage)
        val success = knsClient.setPrimaryDomain(signingMessage, signature, network)
        // The fetch result is discarded and runCatching swallows its exceptions, so a failed fetch
        // never changes the returned value.
        runCatching { knsClient.fetch(wallet.address, network) }
        success
    }

    suspend fun submitProfileField(
        assetId: String,
        key: KnsProfileFieldKey,
        value: String,
    ): KnsCommitRevealResult = withContext(Dispatchers.IO) {
        // Validation runs before the wallet is loaded, so oversized or malformed input fails
        // before anything is built or broadcast.
        validateProfileField(assetId, key, value)
        val wallet = walletRepository.loadStoredWallet() ?: error("Wallet fehlt.")
        val network = wallet.network.toCoreNetwork()
        val payload = knsClient.buildAddProfilePayload(assetId, key, value)
        // Locks 200_000_000 sompi in the commit and sends a 100_000_000 sompi reveal output back
        // to the wallet's own address.
        val submitted = submitKnsPayload(
            payload = payload,
            commitSompi = KNS_COMMIT_SOMPI,
            revealSompi = KNS_REVEAL_SOMPI,
            revealTargetAddress = wallet.address,
        )
        runCatching { knsClient.fetch(wallet.address, network) }
        submitted
    }

    suspend fun transferDomain(
        domain: String,
        assetId: String,
        recipient: String,
    ): KnsDomainTransferResult = withContext(Dispatchers.IO) {
        val wallet = walletRepository.loadStoredWallet() ?: error("Wallet fehlt.")
        val network = wallet.network.toCoreNetwork()
        val normalizedRecipient = resolveRecipient(recipient, wallet.address, network)
        val payload = knsClient.buildTransferDomainPayload(assetId, normalizedRecipient)
        // A transfer passes zero as the reveal amount, unlike a profile field.
        val submitted = submitKnsPayload(
            payload = payload,
            commitSompi = KNS_COMMIT_SOMPI,
            revealSompi = 0L,
            revealTargetAddress = wallet.address,
        )
        runCatching { knsClient.fetch(wallet.address, network) }
        // The reported domain is trimmed and lowercased, so " Foo.KAS " becomes "foo.kas".
        KnsDomainTransferResult(
            domain = domain.trim().lowercase(Locale.ROOT),
            recipientAddress = normalizedRecipient,
            commitTxId = submitted.commitTxId,
            revealTxId = submitted.revealTxId,
        )
    }

    suspend fun uploadProfileImage(
        assetId: String,
        uploadType: KnsProfileImageUploadType,
        uri: Uri,
    ): String = withContext(Dispatchers.IO) {
        val wallet = walletRepository.loadStoredWallet() ?: error("Wallet fehlt.")
        val network = wallet.network.toCoreNetwork()
        val stream = appContext.contentResolver.openInputStream(uri)
            ?: error("Bild konnte nicht gelesen werden.")
        val bytes = stream.use { it.readBytes() }
        // When the resolver reports no MIME type, a PNG signature selects image/png and anything
        // else is labelled image/jpeg.
        val contentType = appContext.contentResolver.getType(uri)
            ?: if (bytes.isPng()) "image/png" else "image/jpeg"
        val signingMessage = knsClient.buildImageUploadSigningMessage(assetId, uploadType)
        val signature = NativeAlneMexCore.signRawUtf8Schnorr(wallet.privateKeyHex, signingMessage)
        knsClient.uploadProfileImage(
            assetId = assetId,
            uploadType = uploadType,
            imageData = bytes,
            mimeType = contentType,
            signMessage = signingMessage,
            signature = signature,
            network = network,
        )
    }

    /**
     * Checks the payload size, selects spendable UTXOs, then broadcasts the commit and the reveal
     * in that order. The reveal needs the commit's txId and context, so it can only be built after
     * the commit submission returns.
     */
    private suspend fun submitKnsPayload(
        payload: JSONObject,
        commitSompi: Long,
        revealSompi: Long,
        revealTargetAddress: String,
    ): KnsCommitRevealResult {
        val wallet = walletRepository.loadStoredWallet() ?: error("Wallet fehlt.")
        val payloadJson = payload.toString()
        // Measures UTF-8 bytes rather than characters, so a value with "ü" counts two bytes for
        // that letter.
        require(payloadJson.toByteArray(Charsets.UTF_8).size <= MAX_KNS_PAYLOAD_BYTES) {
            "KNS-Payload ist zu gross fuer die Chain."
        }
        // Only confirmed, non-coinbase UTXOs are spent for the commit.
        val utxos = utxoSource.fetchUtxos(wallet.address)
            .filterNot(NativeKaspaUtxo::isCoinbase)
            .filter { it.blockDaaScore > 0uL }
        // Fails before any transaction is built when filtering leaves no UTXO.
        require(utxos.isNotEmpty()) { "Keine bestaetigten UTXOs fuer KNS verfuegbar." }

        // The block receives feeMultiplier and feePolicy from the submitter and returns the signed
        // transaction paired with the context that the reveal step reads back from
        // commitSubmission.
        val commitSubmission = KaspaLowFeeRetrySubmitter.submit(
            broadcaster = nodeClient,
        ) { feeMultiplier, feePolicy ->
            val commit = NativeAlneMexCore.buildKnsDomainCommitTransaction(
                privateKeyHex = wallet.privateKeyHex,
                senderAddress = wallet.address,
                payloadJsonHex = payloadJson.toByteArray(Charsets.UTF_8).toHex(),
                commitAmountSompi = commitSompi.toULong(),
                revealAmountSompi = revealSompi.toULong(),
                utxos = utxos,
                feeMultiplier = feeMultiplier,
                feePolicy = feePolicy,
            )
            commit.signed to commit.context
        }
        val commitTxId = commitSubmission.txId

        val revealSubmission = KaspaLowFeeRetrySubmitter.submit(
            broadcaster = nodeClient,
        ) { feeMultiplier, feePolicy ->
            val revealTx = NativeAlneMexCore.buildKnsRevealTransaction(
                privateKeyHex = wallet.privateKeyHex,
                walletAddress = wallet.address,
                commitTxId = commitTxId,
                context = commitSubmission.context,
                revealTargetAddress = revealTargetAddress,
                feeMultiplier = feeMultiplier,
                feePolicy = feePolicy,
            )
            // The reveal spends the commit output, which may not be accepted yet.
            revealTx.copy(allowOrphan = true) to Unit
        }

        return KnsCommitRevealResult(
            commitTxId = commitTxId,
            revealTxId = revealSubmission.txId,
        )
    }

    /**
     * Turns a raw recipient into a checked address: input starting with "kaspa:" is treated as an
     * address, and anything else is first tried as a KNS domain whose owner address is used.
     */
    private suspend fun resolveRecipient(
        raw: String,
        walletAddress: String,
        network: CoreNetwork,
    ): String {
        val candidate = raw.trim()
        require(candidate.isNotEmpty()) { "Empfaenger fehlt." }

        val domainName = if (candidate.startsWith("kaspa:", ignoreCase = true)) {
            null
        } else {
            // When normalizeDomainName returns null, the trimmed input is used as an address
            // without a domain lookup.
            knsClient.normalizeDomainName(candidate)
        }
        val resolved = if (domainName == null) {
            candidate
        } else {
            knsClient.resolveDomain(domainName, network)?.ownerAddress
                ?: error("KNS-Empfaenger konnte nicht aufgeloest werden.")
        }

        // The script public key is computed only as an address check; its value is discarded and
        // any failure becomes the invalid-address error.
        runCatching { NativeAlneMexCore.kaspaScriptPublicKeyHex(resolved) }
            .getOrElse { error("Empfaengeradresse ist ungueltig.") }

        // Compares the parts before the colon, so a "kaspatest:" recipient fails against a
        // "kaspa:" wallet. An address without a colon yields the whole string as its prefix.
        val walletPrefix = walletAddress.substringBefore(':')
        val recipientPrefix = resolved.substringBefore(':')
        require(recipientPrefix == walletPrefix) { "Empfaengernetz passt nicht zur Wallet." }
        // The comparison ignores case, so the wallet's own address in different letter case is
        // still rejected.
        require(!resolved.equals(walletAddress, ignoreCase = true)) { "Empfaenger muss eine andere Wallet sein." }
        return resolved
    }

    private fun validateProfileField(assetId: String, key: KnsProfileFieldKey, value: String) {
        val normalizedAssetId = assetId.trim()
        val normalizedValue = value.trim()
        require(normalizedAssetId.isNotEmpty()) { "KNS Asset-ID fehlt." }
        // Length is checked on the trimmed value against the key's own limit.
        require(normalizedValue.length <= key.maxLength) {
            "${key.displayName} ist zu lang (${normalizedValue.length}/${key.maxLength})."
        }
        if (key == KnsProfileFieldKey.ContactEmail) {
            require(normalizedValue.isEmpty() || EMAIL_REGEX.matches(normalizedValue)) {
                "Email-Adresse ist ungueltig."
            }
        }
        // Builds the payload from the trimmed values so that JSON escaping and the other payload
        // fields also count toward the byte limit.
        val payload = knsClient.buildAddProfilePayload(normalizedAssetId, key, normalizedValue).toString()
        require(payload.toByteArray(Charsets.UTF_8).size <= MAX_KNS_PAYLOAD_BYTES) {
            "${key.displayName} ist fuer KNS zu lang."
        }
    }

    /**
     * Any value other than the testnet wire name, unknown strings included, maps to Mainnet.
     */
    private fun String.toCoreNetwork(): CoreNetwork =
        if (this == CoreNetwork.Testnet.wireName) CoreNetwork.Testnet else CoreNetwork.Mainnet

    /**
     * Only the first two signature bytes are compared, and arrays of eight bytes or fewer never
     * count as PNG.
     */
    private fun ByteArray.isPng(): Boolean =
        size > 8 &&
            this[0] == 0x89.toByte() &&
            this[1] == 0x50.toByte()

    /**
     * The mask keeps negative bytes from sign-extending, so -1 becomes "ff" and every byte yields
     * two lowercase digits.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }

    private companion object {
        /**
         * Amounts are in sompi, where 100_000_000 sompi is one KAS, so the commit holds 2 KAS and
         * the reveal holds 1 KAS.
         */
        const val KNS_COMMIT_SOMPI = 200_000_000L
        const val KNS_REVEAL_SOMPI = 100_000_000L
        /**
         * Upper bound in UTF-8 bytes for the serialized JSON payload, enforced both in validation
         * and before submission.
         */
        const val MAX_KNS_PAYLOAD_BYTES = 520
        val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}
