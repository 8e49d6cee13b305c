/*
 * Registers a KNS ".kas" domain for the stored wallet with a commit transaction followed by a
 * reveal transaction, then polls the resolver until the wallet shows up as owner. inscribeDomain
 * runs these steps in order: load the wallet and pick the network, normalize the label, check
 * availability, price the reveal from the fee tiers, collect spendable UTXOs, submit the commit,
 * submit the reveal, then verify. The reveal must come after the commit because it is built from
 * the commit's txId and the context its builder returned. previewAmounts uses the same pricing
 * helpers, so callers see the amounts inscribeDomain would send.
 */
package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKnsCommitContext
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaGrpcNodeClient
import com.alnemex.android.wallet.KaspaLowFeeRetrySubmitter
import com.alnemex.android.wallet.WalletRepository
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class KnsDomainInscribeService(context: Context) {
    private val appContext = context.applicationContext
    private val walletRepository = WalletRepository(appContext)
    private val knsClient = KnsProfileClient(appContext)
    private val utxoSource = FallbackKaspaUtxoSource()
    private val nodeClient = KaspaGrpcNodeClient()

    suspend fun inscribeDomain(
        rawLabel: String,
        onStatus: (String) -> Unit = {},
    ): KnsDomainInscribeResult = withContext(Dispatchers.IO) {
        val wallet = walletRepository.loadStoredWallet()
            ?: error("Wallet fehlt.")
        // Any network string other than the testnet wire name is treated as mainnet.
        val network = if (wallet.network == CoreNetwork.Testnet.wireName) {
            CoreNetwork.Testnet
        } else {
            CoreNetwork.Mainnet
        }
        val label = knsClient.normalizeDomainLabel(rawLabel)
            ?: error("Ungueltiger KNS-Name.")
        val fullDomain = "$label.kas"

        onStatus("Pruefe $fullDomain")
        val availability = knsClient.checkDomainAvailability(wallet.address, fullDomain, network)
        check(availability.available) { "$fullDomain ist nicht verfuegbar." }

        onStatus("Lade KNS-Gebuehren")
        val feeTiers = knsClient.fetchInscribeFeeTiers(network)
        val revealKas = revealAmountKas(label, availability.isReservedDomain, feeTiers)
        val commitKas = commitAmountKas(revealKas)
        val revealAmount = kasToSompi(revealKas)
        val commitAmount = kasToSompi(commitKas)

        onStatus("Bereite Commit vor")
        val utxos = utxoSource.fetchUtxos(wallet.address)
            .filter { !it.isCoinbase && it.blockDaaScore > 0uL }
        check(utxos.isNotEmpty()) { "Keine bestaetigten UTXOs fuer KNS verfuegbar." }
        // The normalized label is inserted into the JSON payload as it is.
        val payload = """{"op":"create","p":"domain","v":"$label"}"""

        val revealAddress = revealTargetAddress(
            walletAddress = wallet.address,
            network = network,
            isReservedDomain = availability.isReservedDomain,
        )
        onStatus("Sende Commit")
        // The submitter passes the fee rate and policy into this builder. The builder returns the
        // signed transaction together with the commit context that the reveal step reads back from
        // commitTx.
        val commitTx = KaspaLowFeeRetrySubmitter.submit(nodeClient) { feeRate, feePolicy ->
            val payloadHex = payload.toByteArray(Charsets.UTF_8).toHex()
            val built = NativeAlneMexCore.buildKnsDomainCommitTransaction(
                wallet.privateKeyHex,
                wallet.address,
                payloadHex,
                commitAmount,
                revealAmount,
                utxos,
                feeRate,
                feePolicy,
            )
            built.signed to built.context
        }

        onStatus("Sende Reveal")
        val revealTx = KaspaLowFeeRetrySubmitter.submit(nodeClient) { feeRate, feePolicy ->
            NativeAlneMexCore.buildKnsRevealTransaction(
                wallet.privateKeyHex,
                wallet.address,
                commitTx.txId,
                commitTx.context as NativeKnsCommitContext,
                revealAddress,
                feeRate,
                feePolicy,
            ) to Unit
        }

        onStatus("Verifiziere KNS")
        val verified = verifyDomainOwnership(
            fullDomain = fullDomain,
            expectedOwnerAddress = wallet.address,
            network = network,
        )
        // The profile refresh is best effort, and its failure never changes the result.
        runCatching { knsClient.fetch(wallet.address, network) }

        KnsDomainInscribeResult(
            domain = fullDomain,
            isReservedDomain = availability.isReservedDomain,
            serviceFeeSompi = revealAmount,
            commitTxId = commitTx.txId,
            revealTxId = revealTx.txId,
            verified = verified,
        )
    }

    fun previewAmounts(
        label: String,
        availability: KnsDomainAvailability,
        feeTiers: Map<Int, BigDecimal>,
    ): Pair<ULong, ULong> {
        val normalizedLabel = knsClient.normalizeDomainLabel(label) ?: error("Ungueltiger KNS-Name.")
        val revealKas = revealAmountKas(normalizedLabel, availability.isReservedDomain, feeTiers)
        return kasToSompi(commitAmountKas(revealKas)) to kasToSompi(revealKas)
    }

    private fun revealTargetAddress(
        walletAddress: String,
        network: CoreNetwork,
        isReservedDomain: Boolean,
    ): String {
        // Reserved domains reveal back to the wallet itself. All other domains pay the fixed
        // mainnet address, so a non-reserved order on testnet fails here.
        if (isReservedDomain) return walletAddress
        check(network == CoreNetwork.Mainnet) { "KNS-Bestellung ist fuer Testnet noch nicht konfiguriert." }
        return mainnetRevenueAddress
    }

    private fun revealAmountKas(
        label: String,
        isReservedDomain: Boolean,
        feeTiers: Map<Int, BigDecimal>,
    ): BigDecimal {
        if (isReservedDomain) return BigDecimal.ZERO
        // Tier keys run from 1 to 5. For example, "ab" looks up tier 2 and a seven-letter label
        // looks up tier 5. A missing tier falls back to tier 5.
        val labelLength = label.length.coerceIn(1, 5)
        return feeTiers[labelLength] ?: feeTiers[5] ?: error("KNS-Gebuehren fehlen.")
    }

    private fun commitAmountKas(revealKas: BigDecimal): BigDecimal {
        // The commit must cover the reveal. A reveal of 1 KAS or less gets a commit of 2 KAS.
        // Otherwise the reveal gets a 5% markup rounded to whole KAS, so 20 becomes 21 and 3
        // becomes 3.15, which rounds to 3.
        if (revealKas <= BigDecimal.ONE) return BigDecimal("2")
        return revealKas.multiply(BigDecimal("1.05")).setScale(0, RoundingMode.HALF_UP)
    }

    private fun kasToSompi(kas: BigDecimal): ULong {
        check(kas >= BigDecimal.ZERO) { "Negativer KAS-Betrag." }
        // One KAS is 100,000,000 sompi, so 1.5 KAS becomes 150000000. Rounding to scale 0 makes
        // the exact conversion succeed, and toULong throws if the result exceeds the ULong range.
        return kas.multiply(BigDecimal("100000000"))
            .setScale(0, RoundingMode.HALF_UP)
            .toBigIntegerExact()
            .toString()
            .toULong()
    }

    // Polls the resolver until the domain belongs to the expected owner or the deadline passes.
    private suspend fun verifyDomainOwnership(
        fullDomain: String,
        expectedOwnerAddress: String,
        network: CoreNetwork,
    ): Boolean {
        // With a 90-second window and a 2-second pause, this makes at most about 45 attempts.
        // Resolver errors count as "not yet owned" rather than aborting.
        val deadline = System.currentTimeMillis() + 90_000
        while (System.currentTimeMillis() < deadline) {
            val owner = runCatching { knsClient.resolveDomain(fullDomain, network) }.getOrNull()?.ownerAddress
            if (owner == expectedOwnerAddress) {
                return true
            }
            delay(2_000)
        }
        return false
    }

    /**
     * Each byte is masked to 0..255 before formatting, so -1 becomes "ff" instead of a
     * sign-extended value.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }

    private companion object {
        @Deprecated("Internal reveal target address")
        const val mainnetRevenueAddress = "kaspa:qyp4nvaq3pdq7609z09fvdgwtc9c7rg07fuw5zgeee7xpr085de59eseqfcmynn"
    }
}
