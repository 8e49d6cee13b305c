/*
 * Holds, for one wallet root and network, the address registry, per-address balance snapshots, a
 * privacy snapshot and the private-send candidates as one immutable value with data-class
 * equality.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.balance.WalletBalanceAddressSnapshot
import com.alnemex.android.wallet.privacy.WalletPrivacySnapshot

data class WalletPrivateSendCandidateSnapshot(
  val walletRootId: String,
  val network: CoreNetwork,
  val registry: List<WalletAddressEntity>,
  val addressSnapshots: List<WalletBalanceAddressSnapshot>,
  val privacySnapshot: WalletPrivacySnapshot,
  val candidates: List<WalletPrivateSendCandidate>,
)
