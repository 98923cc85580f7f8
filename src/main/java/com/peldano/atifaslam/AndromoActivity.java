package com.peldano.atifaslam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the player screens: builds the screen's layout and installs its toolbar as the action
 * bar before the screen's own onCreate goes on, and hands the toolbar's colours to the screen once
 * its music controls exist.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    public static class NavigationHelper
    {
        /**
         * True when one of the screen's parent classes exists, which is what an Up button would
         * lead to.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            for (String name : activity.getParentClassNamesArray())
            {
                try
                {
                    Class.forName(name);
                    return true;
                }
                catch (ClassNotFoundException e)
                {
                    // Not part of this app: try the next one
                }
            }

            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * bg and fg are the toolbar's background and foreground colours; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int bg, int fg);

    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();
        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screens inflate their music controls in onCreate, so the colours can reach them
        // only now. The foreground is left to the screen, which takes it from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId)
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(titleId);
        }
    }

    /**
     * The screens inflate their own items; the result is what their onCreateOptionsMenu returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail)
    {
        return true;
    }
}
