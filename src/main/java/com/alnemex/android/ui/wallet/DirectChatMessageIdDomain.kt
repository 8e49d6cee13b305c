/*
 * Names three kinds of direct chat message id, one of them invalid.
 */
package com.alnemex.android.ui.wallet

enum class DirectChatMessageIdDomain {
    LocalStore,
    FastDisplay,
    Invalid
}
