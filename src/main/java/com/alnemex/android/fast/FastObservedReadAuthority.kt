package com.alnemex.android.fast

import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

/**
 * Pairs a normalized Fast message id with the local authority token bound for it.
 */
class FastObservedReadAuthority internal constructor(
    internal val normalizedFastMessageId: String,
    internal val localAuthority: DirectChatLocalAuthorityToken
)
