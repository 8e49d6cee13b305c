/*
 * Compression failure subtype that keeps the same message, so only a type check tells a budget
 * overrun apart.
 */
package com.alnemex.android.ui.wallet

internal class ChatVideoCompressionBudgetExceededException :
  ChatVideoCompressionFailedException()
