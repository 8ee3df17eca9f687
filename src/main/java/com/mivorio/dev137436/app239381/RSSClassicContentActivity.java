/*
 * A detail screen that pages through feed items, one RSSContentFragment per cursor row.
 * createPagerAdapter returns a ContentPagerAdapter whose createFragment reads the title, link and
 * pubdate from the current row and builds the HTML with buildHtml. The pager comes from the
 * rss_details_main layout set in setContentView. getOptionsMenuResId picks the menu from
 * openLinkInApp and the link of the page currently shown.
 */
package com.mivorio.dev137436.app239381;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

@SuppressWarnings("unused")
public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns an empty array.
        return new String[] {};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public final class ContentPagerAdapter extends ContentPagerAdapterBase {

        public ContentPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor data) {

            String title = data.getString(data.getColumnIndexOrThrow("title"));
            String url = data.getString(data.getColumnIndexOrThrow("link"));

            String html = RSSClassicContentActivity.buildHtml(data);

            String styledTimestamp = "";

            String timestampIn = data.getString(data.getColumnIndexOrThrow("pubdate"));
            // A null, empty or unparseable pubdate leaves styledTimestamp empty.
            if (timestampIn != null && !timestampIn.equals("")) {

                Date datestamp = FeedDates.parseTimestamp(timestampIn);
                Date currentDate = new Date();
                if (datestamp != null) {
                    // The date is formatted relative to the current time, taken when the fragment
                    // is created.
                    styledTimestamp = FeedDates.formatTimestamp(datestamp, currentDate);
                }
            }

            return RSSContentFragment.newInstance(title, url, html, styledTimestamp, openLinkInApp);
        }
    }

    @Override
    protected final ContentPagerAdapterBase createPagerAdapter() {
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager getViewPager() {
        // The cast requires R.id.pager in rss_details_main to be a WebViewPager.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    protected final int getOptionsMenuResId() {

        String url = "";
        Cursor data = pagerAdapter.getCursor();
        if (data != null && viewPager != null) {
            // Moves the shared adapter cursor to the visible page, which changes its position for
            // other readers too.
            data.moveToPosition(viewPager.getCurrentItem());
            url = data.getString(data.getColumnIndexOrThrow("link"));

        }

        // The full menu is used only when openLinkInApp is true and the current link is non-empty;
        // otherwise, including when no cursor or pager exists yet, the no-refresh menu is used.
        int res = openLinkInApp && !url.equals("") ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;

        return res;
    }
}
