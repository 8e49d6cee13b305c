package com.alnemex.android.ui.wallet

import com.alnemex.android.ui.theme.AlneMexMint

/** Accent of the composer draft editor and tray: the app's mint. */
internal val ComposerDraftMint = AlneMexMint
