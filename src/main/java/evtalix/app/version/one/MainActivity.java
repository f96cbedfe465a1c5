package evtalix.app.version.one;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;

import unnamed.Album;
import unnamed.AlbumAdapter;

/**
 * Lists the albums and opens one only when a network is up, showing an interstitial ad first when
 * one is ready. It also reports screen views and menu actions to analytics.
 */
public class MainActivity extends AppCompatActivity {
    //Variable for the banner AdView
    private AdView adView;

    //Variable for the welcome listView
    private ListView listView;

    //Variable for the albums
    private Album albums[];

    //Variable for the GA tracker
    private Tracker tracker;

    //Screen name for GA
    private final String screenName = "MainActivity";

    //Dialog for the wait
    private ProgressDialog progressDialog;

    //Variable for the progress dialog
    private boolean progressShown = false;

    //Interstitial ad object
    InterstitialAd interstitialAd;

    //Selected position for album
    int selectedPosition;

    /**
    * Method called when an album is clicked
    * @param position
     *              Position of the clicked album
    */
    private void showAlbumLoading(int position)
    {
        // The position must index albums. List clicks satisfy this because the adapter is built
        // from the same array.
        progressDialog = ProgressDialog.show(this, getString(R.string.chargement), getString(R.string.corps_chargement_album) + " " + albums[position].titreAlbum, true);
        progressShown = true;
    }

    /**
    * Method called when Facebook or rate the app is clicked
    * @param message
     *              Message to be displayed on the progress dialog
    */
    private void showLoading(String message)
    {
        progressDialog = ProgressDialog.show(this, getString(R.string.chargement), message, true);
        progressShown = true;
    }

    /**
    * Opens PlayerActivity with the passed position as parameter
    * @param position
     *              Position of album to be opened
     */
    private void openPlayer(int position)
    {
        Intent playerIntent = new Intent(MainActivity.this, PlayerActivity.class);
        // PlayerActivity receives an index into albums in the order setupAlbums builds it, so 0 is
        // album11 and 10 is album1.
        playerIntent.putExtra("position", position);
        playerIntent.putExtra("titre_album", albums[position].titreAlbum);
        // An already running PlayerActivity is brought forward instead of being created again. In
        // that case it receives these extras through onNewIntent rather than onCreate.
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(playerIntent);
    }

    /**
     * Send event with category action with the passed value
     * @param eventAction
     *              Used action param for the event
     */
    private void sendEvent(String eventAction)
    {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(eventAction);
        // tracker is set by initTracker in onCreate, so this must not run before then.
        tracker.send(builder.build());
    }

    /**
     * Hides the permanent menu key
     * Makes the hidden button softkey works without menu
     */
    private void disablePermanentMenuKey ()
    {
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            // This reads a private platform field by reflection. If the field is absent, the
            // exception is swallowed below and the menu key behaviour stays as it was.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                // With this set to false, the action bar shows its overflow button even on devices
                // that have a hardware menu key.
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }
    }

    /**
     * Loads the banner ad
     */
    private void loadBannerAd()
    {
        // This needs R.id.adView from activity_main, so setContentView must run first.
        adView = findViewById(R.id.adView);
        // Register the test devices
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)            // All emulators
                .addTestDevice(getString(R.string.testDevice))
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * Creates an interstitial ad instance
     * @return The created ad
     */
    private InterstitialAd createInterstitial() {
        InterstitialAd adInterstitial = new InterstitialAd(this);
        adInterstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        adInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
                // The player starts as soon as the ad opens, so it is waiting behind the ad. This
                // reads the position stored by the most recent list click.
                showAlbumLoading(selectedPosition);
                openPlayer(selectedPosition);
            }
        });

        return adInterstitial;
    }

    /**
     * Loads an interstitial ad request
     */
    final void loadInterstitialRequest()
    {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)        // All emulators
                .addTestDevice(getString(R.string.testDevice))
                .build();
        // interstitialAd must already exist, which is why onCreate calls createInterstitial before
        // this.
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows interstitial ad if available or opens player
     */
    final void showInterstitialOrPlay()
    {
        // An ad that is still loading is not waited for. The album opens at once, and the ad can
        // show on a later click.
        if(interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
        else
        {
            showAlbumLoading(selectedPosition);
            openPlayer(selectedPosition);
        }
    }

    /**
     * Initializes the albums
     */
    private void setupAlbums()
    {
        // The order here sets the position of each album in the list and the index sent to
        // PlayerActivity. Reordering changes which album each index opens.
        albums = new Album[]{
                new Album(R.drawable.album11, getString(R.string.album_11), getString(R.string.date_11)),
                new Album(R.drawable.album10, getString(R.string.album_10), getString(R.string.date_10)),
                new Album(R.drawable.album9, getString(R.string.album_9), getString(R.string.date_9)),
                new Album(R.drawable.album8, getString(R.string.album_8), getString(R.string.date_8)),
                new Album(R.drawable.album7, getString(R.string.album_7), getString(R.string.date_7)),
                new Album(R.drawable.album6, getString(R.string.album_6), getString(R.string.date_6)),
                new Album(R.drawable.album5, getString(R.string.album_5), getString(R.string.date_5)),
                new Album(R.drawable.album4, getString(R.string.album_4), getString(R.string.date_4)),
                new Album(R.drawable.album3, getString(R.string.album_3), getString(R.string.date_3)),
                new Album(R.drawable.album2, getString(R.string.album_2), getString(R.string.date_2)),
                new Album(R.drawable.album1, getString(R.string.album_1), getString(R.string.date_1))
         };

        AlbumAdapter adapter = new AlbumAdapter(this, R.layout.list_row_album, albums);
        listView.setAdapter(adapter);
    }

    /**
     * Sets up the album list click listener
     */
    private void setupListListener()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Without a network nothing opens, and selectedPosition keeps its previous value.
                if(isNetworkAvailable())
                {
                    selectedPosition = position;

                    //Requests an ad if none is loading or loaded
                    if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                        loadInterstitialRequest();
                    }
                    showInterstitialOrPlay();

                }
                else
                {
                    showNoNetworkDialog();
                }
            }

        });
    }

    /**
     * Inits the Google Analytics tracker
     */
    private void initTracker()
    {
        // The cast requires AnalyticsApplication to be the application class; otherwise it throws
        // ClassCastException.
        tracker = ((AnalyticsApplication) this.getApplication()).getTracker();
    }

    /**
     * Shows an intent for sharing the link to the app
     */
    private void shareApp()
    {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String link = getString(R.string.txtShareBody);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txtSubject));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.txtShareVia)));
    }

    /**
     * Starts activity for rating the app on the market
     */
    private void rateApp()
    {
        try {
            // This tries the store app's market: scheme first. If no activity handles it, the
            // catch falls back to the web page for the same package.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getString(R.string.namePACKAGE)));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.namePACKAGE)));
            startActivity(rateIntent);
        }
    }

    /**
     * Opens the Facebook page
     */
    private void openFacebook()
    {
        try {
            // The in-app link is tried first. If no activity handles it, the catch opens the
            // browser link.
            Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.lienPageFacebookOnApp)));
            startActivity(fbIntent);
        } catch (ActivityNotFoundException e) {
            Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.lienPageFacebookOnBrowser)));
            startActivity(fbIntent);
        }
    }

    /**
     * Shows an intent for sending an email to the developer
     */
    private void sendEmail()
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String[] recipients = {getString(R.string.my_email)};
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.send_with)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks whether the network is available or not
     * @return True if it is, false otherwise
     */
    final boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null value means there is no active network at all.
        if (networkInfo == null) { return false; }
        else if(!networkInfo.isConnected()) { return false; }
        else
            return networkInfo.isAvailable();
    }

    /**
     * Shows a no internet connection dialog
     */
    final void showNoNetworkDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title1));
        builder.setMessage(getString(R.string.message1));

        //Bouton positif sans action particulière
        builder.setPositiveButton(getString(R.string.positiveButton1), null);

        //On affiche de la boite de dialogue
        builder.create();
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The layout comes before findViewById, the interstitial is created and
        // requested before the click listener can use it, and the tracker is set before menu
        // actions and onResume send hits.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        disablePermanentMenuKey();
        loadBannerAd();

        interstitialAd = createInterstitial();
        loadInterstitialRequest();

        listView = findViewById(R.id.listViewM);

        setupAlbums();

        initTracker();

        setupListListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (progressShown)
        {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share:
                sendEvent("Share");
                shareApp();
                break;
            case R.id.action_rate:
                // Only rate and Facebook need a network; share and contact skip this check.
                if(isNetworkAvailable())
                {
                    // The loading dialog is shown before leaving the app, and onStop or onResume
                    // dismisses it.
                    showLoading(getString(R.string.corps_chargement_rate));
                    sendEvent("Rate");
                    rateApp();
                }
                else
                {
                    showNoNetworkDialog();
                }
                break;
            case R.id.action_fb:
                if(isNetworkAvailable())
                {
                    showLoading(getString(R.string.corps_chargement_fb));
                    sendEvent("Facebook");
                    openFacebook();
                }
                else
                {
                    showNoNetworkDialog();
                }
                break;
            case R.id.action_contact:
                sendEmail();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(screenName, "Setting Screen name: " + screenName);
        // This tracks the screen as, for example, "Screen~MainActivity".
        tracker.setScreenName("Screen~" + screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        if (adView != null) {
            adView.resume();
        }
        // This clears the loading dialog when the user returns from the player, the store or
        // Facebook. progressShown is never set back to false, so once any dialog has been shown,
        // every later resume dismisses the most recent one.
        if (progressShown)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // This dismisses the dialog while the activity leaves the foreground, so it is not still
        // showing when the user comes back.
        if (progressShown)
        {
            progressDialog.dismiss();
        }
        super.onStop();
    }
}
