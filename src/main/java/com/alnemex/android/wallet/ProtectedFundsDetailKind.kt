/*
 * Lists the categories of template detail, each with a snake_case wire string and a German display
 * title.
 */
package com.alnemex.android.wallet

enum class ProtectedFundsDetailKind(
    val wireValue: String,
    val titleSource: String,
) {
    Condition("condition", "Bedingung"),
    Trigger("trigger", "Auslöser"),
    Cancellation("cancellation", "Abbruch"),
    ExecutorReward("executor_reward", "Executor-Belohnung"),
    Recovery("recovery", "Wiederherstellung"),
}
