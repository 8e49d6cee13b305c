package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.wallet.WalletSummary

/**
 * Any exception thrown while building the link becomes a failed Result. isBskyVisible is set only
 * in Live mode.
 */
suspend fun contactInviteDeepLinkResult(context: Context, summary: WalletSummary, mode: ContactInviteV2Mode): Result<String> =
    runCatching {
        makeAndroidContactInviteDeepLink(
            context = context.applicationContext,
            summary = summary,
            mode = mode,
            isBskyVisible = mode == ContactInviteV2Mode.Live
        )
    }
