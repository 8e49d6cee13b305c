/*
 * Records which templates are known present and whether some contracts are unclassified.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupMaterialTemplatePresence(
    val templates: Set<ProgrammableBackupMaterialTemplate>,
    val hasUnclassifiedContracts: Boolean
) {
    /**
     * Any unclassified contract makes every template count as possibly present.
     */
    fun hasOrMayHave(template: ProgrammableBackupMaterialTemplate): Boolean =
        template in templates || hasUnclassifiedContracts
}
