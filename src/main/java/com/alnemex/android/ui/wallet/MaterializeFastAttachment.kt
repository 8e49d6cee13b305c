/*
 * Materializes one fast message's attachment through a FastAttachmentMaterializer created fresh
 * for each call. It is given the application context, not the caller's, so no short-lived activity
 * context is held.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.fast.FastAttachmentMaterializationResult
import com.alnemex.android.fast.FastAttachmentMaterializer
import com.alnemex.android.wallet.WalletRepository

internal suspend fun materializeFastAttachment(
    context: Context,
    walletRepository: WalletRepository,
    database: AlneMexDatabase,
    message: FastMessageEntity
): FastAttachmentMaterializationResult =
    FastAttachmentMaterializer(
        context = context.applicationContext,
        walletRepository = walletRepository,
        database = database
    ).materialize(message)
