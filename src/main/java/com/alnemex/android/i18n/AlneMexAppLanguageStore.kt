/*
 * Keeps the chosen app language in private shared preferences under its enum name, so load can map
 * it back through fromRaw.
 */
package com.alnemex.android.i18n

import android.content.Context

internal class AlneMexAppLanguageStore(context: Context) {
    private val appContext = context.applicationContext ?: context
    private val preferences = appContext.getSharedPreferences("alnemex_language_settings", Context.MODE_PRIVATE)
    private val key = "app_language_v1"

    fun load(): AlneMexAppLanguage = AlneMexAppLanguage.fromRaw(preferences.getString(key, null))

    fun save(language: AlneMexAppLanguage): AlneMexAppLanguage {
        // apply writes asynchronously, and the runtime locale is switched right after without
        // waiting for the write to finish.
        preferences.edit().putString(key, language.name).apply()
        AlneMexLocalization.applyRuntimeLocale(appContext, language)
        return language
    }
}
