/*
 * Three possible outcomes when the payment request flow is asked to dismiss.
 */
package com.alnemex.android.ui.wallet

enum class WalletV2PaymentRequestDismissAction { Ignore, ShowComposer, Dismiss }
