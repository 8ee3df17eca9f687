package com.mivorio.dev137436.app239381;

import android.os.AsyncTask;

/**
 * A background task that reads what a track info dialog shows. The screens keep whichever one runs
 * under this type, to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
