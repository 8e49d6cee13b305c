/*
 * Three tones a status band can take: error, info, success.
 */
package com.alnemex.android.ui.wallet

enum class StatusBandTone { Error, Info, Success }
