/*
 * Checks every launcher entry of the app's package: it resolves them through the package manager,
 * launches each screen through Host, waits for its track list to fill, then compares the toolbar
 * title, the play button and the first row with resources named after the screen's class.
 */
package com.peldano.atifaslam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    /** Each launcher entry opens its screen: toolbar title, music controls and its first track. */
    @Test
    public void eachLauncherEntryShowsItsTitleControlsAndTracks() throws Exception
    {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The count is fixed at three, so adding or removing a launcher activity in the manifest
        // makes this assertion fail.
        assertEquals(3, entries.size());
        for (ResolveInfo entry : entries)
        {
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            String name = screen.getSimpleName();
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            // Resource names are built from the class's simple name; for a screen class
            // Audio361060 this reads the array Audio361060_track_titles. getIdentifier returns 0
            // for a missing name, and getStringArray then throws Resources.NotFoundException.
            String firstTrack = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", pkg))[0];
            AppCompatActivity activity = (AppCompatActivity) Host.launch(screen).get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The rows appear only once the host has run services and the main looper. settleUntil
            // returns false once 5000 ms have passed with nothing moving, and the screen's name
            // becomes the failure message.
            assertTrue(name, Host.settleUntil(() -> list.getChildCount() > 0, 5000));
            assertEquals(res.getString(res.getIdentifier(name + "_activity_title", "string", pkg)),
                    activity.getSupportActionBar().getTitle().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(firstTrack, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        }
    }
}
