/*
 * Lists the two invite management tabs, and Management defaults to Active.
 */
package com.alnemex.android.ui.wallet

internal enum class GrowthDirectInviteManagementTab {
    Active,
    History,
}
