/*
 * Signals a secret store failure as an IllegalStateException with no message or cause.
 */
package com.alnemex.android.wallet.ledger

public class PaymentExportSecretStoreException : IllegalStateException()
