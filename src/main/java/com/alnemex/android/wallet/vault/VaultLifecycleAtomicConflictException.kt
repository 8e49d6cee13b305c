/*
 * Signals a vault lifecycle conflict. It carries no message or cause.
 */
package com.alnemex.android.wallet.vault

class VaultLifecycleAtomicConflictException : IllegalStateException()
