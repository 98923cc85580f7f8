package com.peldano.atifaslam;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad stand-in: the screens ask for a banner in their contentAdLayout. This loads nothing and
 * leaves the layout empty, so the screens run without an ad network.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadAd(Activity activity, LinearLayout layout)
    {
    }

    public static void reset()
    {
    }
}
