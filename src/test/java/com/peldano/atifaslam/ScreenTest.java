/*
 * Checks the toolbar and options menu of the playlist screens: the colours and tints of the player
 * controls, which entries each screen has, what Share sends, how the shuffle and repeat submenus
 * reach AudioService and SharedPreferences, and the refresh spinner. menu fetches the toolbar's
 * menu and runs onPrepareOptionsMenu on it at each call, so checked states and action views match
 * the activity's state at that moment. select settles after each action so its effects show in the
 * next assertion.
 */
package com.peldano.atifaslam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    // The toolbar is the action bar, the controls take the toolbar's colours, the menu shows
    @Test
    public void screenOpensWithItsToolbarTintedControlsAndMenu()
    {
        Audio361064 activity = Host.launch(Audio361064.class).get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.Audio361064_activity_title), bar.getTitle().toString());
        // activity_000_classes names no parent screen, so there is no Up button
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // The controls strip takes the primary colour as a plain ColorDrawable background.
        assertEquals(ContextCompat.getColor(activity, R.color.primary),
                     ((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // The toolbar theme's white text; modes that are off take its disabled alpha
        assertEquals(tint(Color.WHITE), ((ImageView)activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(tint(0x42FFFFFF), ((ImageView)activity.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // Every entry listed below must be present on Audio361064.
        Menu menu = menu(activity);
        for (int id : new int[]{R.id.share, R.id.refresh, R.id.shuffle_mode_on, R.id.shuffle_mode_off,
                                R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all,
                                R.id.goto_current_track, R.id.stop})
        {
            assertNotNull(menu.findItem(id));
        }
    }

    // Share from the options menu: the current track's text, or the app's name without one
    @Test
    public void shareSendsTheCurrentTracksText()
    {
        Audio361060 activity = Host.launch(Audio361060.class).get();
        select(activity, R.id.share);
        // With nothing played yet, Share falls back to the app name.
        assertEquals("Listening to " + activity.getString(R.string.app_name), sharedText(activity));

        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Clicking row 2, a remote file, makes it the current track, so the next Share names it
        // together with its address.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Host.settle();
        select(activity, R.id.share);
        assertEquals("Listening to Remote Song One http://localhost:8361/tracks/song1.mp3", sharedText(activity));
    }

    // Go to current track: each screen's code answers with a toast
    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        Audio361063 activity = Host.launch(Audio361063.class).get();
        select(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // The options submenus set the modes, which the player and the menu show
    @Test
    public void submenusSetTheModesAndCheckThem()
    {
        Audio361063 activity = Host.launch(Audio361063.class).get();
        AudioService service = Host.service(AudioService.class);
        // Both choices go through the real submenu items; the checks then read the prepared menu,
        // the running AudioService and the stored preference.
        select(activity, R.id.shuffle_mode_on);
        select(activity, R.id.repeat_mode_all);

        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The preference holds the enum name of the shuffle mode.
        assertEquals("SHUFFLE", prefs("com.example.audioapp.AudioActivity").getString("PLAYLIST_MODE", null));
    }

    // Refresh expands the list again with a spinner in its place until the list is back
    @Test
    public void refreshSpinsUntilTheListIsExpanded()
    {
        Audio361063 activity = Host.launch(Audio361063.class).get();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        // The screen's own first load already shows a spinner, so the test waits for it to clear
        // first; otherwise the later wait could pass on that first load.
        assertTrue(Host.settleUntil(() -> refresh.getActionView() == null, 10000));

        // Called directly and without settling, so the spinner is seen before the refresh
        // finishes.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(((ProgressBar)refresh.getActionView()).isIndeterminate());
        assertTrue(Host.settleUntil(() -> refresh.getActionView() == null, 5000));
    }

    @Test
    public void refreshIsOnlyOnExpandableScreens()
    {
        // Audio361060 lacks the Refresh entry while Audio361064 has it.
        assertNull(menu(Host.launch(Audio361060.class).get()).findItem(R.id.refresh));
        assertNotNull(menu(Host.launch(Audio361064.class).get()).findItem(R.id.refresh));
    }

    @Test
    public void checkedSubmenuItemsFollowTheStoredModes()
    {
        // The modes are committed before launch so the new screen reads them when its menu is
        // prepared; the second launch with other values checks that the checks follow the store
        // rather than a fixed default.
        prefs("com.example.player.AudioActivity").edit().putString("PLAYLIST_MODE", "SHUFFLE")
            .putString("REPEAT_MODE", "ONE_TRACK").commit();
        Menu menu = menu(Host.launch(Audio361060.class).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        prefs("com.example.player.AudioActivity").edit().putString("PLAYLIST_MODE", "SEQUENTIAL")
            .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        menu = menu(Host.launch(Audio361060.class).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    private static PorterDuffColorFilter tint(int color)
    {
        // SRC_IN keeps the icon's shape and replaces its colour; assertEquals compares the filters
        // by colour and mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static android.content.SharedPreferences prefs(String name)
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The options menu as the toolbar holds it, prepared as for opening. */
    private static Menu menu(AppCompatActivity activity)
    {
        Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu, as the toolbar does before opening it, refreshes checked states and
        // action views.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(AppCompatActivity activity, int id)
    {
        // With flags 0 the item acts as a plain selection; settling lets its effects land.
        menu(activity).performIdentifierAction(id, 0);
        Host.settle();
    }

    private static String sharedText(AppCompatActivity activity)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
