package com.melvonix.dhome.v2.utils

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Sets the app's font asset on every TextView (buttons and edit texts included) of an activity or
 * of a view tree.
 */
class Calligrapher(private val context: Context?) {

    fun setFont(activity: Activity?) {
        if (activity == null) return
        setViewFont(activity.window.decorView)
    }

    fun setFont(view: View?) {
        setViewFont(view)
    }

    fun setViewFont(view: View?) {
        val typeface = typeface(context ?: view?.context) ?: return
        applyFont(view, typeface)
    }

    private fun applyFont(view: View?, typeface: Typeface) {
        if (view is TextView) {
            // The style (bold, italic) the layout gave the view is kept.
            view.setTypeface(typeface, view.typeface?.style ?: Typeface.NORMAL)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyFont(view.getChildAt(i), typeface)
            }
        }
    }

    companion object {
        private const val FONT_ASSET = "fonts/GothamRoundedNormal.ttf"
        private var font: Typeface? = null

        private fun typeface(context: Context?): Typeface? {
            if (font == null && context != null) {
                try {
                    font = Typeface.createFromAsset(context.assets, FONT_ASSET)
                } catch (e: RuntimeException) {
                    return null
                }
            }
            return font
        }
    }
}
