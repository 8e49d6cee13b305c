/*
 * An IllegalStateException with a fixed store-initialization failure message and no cause.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupMaterialProductionStoreException :
    IllegalStateException("Programmable backup material store initialization failed")
