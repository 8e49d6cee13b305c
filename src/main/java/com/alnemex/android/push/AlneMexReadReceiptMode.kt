package com.alnemex.android.push

import android.content.Context
import androidx.annotation.StringRes
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexString

/**
 * The resource ids stay private. Callers get text only through label and summary, which resolve it
 * with alnemexString for the given context.
 */
enum class AlneMexReadReceiptMode(
    @StringRes private val labelRes: Int,
    @StringRes private val summaryRes: Int,
) {
    Off(R.string.common_off, R.string.read_receipts_off_summary),
    PushOnly(R.string.read_receipts_push_only, R.string.read_receipts_push_only_summary),
    PushAndOnChain(R.string.read_receipts_push_on_chain, R.string.read_receipts_push_on_chain_summary);

    fun label(context: Context): String = context.alnemexString(labelRes)

    fun summary(context: Context): String = context.alnemexString(summaryRes)
}
