package com.alnemex.android.ui.wallet

import com.alnemex.android.profile.KnsProfileInfo

/** The group timeline's names for the reaction model and the KNS profile the other rows use. */
internal typealias WalletChatReactionRow = ChatReactionModel
internal typealias KnsProfileRow = KnsProfileInfo
