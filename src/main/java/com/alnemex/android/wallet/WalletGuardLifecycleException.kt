/*
 * An IllegalStateException that carries the rejection reason and puts its name in the message.
 */
package com.alnemex.android.wallet

class WalletGuardLifecycleException(val rejection: WalletGuardRejection) :
    IllegalStateException("wallet_guard_rejected:${rejection.name}")
