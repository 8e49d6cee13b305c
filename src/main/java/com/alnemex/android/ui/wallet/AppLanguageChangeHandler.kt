/*
 * Wraps language updates as a callable handler that holds the store, context and Compose state, so
 * a one-argument callback can persist, apply and publish a chosen language.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.AlneMexAppLanguageStore
import com.alnemex.android.i18n.AlneMexLocalization

internal class AppLanguageChangeHandler(
    private val appLanguageStore: AlneMexAppLanguageStore,
    private val context: Context,
    private val appLanguage: MutableState<AlneMexAppLanguage>
) : (AlneMexAppLanguage) -> Unit {
    override fun invoke(language: AlneMexAppLanguage) {
        updateAppLanguage(appLanguageStore, context, appLanguage, language)
    }
}

/** Stores the chosen language, shows it and switches the running app's locale to it. */
internal fun updateAppLanguage(
    appLanguageStore: AlneMexAppLanguageStore,
    context: Context,
    appLanguage: MutableState<AlneMexAppLanguage>,
    language: AlneMexAppLanguage,
) {
    // Everything after this uses the value save returns rather than the requested language, so the
    // locale and the shown state both follow what was actually stored.
    val saved = appLanguageStore.save(language)
    AlneMexLocalization.applyRuntimeLocale(context, saved)
    appLanguage.value = saved
}
