/*
 * Non-suspending fun interface turning sibling bytes, context and input key material into bytes.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupRestoreSiblingOpener {
    fun open(
        siblingBytes: ByteArray,
        context: ProgrammableBackupSiblingContext,
        inputKeyMaterial: ByteArray,
    ): ByteArray
}
