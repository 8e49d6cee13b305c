/*
 * Budget states, each paired with the lowercase string used as its wire value.
 */
package com.alnemex.android.wallet.communication

enum class WalletCommunicationBudgetStatus(val wireValue: String) {
    TopUpRequired("top_up_required"),
    TopUpSuggested("top_up_suggested"),
    Ready("ready"),
    OverBudget("over_budget"),
}
