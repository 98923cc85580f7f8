package com.peldano.atifaslam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource an attribute of the theme points at, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }

        return 0;
    }

    public static Context getThemedContext(Context context, int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getAttrColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try
        {
            return a.getColor(0, Color.BLACK);
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * The colour of text and icons drawn on the theme's background.
     */
    public static int getPrimaryColor(Context context)
    {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * color with the alpha the theme gives disabled views, for modes that are off.
     */
    public static int getDimmedColor(Context context, int color)
    {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true))
        {
            alpha = value.getFloat();
        }

        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
                          Color.green(color), Color.blue(color));
    }
}
