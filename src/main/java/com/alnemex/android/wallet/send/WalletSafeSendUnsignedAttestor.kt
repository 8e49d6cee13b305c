/*
 * Checks that an unsigned transaction prepared natively matches the wallet's send plan before it
 * is accepted, and returns its raw bytes and model bytes only when every check passes. The flow is
 * strict parsing of the transaction model JSON, then validation against the plan, then three
 * cross-checks: the text must equal a canonical re-serialisation, a binary re-encoding must equal
 * the decoded hex payload, and an id derived from the JSON must equal the supplied id. Every
 * rejection goes through safeSendFail with PreparedTransactionMismatch, and no partial result is
 * returned.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.NativeUnsignedPrivatePaymentTransaction
import com.alnemex.android.wallet.KaspaTransactionIdCalculator
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONObject

object WalletSafeSendUnsignedAttestor {
  /**
   * Both limits are 1 shl 20 = 1,048,576 bytes; the transaction limit applies after hex decoding,
   * the model limit to the JSON's UTF-8 encoding.
   */
  const val MaximumTransactionBytes: Int = 1 shl 20
  const val MaximumTransactionModelUtf8Bytes: Int = 1 shl 20

  /**
   * Each JSON object's key set must equal its set exactly, so any missing or extra key fails
   * parsing.
   */
  private val transactionKeys = setOf("version", "inputs", "outputs", "lockTime", "subnetworkId", "gas", "payload", "mass")
  private val inputKeys = setOf("previousOutpoint", "signatureScript", "sequence", "sigOpCount")
  private val outpointKeys = setOf("transactionId", "index")
  private val outputKeys = setOf("amount", "scriptPublicKey")
  private val scriptKeys = setOf("version", "scriptPublicKey")

  fun attest(
    unsigned: NativeUnsignedPrivatePaymentTransaction,
    plan: WalletPrivateSendPlan,
  ): WalletSafeSendUnsignedAttestation {
    // The character limit is twice the byte limit, so oversized hex is rejected before decoding;
    // uppercase or odd-length hex returns null and fails.
    val payloadBytes = unsigned.transactionHex.decodeCanonicalHex(2 * MaximumTransactionBytes) ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    val modelBytes = unsigned.transactionModelJson.toByteArray(Charsets.UTF_8)
    // Size checks run before parsing, which bounds every string inside the JSON to at most 1 MiB.
    if (payloadBytes.isEmpty() || payloadBytes.size > MaximumTransactionBytes || modelBytes.isEmpty() || modelBytes.size > MaximumTransactionModelUtf8Bytes) {
      safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    }
    val model = parseModel(unsigned.transactionModelJson)
    validate(model, plan)
    // The id is derived from the submitted JSON text itself, not from the parsed model.
    val expectedId = KaspaTransactionIdCalculator.transactionIdHexFromModelJson(unsigned.transactionModelJson)
    val canonicalModel = canonicalJson(model)
    // Exact string equality means key order, spacing and number formatting must match
    // canonicalJson; re-encoding must then reproduce the payload byte for byte, so JSON and hex
    // describe the same transaction.
    if (
      canonicalModel != unsigned.transactionModelJson ||
      !encodedBytes(model).contentEquals(payloadBytes) ||
      expectedId != unsigned.transactionIdHex
    ) {
      safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    }
    return WalletSafeSendUnsignedAttestation(payloadBytes, modelBytes)
  }

  /**
   * Fixed header fields must be zero, with a 20-byte all-zero subnetwork and an empty payload, on
   * top of the range checks in parseModel.
   */
  private fun validate(model: Model, plan: WalletPrivateSendPlan) {
    if (
      model.version != 0 ||
      model.lockTime != 0L ||
      !model.subnetworkId.contentEquals(ByteArray(20)) ||
      model.gas != 0L ||
      model.payload.isNotEmpty() ||
      model.mass != 0L ||
      model.inputs.size != plan.inputs.size ||
      model.outputs.size != if (plan.change == null) 1 else 2
    ) {
      safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    }
    // Sizes are already equal, so zip pairs every prepared input with the plan input at the same
    // position; order matters.
    model.inputs.zip(plan.inputs).forEach { (preparedInput, expected) ->
      if (
        preparedInput.transactionId != expected.transactionId ||
        preparedInput.index != expected.outputIndex ||
        preparedInput.sequence != 0L ||
        preparedInput.sigOpCount != 1
      ) {
        safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      }
    }
    // toLowerHex always yields lowercase, so the plan's hex must also be lowercase to compare
    // equal.
    val recipientOutput = model.outputs.first()
    if (
      recipientOutput.amount != plan.recipientAmountSompi ||
      recipientOutput.scriptVersion != 0 ||
      recipientOutput.script.toLowerHex() != plan.request.recipientScriptPublicKeyHex
    ) {
      safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    }
    // With change there are exactly two outputs, so last() is the second one and never the
    // recipient output.
    plan.change?.let { expected ->
      val changeOutput = model.outputs.last()
      if (
        changeOutput.amount != expected.amountSompi ||
        changeOutput.scriptVersion != 0 ||
        changeOutput.script.toLowerHex() != expected.scriptPublicKeyHex
      ) {
        safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      }
    }
    // A non-positive amount or a Long overflow throws inside runCatching and yields a null total
    // instead of an exception.
    val outputTotal = runCatching {
      model.outputs.fold(0L) { total, output ->
        if (output.amount <= 0L) error("invalid output")
        Math.addExact(total, output.amount)
      }
    }.getOrNull()
    // Example: outputs 700 and 200 sompi plus fee 100 give 1000, which must equal totalInputSompi
    // exactly; any surplus or shortfall fails.
    val expectedTotal = outputTotal?.let { total ->
      runCatching { Math.addExact(total, plan.massAndFee.effectiveFeeSompi) }.getOrNull()
    }
    if (expectedTotal != plan.totalInputSompi) {
      safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    }
  }

  /**
   * Parses into a Model while rejecting anything outside a narrow shape, so later steps can use !!
   * on values it has already checked.
   */
  private fun parseModel(value: String): Model {
    // The JSONObject constructor throws on malformed text, and runCatching turns that into a
    // failure.
    val root = runCatching { JSONObject(value) }.getOrNull() ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    val version = root.strictLong("version") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    val lockTime = root.strictLong("lockTime") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    val subnetworkId = root.optionalString("subnetworkId") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    val gas = root.strictLong("gas") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    val payload = root.optionalString("payload") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    val mass = root.strictLong("mass") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    val inputsJson = root.optJSONArray("inputs") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    val outputsJson = root.optJSONArray("outputs") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    // The version may be up to 0xFFFF here; validate later requires 0.
    if (
      root.keysSet() != transactionKeys ||
      version !in 0L..0xFFFFL ||
      !subnetworkId.isLowerHex(20) ||
      !payload.isLowerHex() ||
      inputsJson.length() !in 1..4096 ||
      outputsJson.length() !in 1..2
    ) {
      safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
    }
    // Each input must be an object; optJSONObject returns null for any other value at that index.
    val inputs = (0 until inputsJson.length()).map { index ->
      val input = inputsJson.optJSONObject(index) ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      val outpoint = input.optJSONObject("previousOutpoint") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      val txid = outpoint.optionalString("transactionId") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      val outputIndex = outpoint.strictLong("index") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      val sequence = input.strictLong("sequence") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      val sigOp = input.strictLong("sigOpCount") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      if (
        input.keysSet() != inputKeys ||
        outpoint.keysSet() != outpointKeys ||
        !txid.isLowerHex(32) ||
        outputIndex !in 0L..0xFFFF_FFFFL ||
        input.optionalString("signatureScript") != "" ||
        sigOp !in 0L..255L
      ) {
        safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      }
      Input(txid, outputIndex, sequence, sigOp.toInt())
    }
    val outputs = (0 until outputsJson.length()).map { index ->
      val output = outputsJson.optJSONObject(index) ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      val amount = output.strictLong("amount") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      val script = output.optJSONObject("scriptPublicKey") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      val scriptVersion = script.strictLong("version") ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      // The limit of 32 * 1024 hex characters allows at most 16 KiB of script.
      val bytes = script.optionalString("scriptPublicKey")?.decodeCanonicalHex(32 * 1024) ?: safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      if (
        output.keysSet() != outputKeys ||
        amount <= 0L ||
        script.keysSet() != scriptKeys ||
        scriptVersion !in 0L..0xFFFFL ||
        bytes.isEmpty()
      ) {
        safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
      }
      Output(amount, scriptVersion.toInt(), bytes)
    }
    // The !! calls cannot fail: subnetworkId was checked as 40 lowercase hex characters, and the
    // payload string is shorter than the 2 MiB limit because the whole JSON is at most 1 MiB.
    return Model(
      version = version.toInt(),
      inputs = inputs,
      outputs = outputs,
      lockTime = lockTime,
      subnetworkId = subnetworkId.decodeCanonicalHex(40)!!,
      gas = gas,
      payload = payload.decodeCanonicalHex(2 * MaximumTransactionBytes)!!,
      mass = mass,
    )
  }

  /**
   * Strings are appended without escaping because every one is lowercase hex; the key order here
   * is the only order attest accepts.
   */
  private fun canonicalJson(model: Model): String =
    buildString {
      append("{\"version\":").append(model.version).append(",\"inputs\":[")
      model.inputs.forEachIndexed { index, input ->
        if (index > 0) append(',')
        append("{\"previousOutpoint\":{\"transactionId\":\"").append(input.transactionId)
          .append("\",\"index\":").append(input.index)
          .append("},\"signatureScript\":\"\",\"sequence\":").append(input.sequence)
          .append(",\"sigOpCount\":").append(input.sigOpCount).append('}')
      }
      append("],\"outputs\":[")
      model.outputs.forEachIndexed { index, output ->
        if (index > 0) append(',')
        append("{\"amount\":").append(output.amount)
          .append(",\"scriptPublicKey\":{\"version\":").append(output.scriptVersion)
          .append(",\"scriptPublicKey\":\"").append(output.script.toLowerHex()).append("\"}}")
      }
      append("],\"lockTime\":").append(model.lockTime).append(",\"subnetworkId\":\"")
        .append(model.subnetworkId.toLowerHex()).append("\",\"gas\":").append(model.gas)
        .append(",\"payload\":\"").append(model.payload.toLowerHex()).append("\",\"mass\":")
        .append(model.mass).append('}')
    }

  /**
   * Builds the byte layout by hand; every integer is little-endian, and every section and record
   * is prefixed with a 4-byte length.
   */
  @Throws(IOException::class)
  private fun encodedBytes(model: Model): ByteArray {
    // A 4-byte input count comes first, then each input as a length-prefixed record.
    val inputs = ByteArrayOutputStream().apply {
      writeLittleEndian(model.inputs.size.toLong(), 4)
      model.inputs.forEach { input ->
        val outpoint = ByteArrayOutputStream().apply {
          write(1)
          write(input.transactionId.decodeCanonicalHex(64)!!)
          writeLittleEndian(input.index, 4)
        }.toByteArray()
        val inputPayload = ByteArrayOutputStream().apply {
          write(1)
          writePayload(outpoint)
          // The 4-byte zero is the length of the empty signature script, matching the empty string
          // parseModel requires.
          writeLittleEndian(0L, 4)
          writeLittleEndian(input.sequence, 8)
          // Only the low 8 bits are written, which covers the 0..255 sigOpCount range.
          write(input.sigOpCount)
          write(1)
          writeLittleEndian(0L, 4)
        }.toByteArray()
        writePayload(inputPayload)
      }
    }.toByteArray()
    val outputs = ByteArrayOutputStream().apply {
      writeLittleEndian(model.outputs.size.toLong(), 4)
      model.outputs.forEach { output ->
        val outputPayload = ByteArrayOutputStream().apply {
          // Output record: byte 1, an 8-byte amount, a 2-byte script version, a 4-byte script
          // length and the script bytes, then a fixed trailer.
          write(1)
          writeLittleEndian(output.amount, 8)
          writeLittleEndian(output.scriptVersion.toLong(), 2)
          writeLittleEndian(output.script.size.toLong(), 4)
          write(output.script)
          write(1)
          writeLittleEndian(0L, 4)
        }.toByteArray()
        writePayload(outputPayload)
      }
    }.toByteArray()
    return ByteArrayOutputStream().apply {
      // A 2-byte constant 1 comes before the 2-byte model version.
      writeLittleEndian(1L, 2)
      writeLittleEndian(model.version.toLong(), 2)
      writePayload(inputs)
      writePayload(outputs)
      writeLittleEndian(model.lockTime, 8)
      write(model.subnetworkId)
      writeLittleEndian(model.gas, 8)
      writeLittleEndian(model.payload.size.toLong(), 4)
      write(model.payload)
      writeLittleEndian(model.mass, 8)
      write(1)
      writeLittleEndian(0L, 4)
    }.toByteArray()
  }

  /**
   * Only integral values count: 1.0 (a Double) or "1" (a String) return null, and so does a
   * missing key, since opt returns null.
   */
  private fun JSONObject.strictLong(name: String): Long? =
    when (val value = opt(name)) {
      is Byte -> value.toLong()
      is Short -> value.toLong()
      is Int -> value.toLong()
      is Long -> value
      else -> null
    }

  private fun JSONObject.keysSet(): Set<String> = keys().asSequence().toSet()

  /**
   * A present value that is not a String also gives null through the safe cast.
   */
  private fun JSONObject.optionalString(name: String): String? =
    if (has(name) && !isNull(name)) opt(name) as? String else null

  /**
   * With no byte count, an empty string passes, which is how an empty payload is accepted.
   */
  private fun String.isLowerHex(bytes: Int? = null): Boolean =
    length % 2 == 0 &&
      all { it in '0'..'9' || it in 'a'..'f' } &&
      (bytes == null || length == bytes * 2)

  /**
   * Two characters make one byte: "0a" gives high 0 and low 10, which is 0x0a.
   */
  private fun String.decodeCanonicalHex(maximumCharacters: Int): ByteArray? {
    if (length > maximumCharacters || !isLowerHex()) return null
    return ByteArray(length / 2) { index ->
      val high = this[index * 2].hexNibble()
      val low = this[index * 2 + 1].hexNibble()
      ((high shl 4) or low).toByte()
    }
  }

  /**
   * isLowerHex has already run, so the error branch is not reached from decodeCanonicalHex.
   */
  private fun Char.hexNibble(): Int =
    when (this) {
      in '0'..'9' -> code - '0'.code
      in 'a'..'f' -> code - 'a'.code + 10
      else -> error("non-canonical hex")
    }

  private fun ByteArray.toLowerHex(): String =
    buildString(size * 2) {
      for (byte in this@toLowerHex) {
        // A byte widens with its sign, so 0xAB becomes -85; ushr 4 followed by the mask 0x0f still
        // gives 0xa for the high nibble.
        append("0123456789abcdef"[(byte.toInt() ushr 4) and 0x0f])
        append("0123456789abcdef"[byte.toInt() and 0x0f])
      }
    }

  @Throws(IOException::class)
  private fun ByteArrayOutputStream.writePayload(value: ByteArray) {
    writeLittleEndian(value.size.toLong(), 4)
    write(value)
  }

  /**
   * The low byte is written first and higher bytes are dropped: 0x0102 with a count of 4 writes 02
   * 01 00 00.
   */
  private fun ByteArrayOutputStream.writeLittleEndian(value: Long, byteCount: Int) {
    repeat(byteCount) { index ->
      write(((value ushr (index * 8)) and 0xFFL).toInt())
    }
  }

  /**
   * Holds decoded values; transaction ids stay as hex strings and are decoded again only in
   * encodedBytes.
   */
  private data class Model(
    val version: Int,
    val inputs: List<Input>,
    val outputs: List<Output>,
    val lockTime: Long,
    val subnetworkId: ByteArray,
    val gas: Long,
    val payload: ByteArray,
    val mass: Long,
  )

  private data class Input(
    val transactionId: String,
    val index: Long,
    val sequence: Long,
    val sigOpCount: Int,
  )

  private data class Output(
    val amount: Long,
    val scriptVersion: Int,
    val script: ByteArray,
  )
}
