package com.alnemex.android.i18n

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

object AlneMexLocalization {
    fun localizedContext(
        context: Context,
        language: AlneMexAppLanguage,
    ): Context {
        val locale = localeFor(language)
        val config = android.content.res.Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLocales(LocaleList(locale))
        return context.createConfigurationContext(config)
    }

    fun localizedContextForStoredLanguage(context: Context): Context {
        val language = AlneMexAppLanguageStore(context).load()
        // AlneMexText gets the same stored language, so its lookups agree with the returned context.
        AlneMexText.configure(language)
        return localizedContext(context, language)
    }

    fun applyRuntimeLocale(
        context: Context,
        language: AlneMexAppLanguage,
    ) {
        AlneMexText.configure(language)
        val locale = localeFor(language)
        // The application context may be the same object as the given one; update each only once.
        val contexts =
            listOf(context, context.applicationContext)
                .distinctBy { System.identityHashCode(it) }
        contexts.forEach { appContext ->
            val config = android.content.res.Configuration(appContext.resources.configuration)
            config.setLocale(locale)
            config.setLocales(LocaleList(locale))
            // Changes the existing resources in place, so contexts already holding them see the
            // new locale, unlike the separate context localizedContext returns.
            appContext.resources.updateConfiguration(config, appContext.resources.displayMetrics)
        }
    }

    fun localeFor(language: AlneMexAppLanguage): Locale {
        // No explicit language code means following the system locale.
        val tag =
            language.code
                ?: Resources.getSystem().configuration.locales[0]?.toLanguageTag()
                ?: Locale.getDefault().toLanguageTag()
        return Locale.forLanguageTag(AlneMexTextExtraTranslations.normalizeCode(tag))
    }
}
