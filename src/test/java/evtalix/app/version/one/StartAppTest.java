/*
 * Finds the launcher activity by querying the package manager for a MAIN/LAUNCHER intent limited
 * to the app's package, then loads that class by name. The test therefore follows whatever the
 * manifest declares rather than naming MainActivity. After idling the main looper, it checks for
 * eleven albums and the first row's cover, then prints the title, the activity's simple name and
 * each row's title and date.
 */
package evtalix.app.version.one;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, as a launcher would: the activity that the
 * manifest declares for MAIN/LAUNCHER comes up, and its album list is printed.
 * README: mvn -q test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Rule
    public final AlbumServer albumServer = new AlbumServer();

    // Job 1 of JOBS.md
    @Test
    public void launcherShowsTheAlbums() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; if no activity matched, the list is empty and get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs the work posted during setup, so the album list is filled before it is read.
        shadowOf(activity.getMainLooper()).idle();

        ListView albums = activity.findViewById(R.id.listViewM);
        assertEquals(11, albums.getAdapter().getCount());
        View first = albums.getAdapter().getView(0, null, albums);
        ImageView cover = first.findViewById(R.id.albumCover);
        // Row 0 is Album 11, so its cover must have been created from the album11 drawable.
        assertEquals(R.drawable.album11, shadowOf(cover.getDrawable()).getCreatedFromResId());
        System.out.println(activity.getTitle() + " (" + type.getSimpleName() + ")");
        for (int i = 0; i < albums.getAdapter().getCount(); i++) {
            // Each row is built with a null convertView, so it is freshly inflated rather than
            // read off the screen.
            View row = albums.getAdapter().getView(i, null, albums);
            System.out.println("  " + ((TextView) row.findViewById(R.id.albumTitle)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.albumDate)).getText());
        }
    }
}
