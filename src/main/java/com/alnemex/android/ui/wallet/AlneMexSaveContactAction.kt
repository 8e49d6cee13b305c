/*
 * Binds the contact-saving routine to nine captured values and exposes it as a parameterless
 * callable that forwards them to AlneMexAppKt's saveContact. The values include the app callbacks,
 * the contact repository and a MutableState holding a CoreNetwork. Because the network is passed
 * as a holder, the target reads whichever network the holder contains at call time, not at
 * construction.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.ContactRepository
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import java.util.concurrent.atomic.AtomicLong

/**
 * Arity 0 and the descriptor's closing V match the no-argument invoke that returns Unit.
 */
internal class AlneMexSaveContactAction(
    val rootUiState: AlneMexRootUiState,
    val conversationSelectionGeneration: AtomicLong,
    val callbacks: AlneMexAppCallbacks,
    val context: Context,
    val networkDelegate: MutableState<CoreNetwork>,
    val contactRepository: ContactRepository,
    val showChatAttachmentActionsDelegate: MutableState<Boolean>,
    val scope: CoroutineScope,
    val workUiState: AlneMexWorkUiState,
) : kotlin.jvm.internal.FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "saveContact", "AlneMexApp\$saveContact(Lcom/alnemex/android/ui/wallet/AlneMexRootUiState;Ljava/util/concurrent/atomic/AtomicLong;Lcom/alnemex/android/ui/wallet/AlneMexAppCallbacks;Landroid/content/Context;Landroidx/compose/runtime/MutableState;Lcom/alnemex/android/db/ContactRepository;Landroidx/compose/runtime/MutableState;Lkotlinx/coroutines/CoroutineScope;Lcom/alnemex/android/ui/wallet/AlneMexWorkUiState;)V", 0), Function0<Any?> {
    override fun invoke() {
        // The AtomicLong is passed by reference, so any change made through another holder of the
        // same counter is visible to the target.
        AlneMexAppKt.`AlneMexApp$saveContact`(`rootUiState`, `conversationSelectionGeneration`, `callbacks`, `context`, `networkDelegate`, `contactRepository`, `showChatAttachmentActionsDelegate`, `scope`, `workUiState`)
    }
}
