/*
 * Builds the About dialog, titled with the app's name, whose message puts the package's version
 * name into a string template; its OK button only closes the dialog.
 */
package com.mivorio.dev137436.app239381;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * The About dialog: the app's name and version.
 */
final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog create(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
