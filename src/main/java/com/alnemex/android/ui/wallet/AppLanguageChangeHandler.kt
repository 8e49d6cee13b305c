package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.AlneMexAppLanguageStore

internal class AppLanguageChangeHandler(
    private val appLanguageStore: AlneMexAppLanguageStore,
    private val context: Context,
    private val appLanguage: MutableState<AlneMexAppLanguage>
) : (AlneMexAppLanguage) -> Unit {
    /**
     * Passes the chosen language to updateAppLanguage with the store, context and state captured
     * at construction.
     */
    override fun invoke(language: AlneMexAppLanguage) {
        updateAppLanguage(appLanguageStore, context, appLanguage, language)
    }
}
