/*
 * Distinguishes a direct voice owner from a group one.
 */
package com.alnemex.android.ui.wallet

enum class AlneMexVoiceOwnerKind {
    Direct,
    Group
}
