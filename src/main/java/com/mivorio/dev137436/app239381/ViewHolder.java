/*
 * Holds a list row's child views so getView can reuse them without repeated lookups.
 */
package com.mivorio.dev137436.app239381;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
    TextView title;
    TextView description;
    TextView status;
    TextView date;
    ImageView playMarker;
}
