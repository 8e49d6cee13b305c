package com.alnemex.android.wallet.programmablebackup

/**
 * Production lookup tagger.
 *
 * The lookup HMAC key uses an alias distinct from the envelope key.
 */
class AndroidKeystoreHmacSha256ProgrammableBackupMaterialLookupTagger(
    createIfAbsent: Boolean,
    keyAlias: String = AndroidKeystoreProgrammableBackupMaterialHmacKeyProvider.ProductionKeyAlias,
) : ProgrammableBackupMaterialLookupTagger by HmacSha256ProgrammableBackupMaterialLookupTagger({
    /**
     * With createIfAbsent false, a missing lookup key makes acquire throw instead of generating
     * one.
     */
    AndroidKeystoreProgrammableBackupMaterialHmacKeyProvider(keyAlias)
        .acquire(createIfAbsent = createIfAbsent)
})
