/*
 * Binds an array of Album values to list rows. getView reuses the recycled row when the list
 * passes one, and otherwise inflates the layout given to the constructor. It then fills the cover,
 * title and date views from the album at that position. The layout must hold an ImageView
 * albumCover and TextViews albumTitle and albumDate.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evtalix.app.version.one.R;

/**
 * Shows each album as a row of the given layout with its cover, title and date.
 */
public class AlbumAdapter extends ArrayAdapter<Album> {
    /**
     * The row layout to inflate when the list has no recycled row to hand over; the same id is
     * also given to the superclass.
     */
    private final int layoutResourceId;

    public AlbumAdapter(Context context, int layoutResourceId, Album[] albums) {
        super(context, layoutResourceId, albums);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A non-null convertView is a row this adapter inflated earlier, so it already has the
        // three views and only needs new values.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        Album album = getItem(position);
        ((ImageView) row.findViewById(R.id.albumCover)).setImageResource(album.imageAlbum);
        ((TextView) row.findViewById(R.id.albumTitle)).setText(album.titreAlbum);
        ((TextView) row.findViewById(R.id.albumDate)).setText(album.dateAlbum);
        return row;
    }
}
