/*
 * DataOutputStream extensions that write length-prefixed strings and optional values marked by a
 * presence flag, for journal encoding.
 */
@file:JvmName("WalletKnsMediaUploadJournalCodecKt")

package com.alnemex.android.wallet.kns

import java.io.DataOutputStream

@SensitiveAndroidWallet
internal fun DataOutputStream.writeJournalBoundedString(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // The limit counts UTF-8 bytes, not characters, so 2,048 three-byte characters come to 6,144
    // bytes and are rejected.
    if (bytes.size > 4_096) {
        throw WalletKnsMediaUploadJournalCodecException()
    }
    // The length prefix is a 4-byte int, so an empty string writes only 0.
    writeInt(bytes.size)
    write(bytes)
}

@SensitiveAndroidWallet
internal fun DataOutputStream.writeJournalNullableBoundedString(value: String?) {
    // A boolean byte marks presence, so null writes only false with no payload after it.
    writeBoolean(value != null)
    if (value != null) {
        writeJournalBoundedString(value)
    }
}

@SensitiveAndroidWallet
internal fun DataOutputStream.writeNullableLong(value: Long?) {
    writeBoolean(value != null)
    if (value != null) {
        writeLong(value)
    }
}
