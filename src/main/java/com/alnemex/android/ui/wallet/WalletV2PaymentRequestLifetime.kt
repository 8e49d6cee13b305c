/*
 * Selectable lifetimes in milliseconds (1 h, 24 h, 7 d), each with a German label.
 */
package com.alnemex.android.ui.wallet

enum class WalletV2PaymentRequestLifetime(
	val millis: Long,
	val labelSource: String,
) {
	OneHour(3_600_000L, "1 Stunde"),
	TwentyFourHours(86_400_000L, "24 Stunden"),
	SevenDays(604_800_000L, "7 Tage"),
}
