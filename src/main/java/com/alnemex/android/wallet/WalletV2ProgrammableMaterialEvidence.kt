/*
 * Pairs a set of backup material templates with a flag for whether their classification is
 * complete.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialTemplate

data class WalletV2ProgrammableMaterialEvidence(
    val templates: Set<ProgrammableBackupMaterialTemplate>,
    val classificationComplete: Boolean
)
