/*
 * Keeps the chosen app language as a bare language code, where an empty string means no override.
 * set stores it, and on older APIs it recreates the hosting activity. wrap then hands back a
 * context whose configuration carries that language. current reads it back from the same place set
 * wrote it.
 */
package org.veldevel.android

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

/** Reads and applies the app language: through LocaleManager on API 33+, otherwise through a stored preference. */
object AppLanguage {
    fun current(context: Context): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Keeps only the first tag of the list and drops its region, so "fa-IR,en" gives "fa". An
        // empty locale list gives "".
        context.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags().substringBefore(',').substringBefore('-')
    } else {
        // An unset preference reads as "", which means no override.
        context.getSharedPreferences("language", Context.MODE_PRIVATE).getString("locale", "").orEmpty()
    }

    /**
     * From API 33 the platform applies the per-app locale itself, so the context is returned
     * unchanged.
     */
    fun wrap(context: Context): Context = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context else {
        val language = current(context)
        if (language.isEmpty()) context else {
            // Works on a copy so the context's own configuration is not changed.
            val configuration = Configuration(context.resources.configuration).apply {
                setLocales(LocaleList.forLanguageTags(language))
            }
            context.createConfigurationContext(configuration)
        }
    }

    fun set(context: Context, language: String) {
        // Any other tag throws IllegalArgumentException before anything is stored.
        require(language in listOf("", "en", "fa"))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags(language)
        } else {
            // apply() updates the in-memory preferences at once, so the recreated activity reads
            // the new value even before the disk write finishes.
            context.getSharedPreferences("language", Context.MODE_PRIVATE).edit().putString("locale", language).apply()
            // Walk the wrapper chain to the hosting activity so it picks up the new locale.
            generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()?.recreate()
        }
    }
}
