/*
 * Exposes the AES-GCM envelope codec with a key source that acquires the AndroidKeyStore material
 * key for keyAlias, creating it only when createIfAbsent is true.
 */
package com.alnemex.android.wallet.programmablebackup

/** Production codec using the AndroidKeyStore-backed envelope codec. */
class AndroidKeystoreAes256GcmProgrammableBackupMaterialPayloadCodec(
    createIfAbsent: Boolean,
    keyAlias: String = AndroidKeystoreProgrammableBackupMaterialKeyProvider.ProductionKeyAlias,
) : ProgrammableBackupMaterialPayloadCodec by Aes256GcmProgrammableBackupMaterialPayloadCodec({
    AndroidKeystoreProgrammableBackupMaterialKeyProvider(keyAlias).acquire(createIfAbsent)
})
