package com.mivorio.dev137436.app239381;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * What the screens share: their theme, action bar and titles, and the common menu items.
 */
final class ActivityUtil {

    private static final int DIALOG_ABOUT = 0;

    private ActivityUtil() {
    }

    /**
     * The theme the manifest gives the activity, else the application's.
     */
    static int getThemeId(Activity activity) {
        try {
            int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
            return (theme != 0) ? theme : activity.getApplicationInfo().theme;
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }

    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, boolean showTitle) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setHomeButtonEnabled(homeAsUp);
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /**
     * Titles the action bar with the screen's title and the app's.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        int index = Arrays.asList(classes).indexOf(activity.getClass().getSimpleName());
        setTitle(actionBar, getActivityTitle(activity, index));
        refreshTheme(actionBar, themeId);
    }

    /**
     * Shows the app's title under the screen's, again after the screen comes back.
     */
    static void refreshTheme(ActionBar actionBar, int themeId) {
        actionBar.setSubtitle(getAppTitle(actionBar.getThemedContext(), themeId));
    }

    /**
     * The app's title; this program has one for all its themes.
     */
    static String getAppTitle(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /**
     * The title of the screen at the index of activity_000_classes, or the app's title for -1.
     */
    static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
    }

    /**
     * Adds About, and Preferences on the podcast's screens.
     */
    static void addCommonMenuItems(MenuInflater inflater, Menu menu, boolean withPreferences) {
        inflater.inflate(R.menu.common_menu, menu);
        if (!withPreferences) {
            menu.removeItem(R.id.preferences);
        }
    }

    /**
     * About shows dialog 0; home goes up to the screen below.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(DIALOG_ABOUT);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
