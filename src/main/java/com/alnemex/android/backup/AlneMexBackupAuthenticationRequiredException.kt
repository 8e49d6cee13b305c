package com.alnemex.android.backup

import com.alnemex.android.i18n.alnemexText

/**
 * The default message asks the user to unlock the device, through alnemexText.
 */
class AlneMexBackupAuthenticationRequiredException(
    message: String = alnemexText("Bitte entsperre das Geraet fuer dieses Backup."),
) : AlneMexBackupException(message)
