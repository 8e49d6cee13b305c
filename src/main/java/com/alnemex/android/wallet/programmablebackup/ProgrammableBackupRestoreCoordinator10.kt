/*
 * Adapts the sibling codec to the restore opener interface, passing both byte arrays and the
 * context through unchanged and in order.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupRestoreCoordinator10(
    private val codec: ProgrammableBackupSiblingCodec,
) : ProgrammableBackupRestoreSiblingOpener {
    override fun open(
        first: ByteArray,
        context: ProgrammableBackupSiblingContext,
        second: ByteArray,
    ): ByteArray = codec.open(first, context, second)
}
