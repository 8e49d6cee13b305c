/*
 * Describes one change destination for a wallet root and network: address, script key and version,
 * derivation account, chain and index, role, compartment, state and sompi amount.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork

data class WalletPrivateSendChangeBinding(
  val walletRootId: String,
  val network: CoreNetwork,
  val address: String,
  val scriptPublicKeyHex: String,
  val scriptVersion: Int,
  val derivationSchemeVersion: Int,
  val account: Int,
  val chain: Int,
  val addressIndex: Int,
  val role: String,
  val compartment: String,
  val state: String,
  val amountSompi: Long,
)
