/*
 * Supplies the secret key used for the restore crash journal.
 */
package com.alnemex.android.backup

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

interface AlneMexRestoreCrashJournalKeyProvider {
  @Throws(
    AlneMexBackupException::class,
    IOException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    UnrecoverableKeyException::class,
    CertificateException::class
  )
  /**
   * Returns the key, creating it if needed. It may fail with a backup exception, an I/O error or a
   * keystore-related exception.
   */
  fun getOrCreate(): SecretKey
}
