/*
 * Binds an array of MediaItem values to playlist rows. getView reuses the recycled row or inflates
 * the constructor's layout, then writes the item's title into the mediaTitle TextView, which that
 * layout must contain.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import evtalix.app.version.one.R;

/**
 * Shows each track of the playlist as a row of the given layout with its title.
 */
public class MediaListAdapter extends ArrayAdapter<MediaItem> {
    private final int layoutResourceId;

    public MediaListAdapter(Context context, int layoutResourceId, MediaItem[] mediaItems) {
        super(context, layoutResourceId, mediaItems);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Only a missing row is inflated; a recycled one keeps its views and just gets the new
        // title.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ((TextView) row.findViewById(R.id.mediaTitle)).setText(getItem(position).title);
        return row;
    }
}
