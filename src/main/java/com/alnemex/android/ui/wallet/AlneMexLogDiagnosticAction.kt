package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Arity 7 means three required strings, then four nullable values; a null Long passes through
 * unchanged.
 */
internal class AlneMexLogDiagnosticAction(
    val scope: CoroutineScope,
    val diagnosticLogRepository: DiagnosticLogRepository,
) : Function7<String, String, String, String?, Long?, String?, String?, Unit> {
    override fun invoke(p0: String, p1: String, p2: String, p3: String?, p4: Long?, p5: String?, p6: String?) {
        logDiagnostic(`scope`, `diagnosticLogRepository`, p0, p1, p2, p3, p4, p5, p6)
    }
}
