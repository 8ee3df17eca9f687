package com.mivorio.dev137436.app239381;

import android.content.Context;

/**
 * Theme-specific action bar choices.
 */
final class ActionBarHelper {

    /**
     * Whether the action bar shows the title on screens of the given kind ("list" for the
     * playlists); this program's theme shows it on all of them.
     */
    boolean lookup(Context context, String screenKind) {
        return true;
    }
}
