/*
 * Holds forty composable lambdas. Each is created once, when the object is first used, and is then
 * handed out as the same instance, so a caller can pass a fixed slot body instead of building a
 * new lambda. Every field only calls one numbered ComposableSingletonsChatConversationUi function
 * and adds nothing else. Fields typed RowScope.() -> Unit can be invoked only where a RowScope
 * receiver is supplied, such as a Row's content slot; the others take no receiver.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Because the fields are var, assigning a new lambda to one changes what every later reader of
 * that field gets for the rest of the process, and nothing here resets them.
 */
object ComposableSingletonsChatConversationUiKt {
    // Shared composable lambdas used by ChatConversationUi

    internal var lambda_1: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi1() }

    /**
     * lambda_2 calls the function with suffix 12, not 2, so a field's number does not match the
     * suffix of the function it calls; look at the body before editing a field by its index.
     */
    internal var lambda_2: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi12() }

    internal var lambda_3: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi23() }

    internal var lambda_4: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi34() }

    internal var lambda_5: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi36() }

    internal var lambda_6: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi37() }

    internal var lambda_7: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi38() }

    internal var lambda_8: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi39() }

    internal var lambda_9: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi40() }

    /**
     * From lambda_10 on, the called suffixes restart at 2 and climb one by one, skipping the
     * suffixes already taken by lambda_1 to lambda_9 (12, 23 and 34 fall in this range).
     */
    internal var lambda_10: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi2() }

    internal var lambda_11: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi3() }

    internal var lambda_12: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi4() }

    internal var lambda_13: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi5() }

    internal var lambda_14: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi6() }

    internal var lambda_15: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi7() }

    internal var lambda_16: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi8() }

    internal var lambda_17: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi9() }

    internal var lambda_18: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi10() }

    internal var lambda_19: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi11() }

    internal var lambda_20: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi13() }

    internal var lambda_21: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi14() }

    internal var lambda_22: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi15() }

    internal var lambda_23: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi16() }

    internal var lambda_24: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi17() }

    internal var lambda_25: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi18() }

    internal var lambda_26: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi19() }

    internal var lambda_27: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi20() }

    internal var lambda_28: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi21() }

    internal var lambda_29: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi22() }

    internal var lambda_30: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi24() }

    internal var lambda_31: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi25() }

    internal var lambda_32: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi26() }

    internal var lambda_33: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi27() }

    internal var lambda_34: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi28() }

    internal var lambda_35: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi29() }

    internal var lambda_36: @Composable (RowScope.() -> Unit) = { ComposableSingletonsChatConversationUi30() }

    internal var lambda_37: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi31() }

    internal var lambda_38: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi32() }

    internal var lambda_39: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi33() }

    /**
     * lambda_40 takes suffix 35, the last gap, so across all forty fields each suffix from 1 to 40
     * is called exactly once.
     */
    internal var lambda_40: @Composable (() -> Unit) = { ComposableSingletonsChatConversationUi35() }
}
