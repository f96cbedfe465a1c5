/*
 * Robolectric tests of the album list screen. Each test builds and sets up its own MainActivity,
 * drives it through list clicks, menu items and the shadow connectivity service, then checks the
 * started intents, dialogs and toasts. They also check the lines logged under the Tracker tag. The
 * helpers read those shadows, and logs is shared with PlayerActivityTest, which compares banner
 * lifecycle lines logged under AdView.
 */
package evtalix.app.version.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance of the class for each test, so these fields give every test a
     * freshly created, started and resumed activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private final MainActivity activity = controller.setup().get();

    private void idle() {
        // Runs the tasks queued on the main looper that are due at the current fake clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickAlbum(int position) {
        ListView list = activity.findViewById(R.id.listViewM);
        // Passing a null view and the position as id fires the list's item-click listener the way
        // a tap would, without a laid-out row.
        list.performItemClick(null, position, position);
    }

    private void setNetwork(NetworkInfo info) {
        // A null NetworkInfo makes the shadow report no active network; one test passes a
        // disconnected network instead.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    /**
     * Collects the messages logged under tag, in the order they were logged. It is package-visible
     * so PlayerActivityTest can check the AdView lines.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private CharSequence progressMessage() {
        // Expects the latest dialog to be a ProgressDialog; any other dialog type makes the cast
        // throw.
        return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage();
    }

    private void assertStarted(String action, String data) {
        // Each call takes one intent off the queue of started activities, so calls must follow the
        // order of the actions that started them.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }

    // Jobs 2 and 9 (interstitial) of JOBS.md
    @Test
    public void albumClickOpensPlayerThroughLoadedInterstitialThenAtOnce() {
        // Runs the queued main-looper work first, so the interstitial is loaded before the check.
        idle();
        assertTrue(activity.interstitialAd.isLoaded());

        // Per the assertions, position p holds Album 11 - p: position 0 gives Album 11, position 3
        // gives Album 8.
        clickAlbum(0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("position", -1));
        assertEquals("Album 11", player.getStringExtra("titre_album"));
        assertEquals("Chargement de l'album Album 11", progressMessage().toString());
        // Showing the interstitial used it up. The second click finds a new one loading and opens
        // the player straight away without waiting for it.
        assertFalse(activity.interstitialAd.isLoaded());

        clickAlbum(3);
        assertTrue(activity.interstitialAd.isLoading());
        player = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, player.getIntExtra("position", -1));
        assertEquals("Album 8", player.getStringExtra("titre_album"));
    }

    // Job 3 of JOBS.md
    @Test
    public void withoutNetworkAlbumRateAndFacebookShowTheNoNetworkDialog() {
        // With no active network, the album click and the rate and fb menu items each stop at the
        // same dialog. reset clears the latest dialog, so each check sees the dialog from its own
        // action.
        setNetwork(null);
        clickAlbum(0);
        assertEquals("Aucune connexion Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("Aucune connexion Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.action_fb);
        assertEquals("Aucune connexion Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // None of the three started an activity or sent a tracker event.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logs("Tracker").stream().noneMatch(m -> m.contains("event")));
    }

    @Test
    public void aNetworkThatIsNotConnectedCountsAsNone() {
        // A network that exists but is DISCONNECTED must be treated like having no network at all.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        clickAlbum(0);
        assertEquals("Aucune connexion Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Job 4 of JOBS.md
    @Test
    public void shareOpensAChooserAndSendsAnEvent() {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share intent comes wrapped in a chooser, so its subject and body are read back from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Partager via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Une application d'albums", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.txtShareBody), share.getStringExtra(Intent.EXTRA_TEXT));
        // The expected line carries the tracking id, the screen name and the event's category and
        // action.
        assertTrue(logs("Tracker").contains(
                "tid=UA-00000000-1 screen=Screen~MainActivity {type=event, category=Action, action=Share}"));
    }

    // Job 5 of JOBS.md
    @Test
    public void rateShowsLoadingSendsAnEventAndOpensTheMarket() {
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("Ouverture de la boutique…", progressMessage().toString());
        // Index 1, because index 0 holds the screen view sent when setup resumed the activity.
        assertTrue(logs("Tracker").get(1).endsWith("action=Rate}"));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=evtalix.app.version.one");
    }

    // Job 6 of JOBS.md
    @Test
    public void facebookShowsLoadingSendsAnEventAndOpensTheApp() {
        shadowOf(activity).clickMenuItem(R.id.action_fb);
        assertEquals("Ouverture de Facebook…", progressMessage().toString());
        assertTrue(logs("Tracker").get(1).endsWith("action=Facebook}"));
        assertStarted(Intent.ACTION_VIEW, "fb://page/100000000000001");
    }

    // Job 7 of JOBS.md
    @Test
    public void contactOpensAnEmailChooserToTheDeveloper() {
        shadowOf(activity).clickMenuItem(R.id.action_contact);
        // The email intent is also wrapped in a chooser; its type and first recipient are read
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Envoyer avec", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("contact@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void withoutAnAppForThemLinksFallBackToTheWebAndContactToAToast() {
        // With checkActivities(true), starting an intent that nothing resolves throws. Only the
        // two web links registered below to a browser entry can open, so rate and fb must fall
        // back to them, and contact, with no mail handler, must end in a toast.
        shadowOf(app).checkActivities(true);
        String[] webLinks = {"https://play.google.com/store/apps/details?id=evtalix.app.version.one",
                "https://www.facebook.com/100000000000001"};
        for (String link : webLinks) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        }
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertStarted(Intent.ACTION_VIEW, webLinks[0]);
        shadowOf(activity).clickMenuItem(R.id.action_fb);
        assertStarted(Intent.ACTION_VIEW, webLinks[1]);
        shadowOf(activity).clickMenuItem(R.id.action_contact);
        assertEquals("Aucune application de messagerie installée", ShadowToast.getTextOfLatestToast());
    }

    // Job 8 of JOBS.md
    @Test
    public void everyResumeSendsAScreenViewThroughTheOneTracker() {
        // setup resumed once and pause().resume() resumes again, so exactly two identical screen
        // views are logged.
        controller.pause().resume();
        assertEquals(List.of("tid=UA-00000000-1 screen=Screen~MainActivity {type=screenview}",
                "tid=UA-00000000-1 screen=Screen~MainActivity {type=screenview}"), logs("Tracker"));
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Compared with == so that both activities must hold the very same tracker object, not an
        // equal one.
        assertTrue(((AnalyticsApplication) second.getApplication()).getTracker()
                == ((AnalyticsApplication) activity.getApplication()).getTracker());
    }
}
