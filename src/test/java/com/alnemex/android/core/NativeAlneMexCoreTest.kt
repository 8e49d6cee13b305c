/*
 * Exercises NativeAlneMexCore on freshly derived wallets: mnemonic generation and derivation,
 * address encoding, Schnorr signing, encryption to a peer key, and signing a transaction that
 * carries a contextual payload. Each case checks the result against an independent decoder,
 * verifier or sum. It then feeds one bad input and expects IllegalArgumentException.
 */
package com.alnemex.android.core

import com.alnemex.android.wallet.KaspaBech32
import com.alnemex.android.wallet.KaspaTransactionIdCalculator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAlneMexCoreTest {
    /**
     * The default network is mainnet, and each call generates a new mnemonic, so every call yields
     * different keys.
     */
    private fun wallet(network: CoreNetwork = CoreNetwork.Mainnet): NativeWalletMaterial =
        NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), network)

    @Test
    fun newMnemonicDerivesReceiveAddressThatDecodesAndBrokenMnemonicIsRefused() {
        val mnemonic = NativeAlneMexCore.generateMnemonic()
        val material = NativeAlneMexCore.deriveWalletMaterial(mnemonic, CoreNetwork.Testnet)
        val decoded = KaspaBech32.decode(material.address)!!
        // A testnet address decodes with hrp kaspatest and version 0. Its payload is the public
        // key itself, compared as lowercase hex.
        assertEquals("kaspatest", decoded.hrp)
        assertEquals(0, decoded.version)
        assertEquals(material.publicKeyHex, decoded.payload.joinToString("") { "%02x".format(it) })

        // Swaps the last word for kaspa; the test relies on that word being refused by derivation.
        val unknownWord = mnemonic.substringBeforeLast(' ') + " kaspa"
        val refused = runCatching { NativeAlneMexCore.deriveWalletMaterial(unknownWord) }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun signedMessageVerifiesAndChangedMessageDoesNot() {
        val material = wallet()
        val signature = NativeAlneMexCore.signRawUtf8Schnorr(material.privateKeyHex, "hallo welt ✓")
        assertTrue(NativeAlneMexCore.verifyRawUtf8Schnorr(material.publicKeyHex, "hallo welt ✓", signature))
        assertFalse(NativeAlneMexCore.verifyRawUtf8Schnorr(material.publicKeyHex, "hallo welt ✗", signature))
    }

    @Test
    fun textEncryptedForPeerDecryptsWithPeerKeyOnly() {
        val peer = wallet()
        val encrypted = NativeAlneMexCore.encryptKasiaUtf8(peer.publicKeyHex, "treffen um 8")
        assertEquals("treffen um 8", NativeAlneMexCore.decryptKasiaUtf8Hex(peer.privateKeyHex, encrypted.encryptedHex))
        // Decrypting with another wallet's private key throws IllegalArgumentException rather than
        // returning text.
        val other = runCatching { NativeAlneMexCore.decryptKasiaUtf8Hex(wallet().privateKeyHex, encrypted.encryptedHex) }
        assertTrue(other.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun contextualPayloadTransactionSpendsInputsAsOutputsPlusFee() {
        val sender = wallet()
        val script = NativeAlneMexCore.kaspaScriptPublicKeyHex(sender.address)
        // Two UTXOs of 30,000 and 50,000 sompi at indices 0 and 1, with 64-digit hex txids ending
        // in 1 and 2, all locked to the sender's own script.
        val utxos = listOf(30_000uL, 50_000uL).mapIndexed { index, amount ->
            NativeKaspaUtxo("%064x".format(index + 1), index.toUInt(), amount, 100uL, false, script)
        }
        // The payload is the hex of the UTF-8 bytes of a sample string.
        val payloadHex = "ciph_msg:1:comm:abc".toByteArray().joinToString("") { "%02x".format(it) }
        val signed = NativeAlneMexCore.signContextualPayloadTransaction(
            sender.privateKeyHex, sender.address, payloadHex, utxos,
        )
        val model = JSONObject(signed.transactionModelJson)
        val outputs = model.getJSONArray("outputs")
        val outputTotal = (0 until outputs.length()).sumOf { outputs.getJSONObject(it).getLong("amount") }
        // Sums the first N UTXO amounts, where N is the number of inputs, so it assumes the signer
        // spends the UTXOs in list order.
        val inputTotal = (0 until model.getJSONArray("inputs").length()).sumOf { utxos[it].amountSompi.toLong() }
        assertTrue(signed.feeSompi > 0uL)
        // Balance rule: inputs equal outputs plus fee, checked both in the returned summary and in
        // the model JSON.
        assertEquals(signed.totalInputSompi, signed.outputAmountSompi + signed.feeSompi)
        assertEquals(inputTotal, outputTotal + signed.feeSompi.toLong())
        assertEquals(payloadHex, model.getString("payload"))
        // The transaction id is recomputed from the model JSON and must match the one returned.
        assertEquals(KaspaTransactionIdCalculator.transactionIdHexFromModelJson(signed.transactionModelJson), signed.transactionIdHex)

        // A single 10-sompi input is expected to be too small to sign with.
        val tooSmall = listOf(utxos[0].copy(amountSompi = 10uL))
        val refused = runCatching {
            NativeAlneMexCore.signContextualPayloadTransaction(sender.privateKeyHex, sender.address, payloadHex, tooSmall)
        }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
    }
}
