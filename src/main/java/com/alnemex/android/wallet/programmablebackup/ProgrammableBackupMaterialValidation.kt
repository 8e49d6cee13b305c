/*
 * Validates programmable backup material and rejects it through invalidProgrammableBackupMaterial
 * at the first broken rule. validateIncoming checks a partial batch and validateComplete checks a
 * full snapshot. Both check the wallet root ID and row counts, then share validateRows for per-row
 * format, size and ID-binding checks. validateComplete then adds cross-row rules: every contract
 * must point at an artifact that is present and has the same template, and every artifact must be
 * referenced. Small helpers enforce the formats of hashes, identifiers, addresses and JSON byte
 * fields.
 */
package com.alnemex.android.wallet.programmablebackup

internal object ProgrammableBackupMaterialValidation {
  private val UuidPattern =
    Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
  private val LowerHashPattern = Regex("^[0-9a-f]{64}$")

  /**
   * An incoming batch may carry no artifacts, so its contracts can name artifacts that are not in
   * the batch, and validateRows only cross-checks templates for artifacts the batch does contain.
   */
  fun validateIncoming(batch: ProgrammableBackupMaterialBatch) {
    requireWalletRootId(batch.walletRootId)
    if (
      batch.contracts.isEmpty() ||
        batch.artifacts.size > 64 ||
        batch.contracts.size > 512
    ) {
      invalidProgrammableBackupMaterial("Invalid programmable backup batch cardinality")
    }
    validateRows(batch)
  }

  /**
   * Unlike an incoming batch, a snapshot must hold at least one artifact and must be
   * self-contained.
   */
  fun validateComplete(snapshot: ProgrammableBackupMaterialBatch) {
    requireWalletRootId(snapshot.walletRootId)
    if (
      snapshot.artifacts.isEmpty() ||
        snapshot.contracts.isEmpty() ||
        snapshot.artifacts.size > 64 ||
        snapshot.contracts.size > 512
    ) {
      invalidProgrammableBackupMaterial("Invalid programmable backup snapshot cardinality")
    }
    validateRows(snapshot)
    // associateBy keeps one row per key, so a map smaller than the artifact list reveals duplicate
    // artifact IDs.
    val artifacts = snapshot.artifacts.associateBy { it.artifactId }
    if (
      artifacts.size != snapshot.artifacts.size ||
        snapshot.contracts.map { it.contractId }.toSet().size != snapshot.contracts.size ||
        snapshot.contracts.map { it.currentOutpoint }.toSet().size != snapshot.contracts.size
    ) {
      invalidProgrammableBackupMaterial("Duplicate programmable backup identity")
    }
    // Collects the artifact ID each contract uses. For example, artifacts {a, b} with contracts
    // that use only a leave b unused, so the snapshot is rejected.
    val usedArtifactIds =
      snapshot.contracts.map { contract ->
        val artifact =
          artifacts[contract.artifactId]
            ?: invalidProgrammableBackupMaterial("Contract references a missing artifact")
        if (artifact.template != contract.template) {
          invalidProgrammableBackupMaterial("Contract template binding is invalid")
        }
        artifact.artifactId
      }
    if (usedArtifactIds.toSet() != artifacts.keys) {
      invalidProgrammableBackupMaterial("Snapshot contains an unused artifact")
    }
  }

  /**
   * Accepts only lowercase, hyphenated UUID text, so the same UUID written in uppercase hex is
   * rejected.
   */
  fun requireWalletRootId(value: String) {
    if (!UuidPattern.matches(value)) {
      invalidProgrammableBackupMaterial("Wallet root ID is not canonical")
    }
  }

  private fun validateRows(batch: ProgrammableBackupMaterialBatch) {
    // Outpoints compare by data-class equality, so two contracts with the same transaction ID and
    // index count as duplicates.
    if (
      batch.artifacts.map { it.artifactId }.toSet().size != batch.artifacts.size ||
        batch.contracts.map { it.contractId }.toSet().size != batch.contracts.size ||
        batch.contracts.map { it.currentOutpoint }.toSet().size != batch.contracts.size
    ) {
      invalidProgrammableBackupMaterial("Duplicate programmable backup batch identity")
    }
    // Running byte total across all JSON and script fields of the batch, compared with the
    // 1048576-byte cap only after both loops finish.
    var clearBytes = 0L
    for (artifact in batch.artifacts) {
      requireLowerHash(artifact.artifactId)
      requireIdentifier(artifact.artifactProfile, 64)
      requireIdentifier(artifact.variant, 64)
      requireLowerHash(artifact.templateHash)
      // Unsigned 16-bit range.
      if (artifact.contractScriptPublicKeyVersion !in 0..0xffff) {
        invalidProgrammableBackupMaterial("Invalid script public key version")
      }
      requireJsonBytes(artifact.manifestCanonicalJson, 131072)
      requireJsonBytes(
        artifact.contractPreimageCanonicalJson,
        65536,
      )
      requireBytes(artifact.redeemScript, 16384)
      requireBytes(artifact.contractScriptPublicKey, 16384)
      // Recomputes the artifact ID from the row's contents, so a stored ID cannot disagree with
      // the material it names.
      if (ProgrammableBackupMaterialIds.artifactId(artifact) != artifact.artifactId) {
        invalidProgrammableBackupMaterial("Artifact ID binding is invalid")
      }
      clearBytes =
        checkedMaterialBytes(
          clearBytes,
          artifact.manifestCanonicalJson,
          artifact.contractPreimageCanonicalJson,
          artifact.redeemScript,
          artifact.contractScriptPublicKey,
        )
    }
    val artifactById = batch.artifacts.associateBy { it.artifactId }
    for (contract in batch.contracts) {
      requireLowerHash(contract.contractId)
      requireIdentifier(contract.instanceId, 128)
      requireLowerHash(contract.artifactId)
      requireLowerHash(contract.currentOutpoint.transactionId)
      // The index must fit in unsigned 32 bits, and the value and timestamp must be positive,
      // while the revision may be zero.
      if (
        contract.currentOutpoint.index !in 0..0xffff_ffffL ||
          contract.contractValueSompi <= 0 ||
          contract.revision < 0 ||
          contract.updatedAtMillis <= 0
      ) {
        invalidProgrammableBackupMaterial("Contract numeric bounds are invalid")
      }
      requireContractAddress(contract.contractAddress, batch.network)
      requireIdentifier(contract.status, 64)
      contract.expectedTransactionId?.let(::requireLowerHash)
      requireJsonBytes(
        contract.lifecycleStateCanonicalJson,
        32768,
      )
      contract.recoveryExportCanonicalJson?.let {
        requireJsonBytes(it, 65536)
      }
      contract.watchtowerRegistrationCanonicalJson?.let {
        requireJsonBytes(it, 65536)
      }
      // Recovery exports and watchtower registrations are allowed only on inactivity vaults, and a
      // watchtower registration also needs a recovery export.
      if (contract.template != ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT) {
        if (
          contract.recoveryExportCanonicalJson != null ||
            contract.watchtowerRegistrationCanonicalJson != null
        ) {
          invalidProgrammableBackupMaterial("Recovery material requires inactivity template")
        }
      }
      if (
        contract.watchtowerRegistrationCanonicalJson != null &&
          contract.recoveryExportCanonicalJson == null
      ) {
        invalidProgrammableBackupMaterial("Watch material requires recovery material")
      }
      // The ID is derived from the wallet root, template and instance ID, so the same instance
      // under another wallet root fails here.
      if (
        ProgrammableBackupMaterialIds.contractId(
          batch.walletRootId,
          contract.template,
          contract.instanceId,
        ) != contract.contractId
      ) {
        invalidProgrammableBackupMaterial("Contract ID binding is invalid")
      }
      // Artifacts that are absent from this batch are skipped here; validateComplete rejects such
      // contracts in snapshots.
      artifactById[contract.artifactId]?.let { artifact ->
        if (artifact.template != contract.template) {
          invalidProgrammableBackupMaterial("Contract artifact template mismatch")
        }
      }
      clearBytes =
        checkedMaterialBytes(
          clearBytes,
          contract.lifecycleStateCanonicalJson,
          contract.recoveryExportCanonicalJson,
          contract.watchtowerRegistrationCanonicalJson,
        )
    }
    // This aggregate cap is tighter than the per-field caps: 64 artifacts with 131072-byte
    // manifests alone total 8388608 bytes.
    if (clearBytes > 1048576L) {
      invalidProgrammableBackupMaterial("Aggregate clear material exceeds its limit")
    }
  }

  private fun requireContractAddress(
    value: String,
    network: ProgrammableBackupMaterialNetwork,
  ) {
    val prefix =
      when (network) {
        ProgrammableBackupMaterialNetwork.DEVNET -> "kaspadev:"
        ProgrammableBackupMaterialNetwork.TESTNET_10 -> "kaspatest:"
      }
    // For DEVNET the prefix is 9 characters, so the address needs 10 to 128 characters, all ASCII,
    // with no uppercase letters and no whitespace.
    val valid =
      value.length in (prefix.length + 1)..128 &&
        value.startsWith(prefix) &&
        value.all { it.isAscii() } &&
        value.none { it.isUpperCase() || it.isWhitespace() }
    if (!valid) invalidProgrammableBackupMaterial("Invalid programmable contract address")
  }

  private fun requireIdentifier(value: String, maximumBytes: Int) {
    // Character length stands in for byte length because every character must be ASCII. For
    // example, vault-1 passes, while -vault and Vault fail.
    val valid =
      value.isNotEmpty() &&
        value.length <= maximumBytes &&
        value.all { it.isAscii() } &&
        (value.first().isLowerCase() || value.first().isDigit()) &&
        value.all { it.isLowerCase() || it.isDigit() || it == '-' || it == '_' || it == '.' }
    if (!valid) invalidProgrammableBackupMaterial("Invalid programmable backup identifier")
  }

  private fun requireLowerHash(value: String) {
    if (!LowerHashPattern.matches(value)) {
      invalidProgrammableBackupMaterial("Invalid programmable backup hash")
    }
  }

  private fun requireJsonBytes(value: ByteArray, maximumBytes: Int) {
    // The size is checked before decoding, and the text check only looks at the outer braces
    // rather than parsing the JSON.
    requireBytes(value, maximumBytes)
    val text = strictProgrammableBackupUtf8(value)
    if (!text.startsWith('{') || !text.endsWith('}')) {
      invalidProgrammableBackupMaterial("Invalid programmable backup JSON material")
    }
  }

  private fun requireBytes(value: ByteArray, maximumBytes: Int) {
    // Empty arrays are rejected as well as oversized ones.
    if (value.isEmpty() || value.size > maximumBytes) {
      invalidProgrammableBackupMaterial("Programmable backup field exceeds its limit")
    }
  }

  /**
   * Null fields add nothing. A Long overflow from addExact is rethrown as the validation
   * exception, so callers see a single failure type.
   */
  private fun checkedMaterialBytes(current: Long, vararg values: ByteArray?): Long {
    var total = current
    try {
      for (value in values) {
        if (value != null) total = Math.addExact(total, value.size.toLong())
      }
    } catch (error: ArithmeticException) {
      throw ProgrammableBackupMaterialValidationException(cause = error)
    }
    return total
  }
}
