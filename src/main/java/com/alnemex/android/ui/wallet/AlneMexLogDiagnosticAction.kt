package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Arity 7 means three required strings, then four nullable values. The Long? appears as
 * java/lang/Long in the descriptor, so a null passes through unchanged.
 */
internal class AlneMexLogDiagnosticAction(
    val scope: CoroutineScope,
    val diagnosticLogRepository: DiagnosticLogRepository,
) : kotlin.jvm.internal.FunctionReferenceImpl(7, Intrinsics.Kotlin::class.java, "logDiagnostic", "AlneMexApp\$logDiagnostic(Lkotlinx/coroutines/CoroutineScope;Lcom/alnemex/android/db/DiagnosticLogRepository;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;)V", 0), Function7<String, String, String, String?, Long?, String?, String?, Unit> {
    override fun invoke(p0: String, p1: String, p2: String, p3: String?, p4: Long?, p5: String?, p6: String?) {
        AlneMexAppKt.`AlneMexApp$logDiagnostic`(`scope`, `diagnosticLogRepository`, p0, p1, p2, p3, p4, p5, p6)
    }
}
