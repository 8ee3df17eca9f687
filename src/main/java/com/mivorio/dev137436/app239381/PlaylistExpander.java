/*
 * Turns parallel track arrays into a Playlist. Callers set it up through the chained setters, then
 * call build, which copies the settings into a new Playlist and walks the arrays in order. Feed
 * entries go through expandFeed, which reads the RSS over HTTP with a pull parser and passes each
 * finished item to addEpisode; other entries become items directly. The volatile state field is
 * shared with cancel(), which another thread may call; build and expandFeed poll it and give up
 * with null.
 */
package com.mivorio.dev137436.app239381;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a playlist from track arrays (files, titles, descriptions, types). Feed entries are
 * expanded: the feed is fetched over HTTP and every RSS item with an audio enclosure becomes an
 * episode, while the channel gives the playlist its description, author, image and category. Other
 * entries become items as they are. cancel() may be called from another thread.
 */
public class PlaylistExpander {

    /**
     * Namespace of the itunes: tags; with namespace processing on, these tags arrive under their
     * plain local names and are told apart by this URI.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /**
     * Sent as the Accept header of every feed request.
     */
    private static final String FEED_TYPES = "application/rss+xml, application/xml, text/xml";

    private String id;
    private final String title;
    private String description;
    private String author;
    private Uri image;
    private List<String> category = new ArrayList<String>();
    private String ownerClassName;
    private ExpandMode expandMode = ExpandMode.MANUAL;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;
    /**
     * Volatile so that a cancel() from another thread is seen by the parsing loop on the next
     * event.
     */
    private volatile TaskState state = TaskState.IDLE;

    /**
     * For the screens, which name the playlist through setPath.
     */
    public PlaylistExpander(Context context) {
        // The context is not kept; id comes later through setPath, and the title stays null.
        this(null, null);
    }

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The path, "Folder/name", is the playlist's id.
     */
    public PlaylistExpander setPath(String path) {
        id = path;
        return this;
    }

    public PlaylistExpander setTrackResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
            int typesRes) {
        Resources res = context.getResources();
        // The four arrays are read from resources and must line up index by index, as build reads
        // entry i from each.
        return tracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
                res.getStringArray(typesRes));
    }

    /**
     * The arrays are stored as given; build reads files[i], titles[i], descriptions[i] and
     * types[i] together.
     */
    public PlaylistExpander tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /**
     * Recorded with the screens' other choices; the playlist managers expand feeds either way.
     */
    public PlaylistExpander setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistExpander setPlaybackOrder(PlaybackOrder playbackOrder) {
        this.playbackOrder = playbackOrder;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander setOwnerClassName(String ownerClassName) {
        this.ownerClassName = ownerClassName;
        return this;
    }

    public PlaylistExpander description(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander with(String author) {
        this.author = author;
        return this;
    }

    public PlaylistExpander with(Uri image) {
        this.image = image;
        return this;
    }

    /**
     * The list itself is kept and later assigned to the playlist, so both refer to the same list
     * unless the feed supplies categories.
     */
    public PlaylistExpander with(List<String> category) {
        this.category = category;
        return this;
    }

    public boolean isPreparing() {
        return state == TaskState.PREPARING;
    }

    public boolean isExpanding() {
        return state == TaskState.EXPANDING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /**
     * Only marks the state; a build in progress notices it at its next check and returns null.
     */
    public void cancel() {
        state = TaskState.CANCELLED;
    }

    /**
     * Returns null when a feed could not be read or the expansion was cancelled.
     */
    public Playlist build() {
        // A cancel before build starts means no playlist is made at all.
        if (isCancelled()) {
            return null;
        }
        state = TaskState.PREPARING;
        Playlist playlist = new Playlist(id, title);
        playlist.description = description;
        playlist.author = author;
        playlist.image = image;
        playlist.category = category;
        playlist.ownerClassName = ownerClassName;
        playlist.setPlaybackOrder(playbackOrder);
        playlist.setRepeatMode(repeatMode);
        // With no files set, build returns a playlist that has the settings and no items.
        if (files != null) {
            state = TaskState.EXPANDING;
            for (int i = 0; i < files.length; i++) {
                // The type text must be a TrackType name, as valueOf throws on any other.
                TrackType type = TrackType.valueOf(types[i]);
                if (type == TrackType.FEED) {
                    if (!expandFeed(playlist, files[i])) {
                        // A failed feed ends the whole build: CANCELLED tells a cancel apart from
                        // a network or parse failure.
                        state = isCancelled() ? TaskState.CANCELLED : TaskState.FAILED;
                        return null;
                    }
                } else {
                    playlist.items.add(new AudioItem(type, files[i], titles[i], descriptions[i], null, 0, null, null));
                }
            }
        }
        // A cancel that comes after the last entry is read still discards the result.
        if (isCancelled()) {
            return null;
        }
        state = TaskState.DONE;
        return playlist;
    }

    private boolean expandFeed(Playlist playlist, String url) {
        HttpURLConnection connection = null;
        try {
            // Connect timeout 30 s, read timeout 60 s; an HTTP status of 400 or above comes back
            // as an IOException and fails the feed.
            connection = HttpHelper.openConnection(url, FEED_TYPES, null, 30000, 60000);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(connection.getInputStream(), null);
            String channelTitle = null;
            List<String> categories = new ArrayList<String>();
            Map<String, String> item = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked on each parse event, so a cancel stops a long feed part way through.
                if (isCancelled()) {
                    return false;
                }
                String name = parser.getName();
                boolean itunes = ITUNES.equals(parser.getNamespace());
                if (event == XmlPullParser.END_TAG) {
                    // Only at an item's end tag is the episode added, once all its fields have
                    // been gathered.
                    if ("item".equals(name) && item != null) {
                        addEpisode(playlist, item, channelTitle);
                        item = null;
                    } else if ("image".equals(name) && !itunes) {
                        inImage = false;
                    }
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name)) {
                    item = new HashMap<String, String>();
                } else if ("enclosure".equals(name) && item != null) {
                    item.put("enclosure", parser.getAttributeValue(null, "url"));
                    item.put("type", parser.getAttributeValue(null, "type"));
                } else if ("image".equals(name)) {
                    // The itunes:image href gives the channel image only when it sits outside any
                    // item; a plain RSS image block instead marks inImage so its url child is
                    // used.
                    if (itunes && item == null) {
                        playlist.image = Uri.parse(parser.getAttributeValue(null, "href"));
                    }
                    inImage = !itunes;
                } else if (itunes && "category".equals(name)) {
                    if (item == null) {
                        categories.add(parser.getAttributeValue(null, "text"));
                    }
                } else if (name.matches("title|description|summary|pubDate|author|duration|url|category")) {
                    // nextText reads the element's text and leaves the parser on its end tag.
                    String text = parser.nextText().trim();
                    if (item != null) {
                        // Inside an item, itunes tags are stored with an "itunes:" prefix, so
                        // itunes:author and plain author are kept apart.
                        item.put(itunes ? "itunes:" + name : name, text);
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            playlist.image = Uri.parse(text);
                        }
                    } else if ("title".equals(name)) {
                        channelTitle = text;
                    } else if ("description".equals(name)) {
                        playlist.description = text;
                    } else if ("author".equals(name)) {
                        playlist.author = text;
                    } else if ("category".equals(name)) {
                        categories.add(text);
                    }
                }
            }
            // The playlist's category list is replaced only when the feed names at least one
            // category.
            if (!categories.isEmpty()) {
                playlist.category = categories;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The connection is released on success, failure and cancel alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * An episode without an author of its own takes the channel's.
     */
    private static void addEpisode(Playlist playlist, Map<String, String> item, String channelTitle) {
        String type = item.get("type");
        String enclosure = item.get("enclosure");
        // Items without an enclosure URL or with a non-audio type are dropped, so a video or text
        // item adds nothing.
        if (enclosure == null || type == null || !type.startsWith("audio/")) {
            return;
        }
        // The plain description wins over itunes:summary; with neither, the description is null.
        String description = item.containsKey("description") ? item.get("description") : item.get("itunes:summary");
        // Author falls back from itunes:author to author to the channel's author.
        String author = item.containsKey("itunes:author") ? item.get("itunes:author")
                : item.containsKey("author") ? item.get("author") : playlist.author;
        playlist.items.add(new AudioItem(TrackType.REMOTE_AUDIO, enclosure, item.get("title"), description,
                item.get("pubDate"), parseDuration(item.get("itunes:duration")), author, channelTitle));
    }

    /**
     * itunes:duration in seconds: "hh:mm:ss", "mm:ss" or "ss". Unreadable gives 0.
     */
    private static int parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        int seconds = 0;
        try {
            // Each part shifts the running total by 60: "1:02:03" gives 1, then 62, then 3723;
            // "90" gives 90, and "1:xx" returns 0.
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
