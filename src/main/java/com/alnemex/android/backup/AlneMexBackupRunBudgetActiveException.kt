package com.alnemex.android.backup

/** Another backup finished too recently; the next run may start after retryAfterMillis. */
class AlneMexBackupRunBudgetActiveException(
    val retryAfterMillis: Long,
) : AlneMexBackupException("backup_run_budget_active")
