/*
 * Ways of moving along a path; types whose tools flag is true also carry icon and label resources.
 * The two methods resolve these through a Context and return null for types that have none.
 */
package com.ralrivex.library.diglett_data.model.ui

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.ralrivex.library.diglett_data.R

enum class PathType(val tools: Boolean, @DrawableRes val iconRes: Int? = null, @StringRes val textRes: Int? = null) {
    ESCALATOR(true, R.drawable.diglett_ic_escalator, R.string.diglett_escalator),
    NORMAL(false),
    STAIR(true, R.drawable.diglett_ic_stairs, R.string.diglett_stair),
    LIFT(true, R.drawable.diglett_ic_lift, R.string.diglett_lift),
    CAR(false),
    UNDEFINED(false);

    fun getIcon(context: Context): Drawable? {
        return iconRes?.let { ContextCompat.getDrawable(context, it) }
    }

    /**
     * Puts the up or down string before the label with one space between, giving for example the
     * up text then the stair text.
     */
    fun getText(context: Context, up: Boolean): String? {
        return textRes?.let {
            if (up)
                "${context.getString(R.string.diglett_up)} ${context.getString(it)}"
            else
                "${context.getString(R.string.diglett_down)} ${context.getString(it)}"
        }
    }
}
