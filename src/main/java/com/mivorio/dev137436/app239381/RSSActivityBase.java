/*
 * Abstract base for screens that list the items of one RSS channel. onCreate builds the
 * RecyclerView and adapter from subclass hooks, reads the feed URL and calls loadFeed, which
 * inserts the channel row, reads last_update and, when the data is over five minutes old or the
 * refresh is forced, clears last_update, registers a receiver and starts RssService. loadFeed runs
 * before the cursor loader with id 1 is started, because the loader's query filters on the
 * channelId that loadFeed sets. Broadcasts whose URL matches feedUrl switch the refresh menu item
 * through stopRefreshing and startRefreshing. onPause unregisters both receivers and stops the
 * service, and onResume registers the start receiver again and reloads.
 */
package com.mivorio.dev137436.app239381;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks, FeedAdapter.OnItemClickListener, FeedAdapter.OnItemShareListener {

    /**
     * Values that onItemClick compares with getFeedType to choose how a tapped item opens.
     */
    public final static class ListMode {

        @SuppressWarnings("unused")
        public static final int OPEN_IN_APP = 1;
        @SuppressWarnings("unused")
        public static final int OPEN_IN_BROWSER = 2;
        @SuppressWarnings("unused")
        public static final int OPEN_EXTERNAL = 3;

        private static final int[] VALUES = new int[] {OPEN_IN_APP, OPEN_IN_BROWSER, OPEN_EXTERNAL};

        public static int[] valuesArray() {
            // Returns a copy, so callers cannot change the shared VALUES array.
            return VALUES.clone();
        }

        // Prevent instantiation
        protected ListMode() {}
    }

    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    /**
     * Each screen's own feed; its receivers compare against the URL set by its onCreate.
     */
    private String feedUrl;

    /**
     * Passed to FeedTitles.getTitle when detail intents are built; starts at -1.
     */
    int feedIndex = -1;

    /**
     * Stays -1 until loadFeed parses the id from the inserted channel URI; used in row updates,
     * the loader selection and detail intents.
     */
    private long channelId = -1;
    private int retryCount = 0;
    private int retryDelay = 0;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private int pendingCount = 0;

    private MenuItem refreshMenuItem;
    /**
     * Set when stopRefreshing runs before the menu exists, so onCreateOptionsMenu can repeat the
     * call once refreshMenuItem is known.
     */
    private boolean refreshPending = false;
    @SuppressWarnings("FieldCanBeLocal")
    private int errorCount = 0;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter adapter;

    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Broadcasts for other feeds are ignored, because several of these screens can be
            // registered at the same time.
            if (url != null && url.equals(feedUrl)) {
                stopRefreshing();
            }
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // The flag comes from the "STARTING" extra and is false when that extra is missing.
            boolean error = intent.getBooleanExtra("STARTING", false);

            // The action is checked before the URL, so this branch applies whatever URL the
            // broadcast carries.
            if (intent.getAction().equals("com.mivorio.dev137436.app239381.intent.action.FEED_STARTING")) {
                stopRefreshing();
            } else if (url != null && url.equals(feedUrl)) {
                // Both branches call startRefreshing and drop this receiver, so the next loadFeed
                // can register a new one; only the second writes last_update.
                if (error) {
                    startRefreshing();
                    unregisterResponseReceiver();
                } else {
                    startRefreshing();
                    unregisterResponseReceiver();

                    String timestamp = FeedDates.currentTimestamp();
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", timestamp);
                    // Stamping the time here makes a non-forced loadFeed within the next five
                    // minutes skip the service.
                    cr.update(FeedContract.ChannelsContract.CONTENT_URI, values, "_id=?", new String[] { "" + channelId });

                }
            }
        }
    }

    private void registerStartReceiver() {
        // The null check stops a second registration when onCreate and onResume both call this;
        // onPause sets the field back to null.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239381" + ".intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    protected abstract String getAnalyticsTitle();

    protected abstract String getAnalyticsType();

    protected abstract Class<?> getDetailActivityClass();

    protected abstract int getFeedType();

    protected abstract void showProgress();

    protected abstract FeedAdapter createAdapter();

    protected abstract String getFeedUrl();

    protected abstract boolean isMediaSupported();

    protected abstract Intent createUpIntent();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public final void loadFeed(boolean force) {

        // A receiver that is still registered means a refresh is already running, so another call,
        // even a forced one, does nothing until it is dropped.
        if (responseReceiver == null
                && feedUrl != null
                && !feedUrl.equals("")) {

            ContentResolver cr = getContentResolver();
            ContentValues channelValues = new ContentValues();
            channelValues.put("title", feedUrl);
            channelValues.put("link", feedUrl);
            // The row is inserted on every call, and the returned URI is both queried for
            // last_update and parsed for channelId.
            Uri uri = cr.insert(FeedContract.ChannelsContract.CONTENT_URI, channelValues);

            String timestamp = FeedDates.currentTimestamp();
            Cursor cursor = cr.query(uri, null, null, null, null);
            boolean startService = false;

            // When the cursor is null or empty, startService stays false and channelId keeps its
            // previous value.
            if (cursor != null && cursor.moveToFirst()) {
                channelId = ContentUris.parseId(uri);

                if (!force) {

                    int columnIndex = cursor.getColumnIndexOrThrow("last_update");
                    String lastUpdate = cursor.getString(columnIndex);
                    // A missing or empty last_update, which loadFeed itself writes just before
                    // starting the service, always triggers a refresh.
                    if (lastUpdate == null || lastUpdate.equals("")) {
                        startService = true;
                    } else {
                        Date lastUpdateDate = FeedDates.parseTimestamp(lastUpdate);
                        if (lastUpdateDate != null) {

                            // Refresh only if the last update is more than 5 minutes old
                            Calendar waitCal = Calendar.getInstance();
                            waitCal.setTime(lastUpdateDate);
                            waitCal.add(Calendar.MINUTE, 5);
                            Date waitDate = waitCal.getTime();

                            Date nowDate = FeedDates.parseTimestamp(timestamp);

                            int compare = -1;
                            // When either date fails to parse, compare stays -1 and a refresh
                            // starts.
                            if (waitDate != null && nowDate != null) {
                                compare = waitDate.compareTo(nowDate);
                            }
                            // Last update at t gives waitDate t+5 min; now at t+3 min compares
                            // above 0 and skips, now at t+6 min compares below 0 and refreshes,
                            // and exactly t+5 min compares as 0 and skips.
                            if (compare < 0) {
                                startService = true;
                            }
                        } else {
                            startService = true;
                        }
                    }
                } else {
                    startService = true;
                }

                cursor.close();

            }

            if (startService) {

                // A forced refresh from the menu does not call showProgress.
                if (!force) {
                    showProgress();
                }

                IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239381"
                        + ".intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, filter);

                ContentValues values = new ContentValues();
                // last_update is cleared before the service starts, so if the refresh never
                // finishes the next non-forced call sees it empty and refreshes again.
                values.put("last_update", "");
                cr.update(FeedContract.ChannelsContract.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});

                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

                startService(intent);

            } else {
                // Reached when the data is recent or the row could not be read; responseReceiver
                // is null at this point because of the guard above.
                unregisterResponseReceiver();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the layout set by the superclass to contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        // A subclass may return null, in which case no adapter is attached.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        if (!isAutomaticBackgroundColorEnabled(this)
                || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }

        // Read before registerStartReceiver and loadFeed, because both the receivers and loadFeed
        // compare against or use feedUrl.
        feedUrl = getFeedUrl();

        registerStartReceiver();
        loadFeed(false);

        // The loader starts only for a non-empty URL, and after loadFeed, so onCreateLoader sees
        // the channelId that loadFeed set.
        if (feedUrl != null
                && !feedUrl.equals("")) {
            // Initialize the cursor loader with id 1 and no arguments
            getSupportLoaderManager().initLoader(1, null, this);
        }

        BannerAds.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public android.support.v4.content.e<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection =
                new String[]{"_id", "title",
                        "summary", "description",
                        "content", "link",
                        "media_link", "pubdate",
                        "_data", "thumb"};
        @SuppressWarnings("UnnecessaryLocalVariable") String selection = "channel_id = ?";
        // Limits rows to the current channel; channelId is read when the loader is created, not
        // when it reloads.
        String[] selectionArgs = new String[]{Long.toString(channelId)};

        return new android.support.v4.content.d(this, FeedContract.ItemsContract.CONTENT_URI, projection, selection, selectionArgs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        refreshMenuItem = menu.findItem(R.id.refresh);
        // Applies a stopRefreshing call that arrived before the menu was built.
        if (refreshPending) {
            stopRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(Cursor cursor, int position) {
        Intent intent = null;
        // Negative positions are ignored.
        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            switch (getFeedType()) {
                // OPEN_IN_APP and OPEN_IN_BROWSER build the same intent and differ only in the
                // OPEN_LINK_IN_APP extra, false here and true below.
                case ListMode.OPEN_IN_APP:

                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedTitles.getTitle(this, feedIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", createUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83054);

                    break;

                case ListMode.OPEN_IN_BROWSER:

                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedTitles.getTitle(this, feedIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", createUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83054);
                    break;

                case ListMode.OPEN_EXTERNAL:
                    try {
                        // This mode opens the link directly and leaves intent null, so nothing
                        // else is started; a missing handler shows a toast.
                        UrlOpener.openExternal(this, link);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            // Any getFeedType value outside ListMode also leaves intent null, so a click does
            // nothing.
            if (intent != null) {
                try {
                    SafeIntentStarter.start(this, intent);

                } catch (ActivityNotFoundException e) {
                    //noinspection UnnecessaryReturnStatement
                    return;
                }
            }
        }
    }

    @Override
    public void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");

            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            String text = link;
            if (!text.equals("")) {
                text += ": ";
            }
            share.putExtra(android.content.Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(share, getString(R.string.share_using)));
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.e loader, Object dataObj) {

        Cursor data = (Cursor) dataObj;
        // The cursor is swapped in only when loader.n equals 1; other values leave the adapter
        // unchanged.
        switch (loader.n) {
            case 1:
                adapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.e loader) {
        // Gives the adapter null so it stops using the cursor that is being reset.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced load skips the five-minute check and the progress call, but still does
                // nothing while a response receiver is registered.
                loadFeed(true);
                processed = true;
                break;
        }

        if (!processed)
            processed = super.onOptionsItemSelected(item);

        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The start receiver is unregistered and nulled so registerStartReceiver in onResume
        // creates a new one.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        // Resets the menu item and calls onRefreshFinished, because the service is stopped next
        // and no response broadcast will arrive after unregistering.
        startRefreshing();

        Intent intent = new Intent(this, RssService.class);
        stopService(intent);
    }

    protected final void unregisterResponseReceiver() {

        // Safe to call repeatedly; after the first call the field is null and the next call does
        // nothing.
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void stopRefreshing() {
        // Without a menu item the call is remembered in refreshPending, and onCreateOptionsMenu
        // repeats it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Calls android.support.v4.view.g.a on the menu item when it exists, always calls the subclass
     * onRefreshFinished, and clears any pending state.
     */
    protected final void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }

        onRefreshFinished();

        refreshPending = false;
    }

    protected abstract void onRefreshFinished();

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();

        // Reloads on every resume, and the five-minute check decides whether the service starts
        // again.
        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onToolbarColorsReady(int backgroundColor, int titleColor) {
        // The color is applied only when createAdapter returned an adapter.
        if (adapter != null) {
            adapter.setColor(backgroundColor);
        }
    }
}
