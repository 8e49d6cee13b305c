package com.alnemex.android.ui.wallet

/** The slots of the adaptive chat composer row that its measure policy places. */
internal enum class AdaptiveComposerLayoutId {
    Leading,
    Editor,
    Counter,
    Trailing,
}
