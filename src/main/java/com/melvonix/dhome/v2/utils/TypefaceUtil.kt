package com.melvonix.dhome.v2.utils

import android.content.Context
import android.graphics.Typeface

/**
 * Replaces the system's default typefaces with a font asset, so views that set no font of their
 * own use it.
 */
object TypefaceUtil {

    /**
     * Sets the static Typeface field named [staticTypefaceFieldName] ("DEFAULT", "MONOSPACE",
     * "SERIF", "SANS_SERIF") to the font at [fontAssetName]. A platform that refuses the change
     * keeps its own font.
     */
    fun setDefaultFont(context: Context, staticTypefaceFieldName: String, fontAssetName: String) {
        try {
            val regular = Typeface.createFromAsset(context.assets, fontAssetName)
            replaceFont(staticTypefaceFieldName, regular)
        } catch (e: RuntimeException) {
        }
    }

    /**
     * Maps the family [defaultFontNameToOverride] (for example "SERIF") in the system font map to
     * the font at [customFontFileNameInAssets].
     */
    fun overrideFont(context: Context, defaultFontNameToOverride: String, customFontFileNameInAssets: String) {
        try {
            val customFontTypeface = Typeface.createFromAsset(context.assets, customFontFileNameInAssets)
            val field = Typeface::class.java.getDeclaredField("sSystemFontMap")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val oldFonts = field.get(null) as? Map<String, Typeface>
            val newMap = HashMap<String, Typeface>()
            if (oldFonts != null) {
                newMap.putAll(oldFonts)
            }
            newMap[defaultFontNameToOverride.lowercase()] = customFontTypeface
            field.set(null, newMap)
        } catch (e: Exception) {
        }
    }

    private fun replaceFont(staticTypefaceFieldName: String, newTypeface: Typeface) {
        try {
            val staticField = Typeface::class.java.getDeclaredField(staticTypefaceFieldName)
            staticField.isAccessible = true
            staticField.set(null, newTypeface)
        } catch (e: Exception) {
        }
    }
}
