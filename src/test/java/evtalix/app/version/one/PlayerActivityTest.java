/*
 * Robolectric tests of the player screen, run against AlbumServer. That rule serves the album
 * files on localhost and gives every listed track a three-minute length in the shadow MediaPlayer.
 * open starts PlayerActivity for an album position and title, builds a RoboMenu for the options
 * items, and waits until the playlist arrives or a dialog appears. The fake clock moves only when
 * idle advances it, so playback positions, track ends and seek-bar updates follow the durations
 * passed to idle. Each open call replaces controller, activity and menu.
 */
package evtalix.app.version.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The rule starts the server before each test and stops it after, so the playlist and track
     * addresses resolve to this machine.
     */
    @Rule
    public final AlbumServer albumServer = new AlbumServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private RoboMenu menu;

    private PlayerActivity open(int position, String title) {
        // The position and titre_album extras select the album and the title shown in the player.
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra("position", position).putExtra("titre_album", title);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        menu = new RoboMenu(activity);
        // The RoboMenu receives the activity's options items, so select can later find them by id.
        activity.onCreateOptionsMenu(menu);
        awaitPlaylist();
        return activity;
    }

    private void awaitPlaylist() {
        ListView list = activity.findViewById(R.id.listViewP);
        // Polls up to 1000 times, 10 ms apart in real time (about ten seconds), because setup
        // returns before the playlist arrives. Each pass runs the main-looper tasks the loader has
        // posted, and the loop stops early once the list has an adapter or an alert dialog shows,
        // such as the no-network dialog.
        for (int i = 0; i < 1000 && list.getAdapter() == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            LockSupport.parkNanos(10_000_000);
            idle(Duration.ZERO);
        }
    }

    private void click(int id) {
        // performClick runs the listener at once; idling afterwards runs whatever it posted, such
        // as the prepared callback.
        activity.findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    private void clickTrack(int position) {
        ListView list = activity.findViewById(R.id.listViewP);
        list.performItemClick(null, position, position);
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        // Advances the main looper's fake clock by duration and runs every task due by then;
        // Duration.ZERO runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void select(int id) {
        // Calls the handler directly with the RoboMenu item, since there is no action bar to tap.
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Job 10 of JOBS.md
    @Test
    public void opensTheAlbumPlaylistOfItsPosition() {
        open(0, "Album 11");
        assertEquals("Lecteur : Album 11", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.listViewP);
        // Album 11, at position 0, has ten tracks, and titles take the form "n- name" with n
        // counting from 1, so row 0 reads "1- Morceau 1".
        assertEquals(10, list.getAdapter().getCount());
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("1- Morceau 1", first.getText().toString());
        assertEquals("http://localhost:18611/album_11/morceau_10.mp3", activity.mediaItems[9].getUrl());

        // The latch makes the server hold each answer until countDown or five seconds. The empty
        // list right after setup shows that onCreate did not wait for the server.
        albumServer.answers = new CountDownLatch(1);
        activity = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("position", 10).putExtra("titre_album", "Album 1")).setup().get();
        list = activity.findViewById(R.id.listViewP);
        assertNull("onCreate waited for the album server", list.getAdapter());
        albumServer.answers.countDown();
        awaitPlaylist();
        // Position 10 is Album 1, which has three tracks.
        assertEquals(3, list.getAdapter().getCount());
    }

    // Job 11 of JOBS.md
    @Test
    public void playPreparesStartsAndShowsTheTrack() {
        open(0, "Album 11");
        // Clicked without idling, so the status still shows the opening state before preparation
        // completes.
        activity.findViewById(R.id.buttonPlay).performClick();
        assertEquals("1- Morceau 1 ouverture…", text(R.id.mediaNowPlaying));
        idle(Duration.ZERO);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("1- Morceau 1 en lecture", text(R.id.mediaNowPlaying));
        // TRACK_MS is 180 000 ms, shown as minutes and seconds, 03:00; the seek bar's maximum is
        // the duration in milliseconds.
        assertEquals("03:00", text(R.id.totalTime));
        assertEquals(AlbumServer.TRACK_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(activity.findViewById(R.id.buttonPause).isEnabled());

        clickTrack(2);
        assertEquals("3- Morceau 3 en lecture", text(R.id.mediaNowPlaying));
        // Fires a buffering-start notice directly, which the status must reflect for the current
        // track, here index 2.
        shadowOf(activity.mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("3- Morceau 3 mise en mémoire tampon…", text(R.id.mediaNowPlaying));
    }

    // Job 12 of JOBS.md
    @Test
    public void pauseKeepsThePositionAndPlayResumesThere() {
        open(0, "Album 11");
        click(R.id.buttonPlay);
        MediaPlayer player = activity.mediaPlayer;
        // Thirty fake seconds of playback before pausing; the ten more seconds while paused must
        // not move the position.
        idle(Duration.ofSeconds(30));
        click(R.id.buttonPause);
        assertFalse(player.isPlaying());
        assertEquals("1- Morceau 1 en pause", text(R.id.mediaNowPlaying));
        int paused = player.getCurrentPosition();
        idle(Duration.ofSeconds(10));
        click(R.id.buttonPlay);
        // Play after pause must resume the same MediaPlayer rather than prepare a new one.
        assertSame(player, activity.mediaPlayer);
        assertTrue(player.isPlaying());
        assertEquals(paused, player.getCurrentPosition());
    }

    // Job 13 of JOBS.md
    @Test
    public void nextAndPreviousWrapAroundTheList() {
        open(10, "Album 1");
        // Album 1 has tracks 0 to 2. Next from 0 gives 1, previous twice gives 0 and then wraps to
        // 2, and next from 2 wraps back to 0 and keeps playing.
        click(R.id.buttonNext);
        assertEquals(1, activity.currentIndex);
        click(R.id.buttonPrevious);
        click(R.id.buttonPrevious);
        assertEquals(2, activity.currentIndex);
        assertEquals("3- Morceau 3 en lecture", text(R.id.mediaNowPlaying));
        click(R.id.buttonNext);
        assertEquals(0, activity.currentIndex);
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    // Job 14 of JOBS.md
    @Test
    public void seekDragMovesPlaybackAndTheBarFollowsIt() {
        open(0, "Album 11");
        click(R.id.buttonPlay);
        idle(Duration.ofSeconds(5));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar follows playback: after 5 s of fake time its progress is 5 000 ms and the label
        // reads 00:05.
        assertEquals(5_000, bar.getProgress());
        assertEquals("00:05", text(R.id.currentTime));

        // Starting a drag pauses playback. A user change to 65 000 ms updates the time label, and
        // once the drag stops, playback runs again from 65 s.
        activity.onStartTrackingTouch(bar);
        assertFalse(activity.mediaPlayer.isPlaying());
        activity.onProgressChanged(bar, 65_000, true);
        idle(Duration.ZERO);
        assertEquals("01:05", text(R.id.currentTime));
        activity.onStopTrackingTouch(bar);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(65, activity.mediaPlayer.getCurrentPosition() / 1000);
    }

    /**
     * After the pause button, a drag still moves the position but does not restart playback; the
     * next play starts from the dragged point.
     */
    @Test
    public void aDragAfterThePauseButtonKeepsTheTrackPaused() {
        open(0, "Album 11");
        click(R.id.buttonPlay);
        click(R.id.buttonPause);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        activity.onStartTrackingTouch(bar);
        activity.onProgressChanged(bar, 65_000, true);
        idle(Duration.ZERO);
        activity.onStopTrackingTouch(bar);
        assertFalse(activity.mediaPlayer.isPlaying());
        click(R.id.buttonPlay);
        assertEquals(65, activity.mediaPlayer.getCurrentPosition() / 1000);
    }

    // Job 15 of JOBS.md
    @Test
    public void endOfTrackAdvancesWrapsStopsOrRepeatsAsTheMenuSets() {
        open(10, "Album 1");
        // Track 2 is the album's last, so one full track length later the player has wrapped to
        // index 0 and is playing.
        clickTrack(2);
        idle(Duration.ofMillis(AlbumServer.TRACK_MS));
        assertEquals(0, activity.currentIndex);
        assertTrue(activity.mediaPlayer.isPlaying());

        // Turning auto-play off flips the menu title and shows a toast; the next track end then
        // leaves index 0 stopped.
        select(R.id.action_lecture_auto_stop);
        assertEquals("Activer la lecture automatique", menu.findItem(R.id.action_lecture_auto_stop).getTitle());
        assertEquals("Lecture automatique arrêtée", ShadowToast.getTextOfLatestToast());
        idle(Duration.ofMillis(AlbumServer.TRACK_MS));
        assertEquals(0, activity.currentIndex);
        assertFalse(activity.mediaPlayer.isPlaying());

        select(R.id.action_repetition);
        assertEquals("Arrêter la répétition", menu.findItem(R.id.action_repetition).getTitle());
        assertEquals("Répétition activée", ShadowToast.getTextOfLatestToast());
        // The stopped player reaches no further track end by time, so the end-of-track callback is
        // fired directly to test repeat.
        shadowOf(activity.mediaPlayer).invokeCompletionListener();
        idle(Duration.ZERO);
        assertEquals(0, activity.currentIndex);
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void repeatComesBeforeAutoAdvance() {
        open(10, "Album 1");
        select(R.id.action_repetition);
        click(R.id.buttonPlay);
        idle(Duration.ofMillis(AlbumServer.TRACK_MS));
        assertEquals(0, activity.currentIndex);
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    // Job 16 of JOBS.md
    @Test
    public void volumeDialogSetsTheMusicStream() {
        open(0, "Album 11");
        select(R.id.action_volume);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The dialog's view is the volume SeekBar. Its maximum matches the music stream's, and
        // moving it sets that stream's volume at once.
        SeekBar volume = (SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // Job 17 of JOBS.md
    @Test
    public void ringingAndOffHookCallsPausePlayback() {
        open(0, "Album 11");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        // Both the ringing and the off-hook states must pause playback; the state returns to IDLE
        // between rounds before play starts again.
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            click(R.id.buttonPlay);
            idle(Duration.ofSeconds(1));
            shadowOf(telephony).setCallState(state);
            assertFalse(activity.mediaPlayer.isPlaying());
            assertEquals("1- Morceau 1 en pause", text(R.id.mediaNowPlaying));
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        }
    }

    // Job 18 of JOBS.md
    @Test
    public void aPlayerErrorResetsAndShowsTheErrorDialog() {
        open(0, "Album 11");
        click(R.id.buttonPlay);
        // A player error must release the player (the field becomes null), show the dialog, mark
        // the track stopped and disable pause.
        shadowOf(activity.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(activity.mediaPlayer);
        assertEquals("Impossible de lire ce morceau", dialogMessage());
        assertEquals("1- Morceau 1 arrêté", text(R.id.mediaNowPlaying));
        assertFalse(activity.findViewById(R.id.buttonPause).isEnabled());

        ShadowAlertDialog.reset();
        // A player whose start throws shows that a start failing after a drag ends the same way as
        // a reported player error.
        activity.mediaPlayer = new MediaPlayer() {
            @Override
            public void start() {
                throw new IllegalStateException("start");
            }
        };
        activity.onStopTrackingTouch(activity.findViewById(R.id.seekbar));
        assertNull(activity.mediaPlayer);
        assertEquals("Impossible de lire ce morceau", dialogMessage());
    }

    // Job 18 (no network) of JOBS.md
    @Test
    public void withoutAConnectedNetworkNothingPlays() {
        open(0, "Album 11");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Setting null removes the active network, so play must show the dialog; a disconnected
        // network must block a track click too.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(R.id.buttonPlay);
        assertEquals("Aucune connexion Internet", dialogMessage());
        ShadowAlertDialog.reset();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        clickTrack(1);
        assertEquals("Aucune connexion Internet", dialogMessage());
        assertNull(activity.mediaPlayer);

        ShadowAlertDialog.reset();
        // Stopping the server early makes the playlist request fail, so opening Album 1 ends at
        // the dialog instead of a playlist.
        albumServer.after();
        open(10, "Album 1");
        assertEquals("Aucune connexion Internet", dialogMessage());
    }

    @Test
    public void statusAndTimesForTwoDigitTracksAndHourLongOnes() {
        open(0, "Album 11");
        // Gives track 10 a length of 3 725 000 ms. That is 3 725 s, or 1 h 2 min 5 s, so the total
        // switches to hours, minutes and seconds (01:02:05), and the status shows the two-digit
        // number 10.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.mediaItems[9].getUrl()),
                new ShadowMediaPlayer.MediaInfo(3_725_000, 0));
        clickTrack(9);
        assertEquals("10- Morceau 10 en lecture", text(R.id.mediaNowPlaying));
        assertEquals("01:02:05", text(R.id.totalTime));
    }

    // Job 19 of JOBS.md
    @Test
    public void backReleasesThePlayerAndCloses() {
        open(0, "Album 11");
        click(R.id.buttonPlay);
        MediaPlayer player = activity.mediaPlayer;
        // Both key-down and key-up are sent, as a real back press would; the player must be
        // released (shadow state END) and the activity finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(activity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(activity.isFinishing());
    }

    // Job 9 (banners) of JOBS.md
    @Test
    public void bannersLoadOnBothScreensAndFollowTheirLifecycle() {
        // Runs a full main-screen lifecycle and then a player one. Each banner logs load, resume,
        // pause and destroy, so the AdView log holds that sequence twice in order.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        open(0, "Album 11");
        controller.pause().stop().destroy();
        List<String> screen = List.of("loadAd AdRequest[EMULATOR, TEST-DEVICE-0001]", "resume", "pause", "destroy");
        List<String> both = new ArrayList<>(screen);
        both.addAll(screen);
        assertEquals(both, MainActivityTest.logs("AdView"));
    }
}
