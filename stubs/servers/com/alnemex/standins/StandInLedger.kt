/*
 * Stand-in for the Kaspa node's state (kept by kaspad on the network): the UTXO set and the
 * transactions it accepted. A submitted transaction must spend existing, unspent outputs, carry a
 * valid BIP340 signature per input over Kaspa's SIGHASH_ALL digest (as stubs/alnemex_core signs
 * it; a pay-to-script-hash output, such as a KNS commit, is spent with its redeem script, which
 * must begin with the signing key and OP_CHECKSIG) and pay out no more than it spends; it is then accepted at once into the next block: its
 * inputs leave the set and its outputs join it. The node, gateway, REST and indexer stand-ins all
 * answer from one ledger; fund() pays an address for a try.
 */
package com.alnemex.standins

import com.alnemex.standins.StandInCrypto.blake2b
import com.alnemex.standins.StandInCrypto.hex
import com.alnemex.standins.StandInCrypto.unhex
import java.io.ByteArrayOutputStream
import org.json.JSONObject

class StandInTx(
    val version: Int,
    val inputs: List<Input>,
    val outputs: List<Output>,
    val lockTime: Long,
    val subnetworkId: ByteArray,
    val gas: Long,
    val payload: ByteArray,
) {
    class Input(val transactionId: String, val index: Int, val signatureScript: ByteArray, val sequence: Long, val sigOpCount: Int)
    class Output(val amount: Long, val scriptVersion: Int, val script: ByteArray)

    /** Kaspa's transaction id: keyed BLAKE2b over the transaction without signature scripts. */
    val id: String by lazy {
        val b = Bytes().le(version.toLong(), 2).le(inputs.size.toLong(), 8)
        inputs.forEach { b.raw(unhex(it.transactionId)).le(it.index.toLong(), 4).le(0, 8).le(it.sequence, 8) }
        b.le(outputs.size.toLong(), 8)
        outputs.forEach { b.le(it.amount, 8).le(it.scriptVersion.toLong(), 2).le(it.script.size.toLong(), 8).raw(it.script) }
        b.le(lockTime, 8).raw(subnetworkId).le(gas, 8).le(payload.size.toLong(), 8).raw(payload)
        hex(blake2b("TransactionID", b.bytes()))
    }

    /** Kaspa's SIGHASH_ALL digest of input [i], spending [spent]. */
    fun signatureHash(i: Int, spent: StandInLedger.Utxo): ByteArray {
        fun h(b: Bytes) = blake2b("TransactionSigningHash", b.bytes())
        val prev = Bytes(); val seq = Bytes(); val ops = Bytes(); val outs = Bytes()
        inputs.forEach { prev.raw(unhex(it.transactionId)).le(it.index.toLong(), 4); seq.le(it.sequence, 8); ops.le(it.sigOpCount.toLong(), 1) }
        outputs.forEach { outs.le(it.amount, 8).le(it.scriptVersion.toLong(), 2).le(it.script.size.toLong(), 8).raw(it.script) }
        val input = inputs[i]
        val all = Bytes().le(version.toLong(), 2).raw(h(prev)).raw(h(seq)).raw(h(ops))
            .raw(unhex(input.transactionId)).le(input.index.toLong(), 4)
            .le(0, 2).le(spent.script.size.toLong(), 8).raw(spent.script)
            .le(spent.amount, 8).le(input.sequence, 8).le(input.sigOpCount.toLong(), 1)
            .raw(h(outs)).le(lockTime, 8).raw(subnetworkId).le(gas, 8)
            .raw(if (payload.isEmpty()) ByteArray(32) else h(Bytes().le(payload.size.toLong(), 8).raw(payload)))
            .le(1, 1)
        return h(all)
    }

    class Bytes {
        private val out = ByteArrayOutputStream()
        fun le(value: Long, size: Int) = apply { for (k in 0 until size) out.write((value ushr (8 * k)).toInt() and 0xff) }
        fun raw(bytes: ByteArray) = apply { out.write(bytes) }
        fun bytes(): ByteArray = out.toByteArray()
    }

    companion object {
        private fun JSONObject.long(key: String): Long = opt(key)?.toString()?.toLongOrNull() ?: 0L

        /** The transaction model JSON that the app sends (wallet core's form; numbers may be strings). */
        fun fromJson(json: JSONObject): StandInTx {
            val inputs = json.getJSONArray("inputs")
            val outputs = json.getJSONArray("outputs")
            return StandInTx(
                version = json.long("version").toInt(),
                inputs = (0 until inputs.length()).map { k ->
                    val input = inputs.getJSONObject(k)
                    val outpoint = input.getJSONObject("previousOutpoint")
                    Input(
                        outpoint.getString("transactionId").lowercase(),
                        outpoint.long("index").toInt(),
                        unhex(input.optString("signatureScript")),
                        input.long("sequence"),
                        input.opt("sigOpCount")?.toString()?.toIntOrNull() ?: 1,
                    )
                },
                outputs = (0 until outputs.length()).map { k ->
                    val output = outputs.getJSONObject(k)
                    val spk = output.opt("scriptPublicKey")
                    val script = (spk as? JSONObject)?.optString("scriptPublicKey") ?: spk?.toString().orEmpty()
                    Output(output.long("amount"), (spk as? JSONObject)?.long("version")?.toInt() ?: 0, unhex(script))
                },
                lockTime = json.long("lockTime"),
                subnetworkId = unhex(json.optString("subnetworkId").ifEmpty { "00".repeat(20) }),
                gas = json.long("gas"),
                payload = unhex(json.optString("payload")),
            )
        }
    }
}

/** A refusal whose message is the node's error text. */
class StandInRejection(message: String) : Exception(message)

class StandInLedger(private val defaultPrefix: String = "kaspatest") : StandInChainView {
    class Utxo(val transactionId: String, val index: Int, val amount: Long, val script: ByteArray, val address: String, val daaScore: Long)

    class AcceptedTx(
        val tx: StandInTx,
        /** The address of the first input's spent output. */
        val sender: String,
        /** The address of each output, in order (null for a script of another form). */
        val outputAddresses: List<String?>,
        val blockTimeMillis: Long,
        val blueScore: Long,
        val blockHash: String,
    ) {
        val id: String get() = tx.id
        val inputAddresses = mutableListOf<String>()
    }

    private val utxos = LinkedHashMap<String, Utxo>()
    private val spentBy = HashMap<String, String>()
    private val accepted = ArrayList<AcceptedTx>()
    private val active = HashMap<String, Long>()
    private var daaScore = 1_000L

    @Synchronized
    override fun fund(address: String, sompi: Long): String {
        val script = StandInCrypto.scriptOf(address) ?: throw IllegalArgumentException("not a Kaspa address: $address")
        require(sompi > 0) { "amount must be positive" }
        val id = hex(blake2b("TransactionID", "stand-in funding ${++daaScore} $address $sompi".toByteArray()))
        utxos["$id:0"] = Utxo(id, 0, sompi, script, address.trim().lowercase(), daaScore)
        active[address.trim().lowercase()] = System.currentTimeMillis()
        return id
    }

    @Synchronized
    fun utxos(address: String): List<Utxo> {
        val script = StandInCrypto.scriptOf(address) ?: return emptyList()
        return utxos.values.filter { it.script.contentEquals(script) }
    }

    @Synchronized
    fun balance(address: String): Long = utxos(address).sumOf { it.amount }

    @Synchronized
    fun accepted(): List<AcceptedTx> = accepted.toList()

    @Synchronized
    override fun paidTo(transactionId: String, address: String): Long? = acceptedTx(transactionId)?.let { accepted ->
        accepted.tx.outputs.indices.filter { accepted.outputAddresses[it].equals(address.trim(), ignoreCase = true) }
            .sumOf { accepted.tx.outputs[it].amount }
    }

    @Synchronized
    fun acceptedTx(id: String): AcceptedTx? = accepted.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }

    /** The time of the last transaction that paid or spent from [address], or null if none did. */
    @Synchronized
    fun lastActivity(address: String): Long? = active[address.trim().lowercase()]

    /** Accepts [tx] and returns its id, or throws [StandInRejection] with the node's error text. */
    @Synchronized
    fun submit(tx: StandInTx, allowOrphan: Boolean): String {
        val id = tx.id
        if (acceptedTx(id) != null) throw StandInRejection("transaction $id was already accepted by the consensus")
        if (tx.inputs.isEmpty()) throw StandInRejection("Rejected transaction $id: transaction has no inputs")
        val seen = HashSet<String>()
        val spent = tx.inputs.mapIndexed { i, input ->
            val key = "${input.transactionId}:${input.index}"
            if (!seen.add(key)) throw StandInRejection("Rejected transaction $id: input $i spends outpoint $key twice")
            spentBy[key]?.let { throw StandInRejection("Rejected transaction $id: output $key already spent by transaction $it in the mempool") }
            utxos[key] ?: throw StandInRejection(
                if (!allowOrphan) "Rejected transaction $id: transaction $id is an orphan where orphan is disallowed"
                else "Rejected transaction $id: input $i spends outpoint $key, which is not in the UTXO set (this node keeps no orphan pool)",
            )
        }
        spent.forEachIndexed { i, utxo ->
            var sig = tx.inputs[i].signatureScript
            var key = utxo.script
            // A pay-to-script-hash spend (the KNS reveal): <sig> <redeem script>, where the redeem script
            // hashes to the spent script's hash and starts with <x-only key> OP_CHECKSIG.
            if (key.size == 35 && key[0] == 0xaa.toByte() && key[1] == 0x20.toByte() && key[34] == 0x87.toByte() && sig.size > 66) {
                val redeem = pushedData(sig, 66)
                if (redeem == null || !blake2b(null, redeem).contentEquals(key.copyOfRange(2, 34)) || redeem.size < 34) {
                    throw StandInRejection("Rejected transaction $id: signature script of input $i does not match its script hash")
                }
                key = redeem.copyOfRange(0, 34)
                sig = sig.copyOfRange(0, 66)
            }
            if (key.size != 34 || key[0] != 0x20.toByte() || key[33] != 0xac.toByte()) {
                throw StandInRejection("Rejected transaction $id: input $i spends a script this node cannot verify")
            }
            if (sig.size != 66 || sig[0] != 0x41.toByte() || sig[65] != 0x01.toByte() ||
                !StandInCrypto.verifySchnorr(hex(key.copyOfRange(1, 33)), tx.signatureHash(i, utxo), hex(sig.copyOfRange(1, 65)))
            ) {
                throw StandInRejection("Rejected transaction $id: signature of input $i is invalid")
            }
        }
        val paidIn = spent.sumOf { it.amount }
        val paidOut = tx.outputs.sumOf { it.amount }
        if (paidOut > paidIn) throw StandInRejection("Rejected transaction $id: outputs of $paidOut sompi exceed inputs of $paidIn sompi")
        if (tx.outputs.any { it.amount <= 0 }) throw StandInRejection("Rejected transaction $id: an output has no amount")

        val now = System.currentTimeMillis()
        daaScore += 1
        val prefix = spent.first().address.substringBefore(':').ifEmpty { defaultPrefix }
        tx.inputs.forEach { spentBy["${it.transactionId}:${it.index}"] = id; utxos.remove("${it.transactionId}:${it.index}") }
        val addresses = tx.outputs.map { StandInCrypto.addressOf(prefix, it.script) }
        tx.outputs.forEachIndexed { k, output ->
            utxos["$id:$k"] = Utxo(id, k, output.amount, output.script, addresses[k].orEmpty(), daaScore)
        }
        val record = AcceptedTx(tx, spent.first().address, addresses, now, daaScore, hex(blake2b("BlockHash", "$daaScore $id".toByteArray())))
        record.inputAddresses += spent.map { it.address }
        (record.inputAddresses + addresses.filterNotNull()).forEach { active[it] = now }
        accepted += record
        return id
    }

    /** The data of the single push at [at] that ends [script] (a direct push, OP_PUSHDATA1 or 2), or null. */
    private fun pushedData(script: ByteArray, at: Int): ByteArray? {
        val op = script[at].toInt() and 0xff
        val (size, start) = when (op) {
            0x4c -> (script.getOrNull(at + 1)?.toInt() ?: return null) and 0xff to at + 2
            0x4d -> if (at + 2 < script.size) ((script[at + 1].toInt() and 0xff) or ((script[at + 2].toInt() and 0xff) shl 8)) to at + 3 else return null
            in 1..0x4b -> op to at + 1
            else -> return null
        }
        return if (start + size == script.size) script.copyOfRange(start, start + size) else null
    }
}
