/*
 * Supplies list rows for a Playlist, inflating one row layout and caching its child views in a
 * ViewHolder stored as the row's tag. Each row shows the item title, a description built from
 * duration and text, and a marker for the current track that depends on player state. It also
 * shows the date relative to now when the date parses, and a cache status from an optional
 * AudioTrackInfo. setPlaylist and setStatusProvider swap a data source and call
 * notifyDataSetChanged so that visible rows rebind.
 */
package com.mivorio.dev137436.app239381;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistAdapter extends BaseAdapter {
    /**
     * This single layout is used for every row, matching the one view type reported below.
     */
    private final int rowLayout;
    private LayoutInflater inflater;
    /**
     * When true, descriptions are converted from HTML to plain text; otherwise they are shown as
     * given.
     */
    private boolean stripHtml;

    private Playlist playlist;

    /**
     * Optional source of per-item cache state and progress; when it is null, the status text is
     * cleared.
     */
    private AudioTrackInfo statusProvider;

    public PlaylistAdapter(Context context, Playlist playlist, AudioTrackInfo statusProvider) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.statusProvider = statusProvider;

            // The layout is fixed at construction and does not depend on the context.
            rowLayout = R.layout.podcast_list_row_podcast7039;

    }

    /**
     * Replacing the playlist triggers a rebind of every visible row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        notifyDataSetChanged();
    }

    public void setStatusProvider(AudioTrackInfo statusProvider) {
        this.statusProvider = statusProvider;

        notifyDataSetChanged();
    }

    /**
     * A null playlist yields an empty list.
     */
    public int getCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    /**
     * Ids are list positions, which hasStableIds reports as stable.
     */
    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Inflates a new row or reuses an old one, then binds it only when both the playlist and a
     * holder exist. A null item gets an error title and an empty description instead.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row has its child views looked up once and kept in the holder tag.
        if (convertView == null) {
                convertView = inflater.inflate(rowLayout, parent, false);

                if (convertView != null) {
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.description = (TextView) convertView.findViewById(R.id.description);
                    holder.playMarker = (ImageView) convertView.findViewById(R.id.play_marker);
                    holder.status = (TextView) convertView.findViewById(R.id.status);
                    holder.date = (TextView) convertView.findViewById(R.id.date);

                    convertView.setTag(holder);
                }

        } else {
            // A reused row must carry the ViewHolder tag set when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        if (playlist != null && holder != null) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                if (holder.title != null) {
                    holder.title.setText(item.getTitle());
                }

                if (holder.description != null) {
                    String durationText = "";
                    String descText = "";

                    // A duration of zero or less adds no duration text.
                    if (item.getDuration() > 0) {
                        durationText = DurationFormatter.formatDuration(item.getDuration());
                    }

                    if (item.getDescription() != null) {
                        if (stripHtml) {
                            descText = Html.fromHtml(item.getDescription()).toString();
                        } else {
                            descText = item.getDescription();
                        }
                    }

                    // The capacity covers both parts plus the three-character separator.
                    StringBuilder desc = new StringBuilder(durationText.length() + descText.length() + 3);

                    desc.append(durationText);

                    // The separator appears only when both parts are non-empty. With duration text
                    // d and description abc the result is "d - abc"; with no description it is
                    // just "d".
                    if (descText.length() > 0) {
                        if (durationText.length() > 0) {
                            desc.append(" - ");
                        }

                        desc.append(descText);
                    }

                    holder.description.setText(desc);
                }

                if (holder.playMarker != null) {

                        // Only the current index shows a marker, with separate indicators for
                        // stopped, paused and any other state. Other rows hide the marker but keep
                        // its space.
                        if (playlist.isCurrentIndex(position)) {
                            if (playlist.getState() == PlayerState.Stopped) {
                                holder.playMarker.setImageResource(R.drawable.indicator_current_track);
                            } else if (playlist.getState() == PlayerState.Paused) {
                                holder.playMarker.setImageResource(R.drawable.indicator_paused);
                            } else {
                                holder.playMarker.setImageResource(R.drawable.indicator_playing);
                            }

                            holder.playMarker.setVisibility(View.VISIBLE);
                        } else {
                            holder.playMarker.setVisibility(View.INVISIBLE);
                        }

                }

                if (holder.date != null) {
                    holder.date.setText(item.getDate());
                }

                // Show the date relative to now when it can be parsed, otherwise as given.
                if (item.getDate() != null && item.getDate().length() > 0) {
                    Date when = DateParser.parse(item.getDate());
                    Date now = new Date();

                    if (when != null) {
                        // Abbreviated span at minute resolution, measured against the current
                        // time.
                        holder.date.setText(DateUtils.getRelativeTimeSpanString(when.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                    } else {
                        holder.date.setText(item.getDate());
                    }
                }

                // The status is looked up from the provider by item URI and depends on the cache
                // state.
                if (holder.status != null && statusProvider != null) {
                    CacheState itemStatus = statusProvider.getItemStatus(item.getUri());

                    if (itemStatus == CacheState.PAUSED) {
                        Context context = holder.status.getContext();
                        int progress = statusProvider.getItemProgress(item.getUri());

                        // A positive progress shows the paused-at time, plus a percentage when the
                        // item has a duration. Progress is divided by 1000 first, so 90000 passes
                        // 90.
                        if (progress > 0) {
                            int duration = item.getDuration();

                            if (duration > 0) {
                                holder.status.setText(context.getString(R.string.paused_at_x_with_percent, DurationFormatter.formatTime(progress), DurationFormatter.formatProgress(progress / 1000, duration)));
                            } else {
                                holder.status.setText(context.getString(R.string.paused_at_x, DurationFormatter.formatTime(progress)));
                            }
                        } else {
                            holder.status.setText(itemStatus.getLabel(context));
                        }
                    } else if (itemStatus == CacheState.STOPPED) {
                        // Stopped items use the same paused-at text but show nothing when no
                        // progress is stored.
                        Context context = holder.status.getContext();
                        int progress = statusProvider.getItemProgress(item.getUri());

                        if (progress > 0) {
                            int duration = item.getDuration();

                            if (duration > 0) {
                                holder.status.setText(context.getString(R.string.paused_at_x_with_percent, DurationFormatter.formatTime(progress), DurationFormatter.formatProgress(progress / 1000, duration)));
                            } else {
                                holder.status.setText(context.getString(R.string.paused_at_x, DurationFormatter.formatTime(progress)));
                            }
                        } else {
                            holder.status.setText("");
                        }
                    } else if (itemStatus == CacheState.READY || itemStatus == CacheState.ERROR || itemStatus == CacheState.CANCELLED) {
                        // Ready, error and cancelled states show no status text.
                        holder.status.setText("");
                    } else {
                        // Any remaining state shows its own label.
                        holder.status.setText(itemStatus.getLabel(holder.status.getContext()));
                    }
                } else if (holder.status != null) {
                    holder.status.setText("");
                }
            } else {
                if (holder.title != null) {
                    holder.title.setText("Error: item " + position + " is null");
                }

                if (holder.description != null) {
                    holder.description.setText("");
                }
            }
        }

        return convertView;
    }
}
