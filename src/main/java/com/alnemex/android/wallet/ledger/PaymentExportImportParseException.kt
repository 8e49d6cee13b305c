/*
 * Thrown by invalidImport when imported text breaks the strict format.
 */
package com.alnemex.android.wallet.ledger

internal class PaymentExportImportParseException : Exception()
