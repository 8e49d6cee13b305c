package com.alnemex.android.backup

// Tables without an explicit priority fall back to 100.
internal fun restoreOrderedTableNamesComparator(
    priorities: Map<String, Int>,
) = compareBy<String> { priorities[it] ?: 100 }
