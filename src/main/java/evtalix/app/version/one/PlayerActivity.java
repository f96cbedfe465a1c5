/*
 * Plays the streamed audio tracks of one album, with a playlist, transport buttons, a seek bar, a
 * volume dialog and a banner ad. The album's XML is fetched on a worker thread into mediaList and
 * turned into mediaItems on the main thread, and only then are the list and button handlers
 * attached. Starting or resuming a track from the list, the buttons or onCompletion goes through
 * playUrl. playUrl either builds and asynchronously prepares a new MediaPlayer or, when
 * savedPosition is set, seeks the current one and restarts it through onPrepared. The player
 * callbacks update the status text, the controls and the once-a-second progress loop, and
 * onCompletion repeats or advances according to the two menu toggles. mediaPlayer, currentIndex,
 * savedPosition and pausedByUser are shared by all these handlers; phone calls pause playback, and
 * the player is released on back or destroy.
 */
package evtalix.app.version.one;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.AlbumXmlReader;
import unnamed.MediaItem;
import unnamed.MediaListAdapter;

/**
 * The activity is its own listener for MediaPlayer events and for the seek bar, so one set of
 * fields carries the playback state between every callback.
 */
public class PlayerActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener {
	/**
	 * Null until the first track starts and after releasePlayer or resetPlayer; a new instance is
	 * created for each freshly loaded track.
	 */
	MediaPlayer mediaPlayer;
	MediaItem[] mediaItems;
	private SeekBar seekBar;
	ProgressBar progressBar;
	private TextView stateText, currentTimeText;
	private ImageButton pauseButton;
	/**
	 * pausedByUser tells onStopTrackingTouch whether a drag should resume playback;
	 * networkAvailable is refreshed just before each network-dependent action.
	 */
	boolean pausedByUser, networkAvailable;
	private boolean autoAdvance = true, repeat = false;
	AudioManager audioManager;
	private Handler handler;
	/**
	 * savedPosition is a position in milliseconds; any non-zero value makes playUrl seek and
	 * restart the current player instead of loading the URL again.
	 */
	int currentIndex, savedPosition = 0;

	private ListView playlist;
	/**
	 * One map per media element, keyed by nameKey and urlKey, filled by loadAlbum on the worker
	 * thread.
	 */
	private ArrayList<HashMap<String, String>> mediaList;
	private String urlKey = "url", nameKey = "name";
	private Menu optionsMenu;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	private AdView adView;

	/**
	 * Each run redraws the seek bar and time label, and updateSeekBar posts this runnable again,
	 * so the loop keeps going until releasePlayer or resetPlayer removes it.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateSeekBar();
			updateTimeText();
		}
	};

	/**
	 * Splits a millisecond count into fields, for example 125000 gives "02:05" and 3725000 gives
	 * hours 1, minutes 2, seconds 5, which is "01:02:05".
	 */
	private String formatTime(long ms) {
		StringBuffer buf = new StringBuffer();
		int hours = (int) (ms / (60 * 60 * 1000));
		int mins = (int) ((ms / (60 * 1000)) % 60);
		int secs = (int) ((ms / 1000) % 60);
		// The hours field is shown only when the time reaches a full hour.
		if (hours == 0) {
			buf.append(String.format("%02d", mins)).append(":")
					.append(String.format("%02d", secs));
		} else {
			buf.append(String.format("%02d", hours)).append(":")
					.append(String.format("%02d", mins)).append(":")
					.append(String.format("%02d", secs));
		}
		return buf.toString();
	}

	/**
	 * Builds the album URL from a string resource plus "album_" + pos + "/data.xml". It then reads
	 * every media element's name and url into a fresh mediaList, so a reload never mixes two
	 * albums.
	 */
	private void loadAlbum(int pos) {
		String strUrl = getString(R.string.urlDossier) + "album_" + pos
				+ "/data.xml";

		mediaList = new ArrayList<HashMap<String, String>>();
		AlbumXmlReader albumXmlReader = new AlbumXmlReader();
		NodeList nodeList = albumXmlReader.parseDocument(albumXmlReader.fetchXml(strUrl))
				.getElementsByTagName("media");
		// An album with no media elements leaves mediaList empty, which later gives an empty
		// mediaItems array.
		for (int i = 0; i < nodeList.getLength(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			Element e = (Element) nodeList.item(i);
			map.put(nameKey, albumXmlReader.getValue(e, nameKey));
			map.put(urlKey, albumXmlReader.getValue(e, urlKey));
			mediaList.add(map);
		}
	}

	private void showErrorDialog(String errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
		builder.setTitle(getString(R.string.title1));
		builder.setMessage(errorMsg);
		builder.setPositiveButton(getString(R.string.positiveButton1), null);
		builder.create();
		builder.show();
	}

	/**
	 * Produces text such as "12- Song Title " followed by the status.
	 */
	private void setNowPlaying(String num, String name, String status) {
		stateText.setText(num + "- " + name + " " + status);
	}

	/**
	 * The url is only used on the fresh-load path; with a saved position the current player
	 * resumes where it stopped.
	 */
	private void playUrl(String url) {
		if (savedPosition != 0) {
			mediaPlayer.seekTo(savedPosition);
			onPrepared(mediaPlayer);
		} else {
			// Any earlier player is stopped and released before a new one is created, so only one
			// stream plays at a time.
			releasePlayer();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnPreparedListener(this);

			// Each setup failure goes through onError, which resets the player and shows the error
			// dialog, and then returns so prepareAsync is never reached.
			try {
				mediaPlayer.setDataSource(url);
			} catch (IllegalArgumentException e1) {
				onError(mediaPlayer, -1, -1);
				return;
			} catch (IllegalStateException e1) {
				onError(mediaPlayer, -1, -1);
				return;
			} catch (IOException e1) {
				onError(mediaPlayer, -1, -1);
				return;
			}
			// prepareAsync returns at once; onPrepared starts the track later. Until then the seek
			// bar and pause button are disabled and the spinner is shown.
			try {
				mediaPlayer.prepareAsync();
				setStatusText(getString(R.string.ouverture));
				seekBar.setEnabled(false);
				pauseButton.setEnabled(false);
				progressBar.setVisibility(ProgressBar.VISIBLE);
				savedPosition = 0;
			} catch (IllegalStateException e) {
				onError(mediaPlayer, -1, -1);
			}
		}
	}

	/**
	 * True only when Integer.parseInt accepts the whole string, so "12" passes while "1-" and
	 * "12-" fail.
	 */
	private static boolean isNumeric(String str) {
		boolean isInt = false;
		try {
			Integer.parseInt(str);
			isInt = true;
		} catch (NumberFormatException e) {
		}
		return isInt;
	}

	/**
	 * Splits a title of the form built in initPlaylist back into its number and name. "1- Intro"
	 * fails the three- and two-character checks and yields "1" and "Intro". "12- Song" passes the
	 * two-character check and yields "12" and "Song". "123- X" yields "123" and "X".
	 */
	final void setStatusText(String status) {
		if (isNumeric(mediaItems[currentIndex].title.substring(0, 1))) {
			if (isNumeric(mediaItems[currentIndex].title.substring(0, 3))) {
				setNowPlaying(mediaItems[currentIndex].title.substring(0, 3),
						mediaItems[currentIndex].title.substring(5), status);
			} else {
				if (isNumeric(mediaItems[currentIndex].title.substring(0, 2))) {
					setNowPlaying(mediaItems[currentIndex].title.substring(0, 2),
							mediaItems[currentIndex].title.substring(4), status);
				} else {
					setNowPlaying(mediaItems[currentIndex].title.substring(0, 1),
							mediaItems[currentIndex].title.substring(3), status);
				}
			}
		} else {
			// A title that does not start with a digit is shown after the status text rather than
			// split.
			stateText.setText(status + " " + mediaItems[currentIndex].title);
		}
	}

	/**
	 * The setting is changed through reflection; if the field cannot be reached, the exception is
	 * swallowed and the device keeps its default menu behaviour.
	 */
	private void disablePermanentMenuKey() {
		// Forces the overflow menu button even on devices with a hardware menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Must run right after setContentView, since every later setup step uses these views.
	 */
	private void findViews() {
		pauseButton = findViewById(R.id.buttonPause);
		progressBar = findViewById(R.id.progressBar);
		seekBar = findViewById(R.id.seekbar);
		stateText = findViewById(R.id.mediaNowPlaying);
		currentTimeText = findViewById(R.id.currentTime);
		playlist = findViewById(R.id.listViewP);
	}

	private void setupAds() {
		adView = findViewById(R.id.adView);
		// Request for Ads
		AdRequest adRequest = new AdRequest.Builder()
				// Add a test device to show Test Ads
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice(getString(R.string.testDevice)).build();

		// Load ads into Banner Ads
		adView.loadAd(adRequest);
	}

	/**
	 * The Handler is created here on the main thread, so progressUpdater runs there and can touch
	 * the views. Pause stays disabled until a track is prepared.
	 */
	private void initPlayer() {
		handler = new Handler();
		seekBar.setOnSeekBarChangeListener(this);
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		pauseButton.setEnabled(false);
	}

	/**
	 * Both ringing and off-hook states pause playback through pausePlayback. The listener is
	 * removed in onDestroy.
	 */
	private void setupPhoneListener() {
		telephonyManager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				if (state == TelephonyManager.CALL_STATE_RINGING) {
					// Incoming call: Pause music
					pausePlayback();
				}

				if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					// A call is dialing, active or on hold
					pausePlayback();
				}
			}
		};

		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * Does nothing unless a track is actually playing. The saved position lets the play button
	 * resume at the same point through playUrl.
	 */
	final void pausePlayback() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			savedPosition = mediaPlayer.getCurrentPosition();
			setStatusText(getString(R.string.suspendu));
			// Like the pause button, keeps the track paused after a seek drag during the call.
			pausedByUser = true;
		}
	}

	/**
	 * Needs the intent extras "position" and "titre_album" from the screen that opened this one.
	 */
	private void initPlaylist() {
		Bundle extras = getIntent().getExtras();
		int pos = extras.getInt("position");
		String titre_album = extras.getString("titre_album");

		setTitle(getString(R.string.semi_title_activity_player) + " "
				+ titre_album);
		// The album is fetched on its own thread so that a slow server does not freeze the
		// screen. The playlist, and the click handlers that index into it, are set up on the main
		// thread once it has arrived.
		new Thread(new Runnable() {
			public void run() {
				// Albums are numbered in reverse of the list position. Position 0 loads album_11
				// and position 10 loads album_1.
				try {
					loadAlbum(11 - pos);
				} catch (RuntimeException e) {
					// An album server that cannot be reached leaves the playlist empty.
					runOnUiThread(new Runnable() {
						public void run() {
							showErrorDialog(getString(R.string.message1));
						}
					});
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// Titles are built as the 1-based index, then "- ", then the name, which
						// is the form setStatusText splits back apart.
						final int count = mediaList.size();
						mediaItems = new MediaItem[count];
						for (int i = 0; i < count; i++) {
							mediaItems[i] = new MediaItem(i + 1 + "- "
									+ mediaList.get(i).get(nameKey), mediaList.get(i).get(
									urlKey));
						}
						playlist.setAdapter(new MediaListAdapter(PlayerActivity.this,
								R.layout.list_row_media, mediaItems));
						// Handlers are attached only after mediaItems exists, so no click can
						// index into a missing array.
						setupPlaylistClicks();
						setupButtons();
					}
				});
			}
		}).start();
	}

	private void setupPlaylistClicks() {
		playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
				networkAvailable = isNetworkConnected();
				if (networkAvailable) {
					// A different row, or no player at all, starts the chosen track from the
					// beginning. Since currentIndex starts at 0, the first tap on row 0 also comes
					// here.
					if (currentIndex != pos || mediaPlayer == null) {
						savedPosition = 0;
						currentIndex = pos;
						playUrl(mediaItems[currentIndex].getUrl());
					} else if (currentIndex == pos) {
						if (!mediaPlayer.isPlaying()) {
							playUrl(mediaItems[currentIndex].getUrl());
						}
					}
				} else {
					showErrorDialog(getString(R.string.message1));
				}
			}
		});
	}

	private void setupButtons() {
		setupPlayButton();
		setupPauseButton();
		setupNextButton();
		setupPreviousButton();
	}

	/**
	 * Plays currentIndex, which is 0 before any choice; while a track is playing the button does
	 * nothing.
	 */
	private void setupPlayButton() {
		ImageButton playButton = findViewById(R.id.buttonPlay);
		playButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				networkAvailable = isNetworkConnected();
				if (networkAvailable) {
					if (mediaPlayer == null) {
						playUrl(mediaItems[currentIndex].getUrl());
					} else {
						if (!mediaPlayer.isPlaying()) {
							playUrl(mediaItems[currentIndex].getUrl());
						}
					}
				} else {
					showErrorDialog(getString(R.string.message1));
				}
			}
		});
	}

	/**
	 * The button is enabled only after onPrepared or a buffering event, when a player exists.
	 */
	private void setupPauseButton() {
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mediaPlayer.pause();
				savedPosition = mediaPlayer.getCurrentPosition();
				setStatusText(getString(R.string.suspendu));
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				pausedByUser = true;
			}
		});
	}

	/**
	 * Wraps around the list: with 11 tracks, pressing next on index 10 goes to index 0. Either way
	 * the new track starts from zero.
	 */
	private void setupNextButton() {
		ImageButton nextButton = findViewById(R.id.buttonNext);
		nextButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				networkAvailable = isNetworkConnected();
				if (networkAvailable) {
					if (currentIndex + 1 < mediaItems.length) {
						savedPosition = 0;
						currentIndex += 1;
						playUrl(mediaItems[currentIndex].getUrl());
					} else {
						savedPosition = 0;
						currentIndex = 0;
						playUrl(mediaItems[currentIndex].getUrl());
					}
				} else {
					showErrorDialog(getString(R.string.message1));
				}
			}
		});
	}

	/**
	 * Wraps the other way: with 11 tracks, pressing previous on index 0 goes to index 10.
	 */
	private void setupPreviousButton() {
		ImageButton prevButton = findViewById(R.id.buttonPrevious);
		prevButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				networkAvailable = isNetworkConnected();
				if (networkAvailable) {
					if (currentIndex - 1 > -1) {
						savedPosition = 0;
						currentIndex -= 1;
						playUrl(mediaItems[currentIndex].getUrl());
					} else {
						savedPosition = 0;
						currentIndex = mediaItems.length - 1;
						playUrl(mediaItems[currentIndex].getUrl());
					}
				} else {
					showErrorDialog(getString(R.string.message1));
				}
			}
		});
	}

	/**
	 * Any exception from release is ignored, and the reference is dropped regardless. Removing
	 * progressUpdater stops the loop from reading a player that is gone.
	 */
	private void releasePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			try {
				mediaPlayer.release();
			} catch (Exception e) {
			}
			mediaPlayer = null;
			if (progressUpdater != null) {
				handler.removeCallbacks(progressUpdater, null);
			}
		}
	}

	/**
	 * Used by onError, where the player may be in an error state.
	 */
	private void resetPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.reset();
			// Unlike releasePlayer, this resets the player before releasing it, and then drops
			// the reference.
			mediaPlayer.release();
			mediaPlayer = null;
			if (progressUpdater != null) {
				handler.removeCallbacks(progressUpdater, null);
			}
		}
	}

	/**
	 * Reports false when there is no active network or it is not connected; otherwise it reports
	 * whether that network is available.
	 */
	final boolean isNetworkConnected() {
		boolean networkAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			networkAvailable = false;
		} else {
			if (!networkInfo.isConnected()) {
				networkAvailable = false;
			} else {
				networkAvailable = networkInfo.isAvailable();
			}
		}
		return networkAvailable;
	}

	/**
	 * The seek bar's maximum is the duration in milliseconds, set in onPrepared, so the current
	 * position maps onto it directly.
	 */
	final void updateSeekBar() {
		seekBar.setProgress(mediaPlayer.getCurrentPosition());
		// Scheduling the next tick here keeps the once-a-second loop running for as long as no one
		// removes the callback.
		handler.postDelayed(progressUpdater, 1000L);
	}

	final void updateTimeText() {
		currentTimeText.setText(formatTime(mediaPlayer.getCurrentPosition()));
	}

	/**
	 * The volume bar runs from 0 to the music stream's maximum and starts at the current level.
	 * Any failure while building the dialog is only printed.
	 */
	private void showVolumeDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);

			SeekBar volumeSeekBar = new SeekBar(PlayerActivity.this);
			volumeSeekBar.setProgress(0);
			volumeSeekBar.setSecondaryProgress(0);
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			volumeSeekBar
					.setMax(audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));

			builder.setView(volumeSeekBar);

			volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Applies every change, whether from a drag or not, straight to the music
					// stream; the 0 flag shows no system volume UI.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							progress, 0);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			builder.setTitle(getString(R.string.action_volume));

			builder.setPositiveButton(getString(R.string.positiveButton1), null);
			builder.create();
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Repeat takes priority over auto-advance. With both off, playback stops at the end of the
	 * track. Auto-advance past the last track wraps to index 0.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (mp != null) {
			networkAvailable = isNetworkConnected();
			if (networkAvailable) {
				if (repeat) {
					playUrl(mediaItems[currentIndex].getUrl());
				} else if (autoAdvance) {
					if (currentIndex + 1 < mediaItems.length) {
						currentIndex += 1;
						playUrl(mediaItems[currentIndex].getUrl());
					} else {
						currentIndex = 0;
						playUrl(mediaItems[currentIndex].getUrl());
					}
				}
			} else {
				showErrorDialog(getString(R.string.message1));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		// Views are looked up before any step that uses them. initPlaylist sets up the click
		// handlers once the playlist is filled, so they cannot index into a missing mediaItems.
		disablePermanentMenuKey();
		findViews();
		setupAds();
		initPlayer();
		setupPhoneListener();
		initPlaylist();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_player, menu);
		optionsMenu = menu;
		return true;
	}

	/**
	 * Releases the ad, the player and the call-state listener before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		releasePlayer();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not follow it with
	 * onCompletion, which could otherwise start the next track.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		resetPlayer();
		showErrorDialog(getString(R.string.error));
		setStatusText(getString(R.string.arrete));
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		pauseButton.setEnabled(false);
		// Clearing the saved position makes the next play build a new player rather than seek the
		// one just discarded.
		savedPosition = 0;
		return true;
	}

	/**
	 * Buffering start shows the spinner but leaves seek and pause usable. Buffering end restores
	 * the playing status.
	 */
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			setStatusText(getString(R.string.buffering));
			seekBar.setEnabled(true);
			pauseButton.setEnabled(true);
			progressBar.setVisibility(ProgressBar.VISIBLE);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			setStatusText(getString(R.string.lecture));
			seekBar.setEnabled(true);
			pauseButton.setEnabled(true);
			// A track paused during buffering keeps its position for the play button.
			if (mp.isPlaying())
				savedPosition = 0;
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			break;
		}
		return true;
	}

	/**
	 * Back releases the player before the default handling closes the screen, so audio does not go
	 * on afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			releasePlayer();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each toggle flips its flag, renames the menu item to the opposite action and confirms with a
	 * toast. Every item is then passed on to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_volume:
			showVolumeDialog();
			break;

		case R.id.action_lecture_auto_stop:
			// optionsMenu is set in onCreateOptionsMenu, which runs before any item can be selected.
			MenuItem lecture_auto_stop = optionsMenu
					.findItem(R.id.action_lecture_auto_stop);
			if (autoAdvance == true) {
				autoAdvance = false;
				lecture_auto_stop
						.setTitle(getString(R.string.action_lecture_auto));

				Toast.makeText(this,
						getString(R.string.toast_lecture_auto_stop_fait),
						Toast.LENGTH_SHORT).show();
			} else {
				autoAdvance = true;
				lecture_auto_stop
						.setTitle(getString(R.string.action_lecture_auto_stop));

				Toast.makeText(this,
						getString(R.string.toast_lecture_auto_fait),
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.action_repetition:
			MenuItem repetition = optionsMenu.findItem(R.id.action_repetition);
			if (repeat == true) {
				repeat = false;
				repetition.setTitle(getString(R.string.action_repetition));

				Toast.makeText(this,
						getString(R.string.toast_repetition_stop_fait),
						Toast.LENGTH_SHORT).show();
			} else {
				repeat = true;
				repetition
						.setTitle(getString(R.string.action_repetition_stop));

				Toast.makeText(this, getString(R.string.toast_repetition_fait),
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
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

	/**
	 * Besides being called when prepareAsync finishes, this is called directly by playUrl and
	 * onStopTrackingTouch to resume a paused player after a seek.
	 */
	public void onPrepared(MediaPlayer mp) {
		if (mp != null) {
			try {
				mp.start();
			} catch (IllegalStateException e) {
				onError(mp, -1, -1);
				return;
			}
			TextView totalTime = findViewById(R.id.totalTime);
			setStatusText(getString(R.string.lecture));
			// Duration and max come from the field rather than mp; every caller passes that same
			// player.
			totalTime.setText(formatTime(mediaPlayer.getDuration()));
			seekBar.setEnabled(true);
			pauseButton.setEnabled(true);
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			// Once playback has restarted, the resume point is no longer needed.
			savedPosition = 0;
			seekBar.setMax(mediaPlayer.getDuration());
			// Starts the progress loop; the time label is first updated on the next tick one
			// second later.
			updateSeekBar();
		}
	}

	/**
	 * Only seeks for user drags; the setProgress calls from updateSeekBar arrive with fromUser
	 * false and are ignored.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			currentTimeText.setText(formatTime(progress));
			mediaPlayer.seekTo(progress);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * With no player, the bar's range is set to 0 so the drag has nothing to move. A playing track
	 * is paused for the drag, and pausedByUser is cleared so the drag's end resumes it.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mediaPlayer == null) {
			seekBar.setMax(0);
		} else {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				savedPosition = mediaPlayer.getCurrentPosition();
				pausedByUser = false;
			}
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mediaPlayer == null) {
			seekBar.setMax(0);
		} else {
			// pausedByUser is false only when onStartTrackingTouch paused the track, so playback
			// resumes after the drag. If the pause button or a phone call had paused the track, it
			// stays paused and only the new position is kept.
			if (!pausedByUser) {
				onPrepared(mediaPlayer);
			} else {
				savedPosition = mediaPlayer.getCurrentPosition();
			}
		}
	}
}
