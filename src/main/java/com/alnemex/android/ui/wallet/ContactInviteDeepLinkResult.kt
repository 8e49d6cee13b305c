package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2LiveRegistry
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import java.util.UUID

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

/**
 * Signs a contact invite for the wallet under its local profile name and returns its deep link. A
 * Live invite expires after the live registry's maximum window and is registered there first.
 * isBskyVisible is passed on unused.
 */
internal suspend fun makeAndroidContactInviteDeepLink(
    context: Context,
    summary: WalletSummary,
    mode: ContactInviteV2Mode,
    @Suppress("UNUSED_PARAMETER") isBskyVisible: Boolean,
): String {
    val now = System.currentTimeMillis()
    val expiresAt = if (mode == ContactInviteV2Mode.Live) now + ContactInviteV2LiveRegistry.liveInviteMaximumTtlMillis else null
    val unsigned = ContactInviteV2(
        mode = mode,
        inviteId = UUID.randomUUID().toString(),
        ownerAddress = summary.address,
        ownerIdentityPubkey = summary.publicKeyHex,
        // A receiver's inbox takes an invite only with a name and both of the owner's derived aliases.
        ownerDisplayName = AlneMexProfileStore(context).loadLocal(summary.address).displayName.trim().ifEmpty { compactAddress(summary.address) },
        routeAliases = listOfNotNull(
            ContextualAliasPolicy.contactRequestInboxAlias(summary.address).takeIf(String::isNotBlank),
            ContextualAliasPolicy.modernReceiverBaseAlias(summary.address)?.takeIf(String::isNotBlank),
        ),
        createdAtMillis = now,
        expiresAtMillis = expiresAt,
    )
    val signature = checkNotNull(WalletRepository(context).signRawUtf8(unsigned.signableCanonicalJson())) { "no active wallet" }
    if (expiresAt != null) {
        check(ContactInviteV2LiveRegistry.register(context, summary.address, unsigned.inviteId, expiresAt, now)) { "live invite not registered" }
    }
    return unsigned.copy(signature = signature).deepLink()
}
