/*
 * Launches each activity that the app's own package answers to for the main launcher intent, one
 * after another under Robolectric, and prints a text dump of each screen. StandInServer is started
 * on its port first. After each setup, host.idle() is called before the dump is built. describe
 * reads the action bar title and the rows of the android.R.id.list view. collect walks each row's
 * view tree for its visible, non-empty texts.
 */
package com.mivorio.dev137436.app239381;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.StandInServer;

/**
 * The start: runs each launcher activity of the manifest under Robolectric, against the stand-in
 * server, and prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer.start(StandInServer.PORT);
        AppHost host = new AppHost();
        // The intent is limited to this app's package, so queryIntentActivities returns only this
        // app's launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo launcher : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            // Each match is made explicit with its own class name, so buildActivity receives an
            // intent that targets exactly that activity.
            Intent intent = new Intent(main).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            host.idle();
            System.out.println(describe(activity));
        }
    }

    /**
     * The screen's title, then one line per list row with the texts it shows.
     */
    static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== ").append(activity.getActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // A screen whose list has no adapter prints only its title line. For example, a row
        // showing "A" and "B" appends a new line with "  A | B".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            // A null convertView makes the adapter build a fresh row view for each index.
            collect(adapter.getView(i, null, list), texts);
            text.append("\n  ").append(String.join(" | ", texts));
        }
        return text.toString();
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are gathered depth first, in child order. An empty TextView adds nothing, because
        // a TextView is not a ViewGroup and so the else branch does nothing for it.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
