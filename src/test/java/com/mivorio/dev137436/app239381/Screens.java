package com.mivorio.dev137436.app239381;

import static org.junit.Assert.assertNotNull;
import android.app.Activity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user does on a screen: long-press for the context menu and pick an entry, or pick an
 * options menu item.
 */
final class Screens {

    private Screens() {
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The context menu the screen builds for a list row.
     */
    static ContextMenu contextMenu(Activity activity, ListView list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        View row = list.getAdapter().getView(position, null, list);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, position));
        return menu;
    }

    /**
     * The context menu the screen builds for one of its views.
     */
    static ContextMenu contextMenu(Activity activity, View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, view, null);
        return menu;
    }

    static List<String> entries(ContextMenu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static void select(Activity activity, ContextMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no " + title + " in " + entries(menu));
    }

    /**
     * Picks an options menu item, as the action bar or the overflow menu would.
     */
    static void option(Activity activity, int id) {
        MenuItem item = optionItem(activity, id);
        assertNotNull("no option " + id, item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /**
     * The item of the options menu that the window built for the action bar.
     */
    static MenuItem optionItem(Activity activity, int id) {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        Menu menu = ReflectionHelpers.getField(panel, "menu");
        return menu.findItem(id);
    }
}
