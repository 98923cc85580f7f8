/*
 * Asks the package manager for this package's ACTION_MAIN and CATEGORY_LAUNCHER activities and
 * launches each one in turn. For each it waits for the list, then prints the title, the text of
 * each row on screen and the state of each player control, and renders the whole window to a PNG.
 * Native graphics mode makes that drawing produce real pixels. Nothing is asserted: a screen whose
 * list stays empty after five seconds is still printed, with no track lines.
 */
package com.peldano.atifaslam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (see README): launches each launcher activity of the manifest under Robolectric with
 * the host helper, prints what each screen shows and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void showEachScreen() throws Exception
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0))
        {
            // The manifest's class name is loaded by reflection; asSubclass throws if it is not an
            // Activity.
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Host.launch(screen).get();
            // The wait's result is ignored, so an empty list does not stop the loop.
            Host.settleUntil(() -> rows(activity).size() > 0, 5000);
            System.out.println("== " + screen.getSimpleName());
            System.out.println("title:    " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            for (String row : rows(activity))
            {
                System.out.println("track:    " + row);
            }
            System.out.println("controls: " + controls(activity));
            System.out.println("picture:  " + save(activity, screen.getSimpleName()));
        }
    }

    private static List<String> rows(Activity activity)
    {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the children the RecyclerView has laid out are read, so rows scrolled off screen
        // are not listed.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * Flattens a view tree depth first: a TextView gives its text, a group joins its children's
     * non-empty texts with " | ", and any other view gives an empty string; a row holding the
     * texts A and B prints "A | B".
     */
    private static String texts(View view)
    {
        if (view instanceof TextView)
        {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty())
                {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    private static String controls(Activity activity)
    {
        StringBuilder text = new StringBuilder();
        int[] ids = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.track_title, R.id.time_current, R.id.time_total};
        for (int id : ids)
        {
            View view = activity.findViewById(id);
            // Each control is reported by resource entry name, with checks in this order: missing
            // when absent, hidden when not VISIBLE (INVISIBLE or GONE), its quoted text for a
            // TextView, shown otherwise.
            text.append(activity.getResources().getResourceEntryName(id)).append(view == null ? "=missing"
                    : view.getVisibility() != View.VISIBLE ? "=hidden"
                    : view instanceof TextView ? "=\"" + ((TextView) view).getText() + "\"" : "=shown").append(' ');
        }
        return text.toString().trim();
    }

    private static String save(Activity activity, String name) throws IOException
    {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out at the display's exact pixel size before
        // drawing, since a view that has not been laid out draws nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Saved under target/ relative to the working directory; the folder is made when absent,
        // and a picture with the same name is overwritten.
        File file = new File("target", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
