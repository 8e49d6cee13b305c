/*
 * Holds one database's encoded package, or null when it was absent. The constructor checks the
 * name, the size and that the package decodes.
 */
package com.alnemex.android.wallet

data class WalletV2AdvancedPersistentParticipantImage(val databaseName: String, val existedBeforeRestore: Boolean, private val databaseBytes: ByteArray?) {
    init {
        require(databaseName in WalletV2AdvancedPersistentImage.DatabaseNames)
        require(existedBeforeRestore == (databaseBytes != null))
        require(databaseBytes == null || databaseBytes.isNotEmpty())
        require(databaseBytes == null || databaseBytes.size <= WalletV2AdvancedPersistentImage.MaximumParticipantBytes)
        databaseBytes?.let(::decodeAdvancedPersistentPackage)
    }

    /**
     * Each call returns a new copy, so callers can zero it freely.
     */
    fun bytes(): ByteArray? = databaseBytes?.copyOf()
    fun clear() {
        databaseBytes?.fill(0)
    }
}
