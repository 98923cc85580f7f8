package com.peldano.atifaslam;

import android.content.Context;

/**
 * The app's name, which the share text falls back on when no track gives one.
 */
public final class ColorHelper
{
    private ColorHelper()
    {
    }

    public static int getAppNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id)
    {
        return context.getString(id);
    }
}
