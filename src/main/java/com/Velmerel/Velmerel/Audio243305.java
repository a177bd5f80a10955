/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives playback through a bound AudioService and downloads through a
 * bound AudioCacheService. The track list is either built at once from resource arrays or loaded
 * and expanded by the Audio243305_PlaylistManager service, which reports back through broadcasts
 * handled by PlaylistManagerReceiver. Playback broadcasts reach AudioServiceReceiver, which
 * updates the title, seek bar and buttons only while the service is playing this activity's list.
 * Shuffle and repeat modes live in the "com.Velmerel.Velmerel.AudioActivity" preferences and are
 * pushed to both the activity's and the service's playlist. onStart binds both services and
 * registers the receivers, onStop undoes all of it, and per-track context menu actions (ringtone,
 * share, info, download) run through permission and dialog flows that keep their pending request
 * in two int fields.
 */
package com.Velmerel.Velmerel;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio243305 extends AndromoActivity
						implements View.OnClickListener,
													PlaylistAdapter.ItemClickListener,
													PlaylistAdapter.ContextMenuListener {

	/**
	 * Returned as the analytics activity type, and lowercased with "_event" appended it gives the
	 * event name "audio_event".
	 */
	private static final String EVENT_NAME_DETAIL = "Audio";

	/**
	 * One checker shared by every instance of this activity; only isParentReachable uses it, with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker sharedDefaults = new AndromoActivity.ParentChecker();

	// Request codes for permission requests
	private static final int PERMISSION_CHANGE_RINGTONE_REQUEST = 1;
	/**
	 * The three request codes are passed to requestPermissions and stored in pendingRequestA, and
	 * onRequestPermissionsResult and requestStoragePermission map each back to a RingtoneManager
	 * type: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int PERMISSION_CHANGE_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int PERMISSION_CHANGE_ALARM_SOUND_REQUEST = 3;
	/**
	 * Result code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request held in pendingRequestA and pendingRequestB.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

	// Dialog ids
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int PROGRESS_DIALOG = 3;

	private static boolean firstLaunch = true;
	/**
	 * Resolved once in onCreate while still -1; later passed to ColorResolver.resolve to build the
	 * fallback share text.
	 */
	int themeIndex = -1;
	/**
	 * True when the track resources need the playlist manager to expand them; saved across
	 * recreation and checked by onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh menu item is kept or removed.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by showRefreshItem when the menu item does not exist yet, so onCreateOptionsMenu expands
	 * its action view once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True while the track info dialog is up; cleared by its OK button or a cancel, and saved so
	 * recreation knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean cacheBound;
	private boolean serviceBound = false;
	/**
	 * Set when a bind to the audio service is issued and cleared only in onStop, so onStart does
	 * not bind twice while a connection is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChangeRetained;
	/**
	 * pendingRequestA holds the ringtone request code and pendingRequestB the playlist position
	 * waiting on a permission; -1 in either means nothing is pending, and every outcome of the
	 * permission flow resets both.
	 */
	private int pendingRequestA = -1;
	private int pendingRequestB = -1;
	/**
	 * Stored and restored under the key "LastBad7Html"; hasNewHtml treats a uri equal to it as not
	 * new.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the track info dialog, saved across recreation and reapplied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private int toolbarColor;
	/**
	 * Both colors start from a fixed value until applyColors replaces them from the toolbar theme
	 * or swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Inflated when TRACK_INFO_DIALOG is first created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Texts shown by the track info dialog, set by showTrackInfo and saved in instance state so a
	 * recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text given to setTrackTitle, saved and restored so the title line survives recreation.
	 */
	private String statusText;
	/**
	 * The activity's list; after adoption it may be the very object the service holds, so changes
	 * to it also change the service's list.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Found again by updateSeekBar and nulled in onStop, so a stale view from before recreation is
	 * not kept.
	 */
	private SeekBar seekBar;
	private CacheServiceHandle cacheServiceRef;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Nulled in playTrack and onStop; updateSeekBar uses a null value as the cue to rewrite the
	 * title from the service's now-playing text.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The refresh menu item whose expanded action view shows progress; null when the menu removed
	 * it or has not been built.
	 */
	private MenuItem refreshItem;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The running track-info task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * The track whose info is being fetched; saved as a parcelable so a recreated activity reopens
	 * the progress dialog for it.
	 */
	AudioItem gettingTrackItem;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Gate which context-menu entries are added and acted on, and whether share is shown as a
	 * toolbar action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blink tick; the current time view is shown when it is true and hidden when
	 * false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the activity's thread, so work posted to it from task callbacks runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the analytics event name, for example "Audio" gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return EVENT_NAME_DETAIL.toLowerCase() + "_event";
	}

	/**
	 * Formats "title (artist, album, year)" with only the non-empty parts, for example title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; remote items get a space
	 * and their uri appended; with no title the uri alone is used, and with neither the empty
	 * string. The result goes into the listening_to format string, and a null item gives that
	 * string around "".
	 */
	private String buildTrackTitle(AudioItem item) {
		String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty, so a bare title gets no empty "()".
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				// Remote tracks carry their uri so a share recipient has something to open.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			} else {
				title = "";
			}
		} else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Records the request so a later callback knows what to do, then asks for
	 * WRITE_EXTERNAL_STORAGE, first through a rationale dialog when the platform says one should
	 * be shown; the answer arrives in onRequestPermissionsResult. With the permission already
	 * granted it applies the ringtone at once and clears the pending values.
	 */
	private void requestStoragePermission(int permissionRequest, int item) {
		pendingRequestA = permissionRequest;
		pendingRequestB = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The same listener serves both buttons: OK requests the permission using
						// the stored request code, while Cancel or any other button drops the
						// pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio243305.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestA);
								break;
							}
							case DialogInterface.BUTTON_NEUTRAL:
							default: {
								pendingRequestA = -1;
								pendingRequestB = -1;
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestA = -1;
								pendingRequestB = -1;
								break;
							}
						}
					}
				};
				// Dismissing with back fires no button click, so this clears the pending request
				// on that path too.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestA = -1;
						pendingRequestB = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						okClickListener,
						cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequest);
			}
		} else {
			// Request codes map to RingtoneManager types; any other code does nothing and still
			// clears the pending values.
			switch (permissionRequest) {
				case PERMISSION_CHANGE_RINGTONE_REQUEST: {
					setRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_CHANGE_NOTIFICATION_SOUND_REQUEST: {
					setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_CHANGE_ALARM_SOUND_REQUEST: {
					setRingtone(item, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestA = -1;
			pendingRequestB = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved list from "Audio243305_playlist.json" if
	 * it is no older than maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistManagerIntent = new Intent("com.Velmerel.Velmerel.Audio243305.PlaylistManager.action.LOAD",
				null,
				Audio243305.this,
				Audio243305_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243305_playlist.json");
		playlistManagerIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistManagerIntent);
	}

	/**
	 * Clears the fetch state, then posts the dialog work to the handler so it runs on the UI
	 * thread whichever thread calls it. It removes the progress dialog, fills the track info
	 * fields and shows TRACK_INFO_DIALOG, whose content onPrepareDialog draws from those fields.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					// The shared empty instance is compared by identity and counts as no stream
					// info, so only real info adds the listener and bitrate lines.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a stream song title the dialog title becomes the track title, two
						// line breaks, then the song title; otherwise just the track title.
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero online value shows the online status text, zero the offline
						// text.
						String status = (shoutcastInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + newLine
								+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those three sections for this info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info starts scrolled to the top instead of keeping the previous dialog's
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the button code it receives;
	 * cancelListener covers dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Passing -1 takes the primary color from the toolbar theme's text color, keeping the old
	 * value when there is no toolbar theme; any other value is used as given. The secondary color
	 * starts equal to the primary and becomes the theme's inactive shade of it when a toolbar
	 * theme exists. Transport buttons and time texts get the primary color, the shuffle and repeat
	 * indicators the secondary.
	 */
	private void applyColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.primaryColor = primaryColor;
		}
		this.secondaryColor = this.primaryColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream and, for the ringtone type only, that the device has
	 * telephony; each failure shows a toast. When all pass, SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int item, int setRingtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(item)) {
					audioItem = playlist.getItem(item);
				}
				if (audioItem != null) {
					if (audioItem.stream.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setRingtoneType)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && setRingtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", setRingtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setRingtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the localized name used in the failure toasts; every caller in this class passes one
	 * of the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String mediaType = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				mediaType = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				mediaType = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				mediaType = getString(R.string.alarm_sound);
				break;
			}
			// Any other type is rejected with an exception rather than producing a message with no
			// name.
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return mediaType;
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null any
	 * non-null uri counts as new, and a null uri never does.
	 */
	private boolean hasNewHtml(String standardAppHrefUrl) {
		boolean hasNewHtml = (standardAppHrefUrl != null
				&& (!standardAppHrefUrl.equals(lastBadHtml)));
		return hasNewHtml;
	}

	/**
	 * Records the pending request, then offers the system write-settings screen for this package;
	 * OK starts it with RC_WRITE_SETTINGS, and onActivityResult continues with the storage step
	 * once the setting is allowed.
	 */
	private void requestSettingsPermission(int permissionRequest, int item) {
		pendingRequestA = permissionRequest;
		pendingRequestB = item;
		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The package: uri opens the write-settings page for this app rather than
						// the general list.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.Velmerel.Velmerel");
						intent.setData(uri);
						startActivityForResult(intent, RC_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL:
					default: {
						pendingRequestA = -1;
						pendingRequestB = -1;
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestA = -1;
						pendingRequestB = -1;
						break;
					}
				}
			}
		};
		// Back or an outside touch drops the pending request just as Cancel does.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestA = -1;
				pendingRequestB = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				okClickListener,
				cancelListener);
	}

	/**
	 * Hands a newly loaded list to the service while keeping its place in the track being played.
	 * It does nothing without a bound service or a replacement, and replaces the service's list
	 * only if that list matches this activity's list or is the same list as the replacement; then
	 * it sets the replacement's current index to the service's current track and copies the
	 * playback state.
	 */
	private void adoptPlaylist(Playlist replacementPlaylist) {
		if (audioService != null && replacementPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.validate();
				// When the service still holds this activity's current list no index search is
				// needed; only the playback state is copied below.
				if (!serviceList.isEqualTo((Object) playlist)) {
					// The service is playing some other list, so it is left untouched.
					if (!serviceList.isSameAs(replacementPlaylist)) {
						return;
					}
					int replacementTrackIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only if it points at the item actually
					// playing; otherwise the playing item is looked up in the replacement first as
					// an item, then by uri, for example an index of 3 whose item moved to position
					// 5 is replaced by 5.
					if (replacementTrackIndex == -1 || (!AudioItem.areSame(serviceList.getItem(replacementTrackIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							replacementTrackIndex = replacementPlaylist.indexOf(currentItem);
							if (replacementTrackIndex == -1) {
								replacementTrackIndex = replacementPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							replacementTrackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the replacement's current index as
					// it was.
					if (replacementPlaylist.isValidIndex(replacementTrackIndex)) {
						replacementPlaylist.setCurrentIndex(replacementTrackIndex);
					}
				}
				// Copied so the adopted list reports the service's real playback state.
				replacementPlaylist.playerState = audioService.getPlaybackState();
			}
			// Use the replacementPlaylist in AudioService, making sure it goes into use there
			audioService.setPlaylist(replacementPlaylist);
			// When the service has no list at all, the checks above are skipped and the
			// replacement goes in directly.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the one reused Toast gets the new text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Each tick toggles the current time view between visible and invisible, making the time blink
	 * while paused. It is started on pause and stopped on preparing, playing, stopped and in
	 * onStop, each of which forces the view visible so it is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connect the service is taken from the binder's serviceReference, the seek bar and blink
	 * state are synced, and the two playlists are reconciled. onServiceDisconnected only clears
	 * serviceBound; the audioService reference stays until onDestroy.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, final IBinder service) {
			// Code below depends on audioService being set before serviceBound is flipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A paused track makes the current time blink
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Covers the case where the activity returns while the service is already paused.
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service's non-empty list is the same list, the activity switches to
					// the service's object so both share one list and one current index; a
					// different non-empty list is left alone.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no list or an empty one is given this activity's list,
					// without autoplay.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh requested before the service connected starts track 0 now.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators are redrawn after binding because the modes may now come from the
			// service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * On connect the cache file for this activity is selected, then CacheSyncTask is started;
	 * selectCache must run first so the sync reads this activity's cache. A disconnect clears the
	 * bound flag and cacheServiceRef.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("Audio243305_cache.dat");
			// owner is set before execute because doInBackground reads every field through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio243305.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheServiceRef = null;
		}
	};
	/**
	 * Refreshes the seek bar and current time from the service, then reposts itself after 1000 ms
	 * only while the service is playing, so the loop ends once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 is shown as "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The seek bar is looked up again on each call and enabled only while the service is playing
	 * this activity's list. With a track, its range is the track duration, its progress the
	 * current position, the time labels are filled ("0:00" for -1) and the one-second updater
	 * starts if playing. The change listener is installed again on every call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means the title was dropped (by playTrack or onStop) and
					// must be rewritten from the service.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar fileProgress, int progress, boolean fromUser) {
								// Only user drags seek; setProgress calls from the updater and
								// broadcasts also reach here with fromUser false and are ignored.
								if (fromUser) {
									// Allow user seek only if this is the page playing right now.
									if (audioService != null) {
										if (isPlayingPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTime(TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);

				// The buttons follow the service's playing state once the seek bar is set up.
				setPlayPauseButtons(audioService.isPlaying());

			} else {
				// With no service or another list playing, the seek bar stays disabled so a drag
				// cannot seek someone else's track.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Makes the position current, hands this activity's list to the service without autoplay and
	 * sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no item there
	 * or no service is bound. recyclerView must already exist, as onCreate guarantees.
	 */
	private void playTrack(int trackPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackPosition);
		}
		// The item comes from the adapter, which shows the same list, only to confirm the position
		// holds a track.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackPosition) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio243305.this, audioService.getClass());
			playIntent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackPosition);
			startService(playIntent);
			// Dropping the cached title view makes updateSeekBar rewrite the title for the new
			// track.
			titleView = null;
			// Without a live binding the play intent is also used to bind; the connection callback
			// then updates the seek bar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Redraws every row so the current-track marks move after a local previous or next, or after a
	 * cache size reset.
	 */
	private void notifyTrackArrows() {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The view is found once and cached; missing views are skipped silently.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * True only when the service holds a list that isSameAs this activity's; broadcasts, seeking,
	 * the pause button and the prev and next commands all depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Exactly one of play and pause is visible: pause only when asked for and the service is
	 * playing this activity's list, play in every other case.
	 */
	private void setPlayPauseButtons(boolean showPauseVsPlay) {
		boolean playingPlaylist = false;
		if (showPauseVsPlay) {
			playingPlaylist = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets up the controls and list, restores saved state, then gets a playlist in one of three
	 * ways: loading a saved list through the manager, building it directly from resource arrays,
	 * or, when the manager is already busy, waiting for its broadcast. Colors and ads are applied
	 * last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio243305_activity_title);

		View musicControls = null;
		// The music controls layout is inflated into the stub; with NO_ID as the inflated id the
		// inflated view keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Both play and pause are wired here; onClick tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// recyclerView is needed from here on: playTrack, notifyTrackArrows and the receivers use
		// it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ColorResolver.resolve(this);
		}
		// The local flag is true also when an info fetch was under way, so the playlist is then
		// not taken from the saved file.
		boolean showingTrackInfo = false;
		if ((savedInstanceState != null)) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored status text is put straight back into the title line.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A pending refresh never survives recreation.
		this.refreshPending = false;
		// When the manager is idle the list is either loaded from its saved file (expandable
		// tracks) or built here from the resource arrays and shown at once.
		if (!Audio243305_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243305_track_types, R.array.Audio243305_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;
				// A cached playlist up to one day old is reused unless track info is being shown
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key string is given to the builder in expandPlaylist.
				builder.key = "Audio243305/playlist_723709_591227_243305";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
						R.array.Audio243305_track_files,
						R.array.Audio243305_track_titles,
						R.array.Audio243305_track_descriptions,
						R.array.Audio243305_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				this.playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			// The manager is already busy, so no second load starts; the flags are recomputed only
			// on a fresh start, since a restored bundle already holds them.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243305_track_types, R.array.Audio243305_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the refresh progress, which hideRefreshItem ends when
			// the result arrives.
			if (Audio243305_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);

		// The rotation at creation is kept in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// The theme colors apply now; onToolbarSwatchReady may apply different ones later.
		applyColors(-1);
	}

	/**
	 * Keys written here must match the keys read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only an in-progress fetch is saved; onCreate treats its presence as the info dialog
		// being open.
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is stored and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * All restoring is done in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialogs are created once per id and reused until removeDialog; showTrackInfo removes the
	 * progress dialog so it is built again for the next fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case TRACK_INFO_DIALOG: {
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
				// inside the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									// OK and cancel both clear showingTrackInfo, so a later
									// recreation does not reopen the dialog.
									@Override
									public void onClick(DialogInterface dialog, int button) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the running fetch and clears its state; with no task running
				// the cancel does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Runs before each display. For track info it fills the title and shows each optional section
	 * (artist, album, year, stream info, description) only when its text is non-empty, hiding its
	 * heading, line and text together. For the progress dialog it starts the fetch that fits the
	 * track kind.
	 */
	@Override protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View divider;
				View heading;
				// An empty or null title shows the no-title text instead.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each optional section hides its heading, divider and text together, so no empty
				// heading is left.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll view is restored only inside the description branch, so the
						// saved offset is reapplied only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout; before layout the text has
							// no height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
			}
		} else if (dialogId == PROGRESS_DIALOG) {
			// No fetch runs without a track; the error runnable is posted instead.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live streams get their stream info fetched from the uri, other tracks their file
				// or asset info.
				if (item.stream.isLive()) {
					// A live uri that is not new per hasNewHtml skips the fetch and shows the info
					// at once with empty stream data.
					if (hasNewHtml(item.uri)) {
						gettingTrackItem = item;
						MetadataFetchTask.LoadListener radioInfoListener = new Audio243305MetadataListener(this, item);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(radioInfoListener);
						infoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{item.uri});
					} else {
						// Passing the shared empty instance makes showTrackInfo leave out the
						// stream info section.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Asset tracks are read through an asset file descriptor, other tracks by uri
					// through FileInfoTask.
					gettingTrackItem = item;
					TrackInfoListener assetInfoListener = new Audio243305TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoListener);
						infoTask = assetInfoTask;
						try {
							String assetFilename = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the file name, for
							// example folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
							// empty folder gives just "a.mp3".
							String assetPath = audioFolder != null && (!"".equals(audioFolder))
									? audioFolder + "/" + assetFilename
									: assetFilename;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio243305TrackInfoFallback(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(assetInfoListener);
						infoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Posted to the handler so the error runnable runs on the UI thread after this
				// callback returns.
				if (handler != null) {
					handler.post(new Audio243305TrackInfoError(this));
				}
			}
		}
	}

	/**
	 * Inflates the options menu, pins share as a toolbar action with its icon when enabled, and
	 * keeps the refresh item only when needRefreshAction is set; if a refresh was requested before
	 * the menu existed, its progress is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument variant on the parent class finishes menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles share, stop, refresh, shuffle, repeat and go-to-current; anything not handled here
	 * goes to the parent class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share: {
				// Share text comes from the service's now-playing text when it has a track,
				// otherwise from the playlist's current track, and falls back to a fixed text when
				// both give nothing.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					// The no-track placeholder is never shared as if it were a title.
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// A remote current track has its uri appended, as buildTrackTitle does.
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Only a playlist with a current index gives a title here; -1 leaves the share
					// text empty so the fallback below applies.
					shareText = buildTrackTitle(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					// The fallback puts the value ColorResolver.resolve gives for themeIndex into
					// the listening_to text.
					shareText = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio243305.this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			// Refresh saves the list position and playback state, then asks the manager to expand
			// the track resources again; progress shows until PLAYLIST_EXPANDED or an expansion
			// error.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The shuffle entries return false so the parent class also sees the selection.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			// Repeat entries count as handled only when a playlist exists; otherwise the parent
			// class gets them.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			// Always answered with the no-current-track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		// The parent class is asked only for items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Expands the refresh action view at once if the menu item exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh progress if the item exists and always clears the deferred request.
	 */
	void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243305_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_NAME_DETAIL;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch primary of -1 leaves the controls background unchanged; the swatch secondary color
	 * becomes applyColors' primary, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			int toolbarColor = primaryColor;
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(secondaryColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker whether the parent screen can be reached, using the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedDefaults.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds the audio and cache services if needed and registers three receivers, each only when
	 * its field is null so a repeated onStart does not register twice; onStop unregisters them and
	 * nulls the fields. The seek bar is updated at once in case the service was already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested blocks a second bind while the first connection is still pending.
		if (!serviceBound && (!bindRequested)) {
			bindRequested = true;
			final Intent startIntent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, Audio243305.this, AudioService.class);
			startIntent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start while unbound; its connection starts
		// CacheSyncTask.
		if (!cacheBound) {
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, Audio243305.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Shows the current playback state without waiting for a broadcast when audioService is
		// already known.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On a return from stopped, expandable lists are brought up to date from the manager's last
	 * status: EXPANDED expands the resources again and SAVED reloads the saved file if no older
	 * than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio243305_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll position and playback state on every pause, so refreshAdapter can
	 * scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		this.configChangeRetained = false;
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache sync, unbinds both services, unregisters all three receivers and stops the
	 * blink.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (!Audio243305_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// A running sync is cancelled before the cache binding goes away.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing bindRequested lets the next onStart bind again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The time view is forced visible so a stop mid-blink does not leave it hidden.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// Cached views are dropped so the next start finds them afresh.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Cancels any running track-info fetch and drops the service reference kept after disconnect.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu menu_shuffle = shuffleMenuItem.getSubMenu();
			if (menu_shuffle != null) {
				MenuItem item = menu_shuffle.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu menu_repeat = repeatMenuItem.getSubMenu();
			if (menu_repeat != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off entry in case the mode matches no case.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem item = menu_repeat.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant for codes 1 to 3 applies the matching ringtone type to the stored position; a denial
	 * or an empty result does nothing. The pending values are cleared afterwards in every case,
	 * including codes passed to the parent class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_CHANGE_RINGTONE_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestB, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_CHANGE_NOTIFICATION_SOUND_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestB, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_CHANGE_ALARM_SOUND_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestB, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestA = -1;
		pendingRequestB = -1;
	}

	//
	// Event handler methods
	//

	@Override
	public final void onItemClick(final int index) {
		// Negative positions are ignored, so a click without a valid row starts nothing.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Play hands this activity's list to the service and starts at its current index (0 without a
	 * list); pause and stop go to the service whatever list it holds. Previous and next command
	 * the service only while it plays this list, and otherwise move the selection locally. Shuffle
	 * toggles, and repeat cycles off, one track, all tracks, then off again.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int buttonId = view.getId();
			Intent controlIntent = null;
			if (buttonId == R.id.play) {
				if (audioService != null) {
					// If playlist is null, a track will be selected when audioService picks one to play
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio243305.this, audioService.getClass());
					// A null playlist sends index 0 and leaves the service to pick the track.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				// Pause is sent whatever list the service is playing.
				if (audioService != null) {
					controlIntent = new Intent(audioService.getPauseAction(), null, Audio243305.this, audioService.getClass());
					startService(controlIntent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					controlIntent = new Intent(audioService.getStopAction(), null, Audio243305.this, audioService.getClass());
					startService(controlIntent);
				}
			} else if (buttonId == R.id.prev) {
				if (isPlayingPlaylist()) {
					controlIntent = new Intent(audioService.getPreviousAction(), null, Audio243305.this, audioService.getClass());
					startService(controlIntent);
				} else if (playlist != null) {
					// With nothing of this list playing, previous and next only move the
					// highlighted track and redraw the rows.
					playlist.previous();
					notifyTrackArrows();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingPlaylist()) {
					controlIntent = new Intent(audioService.getNextAction(), null, Audio243305.this, audioService.getClass());
					startService(controlIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					notifyTrackArrows();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (buttonId == R.id.indicator_shuffle) {
				// The toast confirms the new state, on or off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared audio preferences, defaulting to the OFF name;
	 * Enum.valueOf throws for a stored name that is not a mode. The fallback to the playlist, then
	 * the service, then OFF applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the playlist,
	 * the service and SEQUENTIAL as fallbacks.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, the playback state and the current track in this
	 * activity's own preferences; refreshAdapter reads listIndex back to restore the scroll.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// getPreferences(0) opens this activity's private file, separate from the shared
			// AudioActivity preferences used for modes.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						preferencesEditor.putString("playerState", playlist.playerState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to rebuild the list from the track resource arrays and save it afterwards;
	 * the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243305.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio243305_PlaylistManager.class);
		// A builder with the key and current modes but no tracks is handed to the manager as its
		// current list for the expansion.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio243305/playlist_723709_591227_243305";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio243305_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243305_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243305_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243305_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243305_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243305_playlist.json");
		// The expanded list is written to "Audio243305_playlist.json" so a later loadPlaylist
		// finds it.
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter the first time, with this activity as context and both listeners, and
	 * afterwards only swaps in the current list. It then scrolls to the saved row and, if a
	 * refresh is pending, starts track 0 when the service is stopped, or paused on a list that is
	 * not the same as this one.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio243305)
				);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// The saved row comes from savePlaylistState; 0 when none was saved.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// The pending refresh is consumed only when both a list and a service exist; otherwise
			// the service connection handles it.
			if (refreshPending
					&& playlist != null
					&& audioService != null) {
				boolean newList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!newList))) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Makes this activity's list the manager's current one, then asks it to save that list to
	 * "Audio243305_playlist.json".
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243305.PlaylistManager.action.SAVE",
				null,
				Audio243305.this,
				Audio243305_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243305_playlist.json");
		Audio243305_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * After the write-settings screen, a still-missing setting drops the pending request; a
	 * granted setting continues to the storage permission step only when both pending values are
	 * set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_WRITE_SETTINGS) {
			if ((!canWriteSettings())) {
				pendingRequestA = -1;
				pendingRequestB = -1;
			} else if ((!(pendingRequestA == -1 || pendingRequestB == -1))) {
				requestStoragePermission(pendingRequestA, pendingRequestB);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 the setting has no runtime check and counts as allowed.
	 */
	private boolean canWriteSettings() {
		return (android.os.Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
	}

	/**
	 * True when the TelephonyManager is missing or reports a phone type other than NONE, so only a
	 * device that reports NONE counts as having no telephony.
	 */
	private boolean hasTelephony() {
		boolean telephony = false;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm == null)
				|| (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			telephony = true;
		}
		return (telephony);
	}

	/**
	 * Brings cache records in line with the playlist. Cached items are marked unavailable when
	 * their file is gone. With auto-download on, queued items start downloading.
	 * Stale PLAYING or STREAMING states are reset, and the item now playing gets STREAMING,
	 * PLAYING or PAUSED. owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read; it must be set before execute.
		 */
		Audio243305 owner;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// Read once per run, so every QUEUED item in this pass follows the same download
				// decision.
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					// Playing and streaming states are kept only for the item this activity's list
					// has playing in the service.
					boolean isOwnerPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, the empty item is what each track is
					// compared against.
					AudioItem playingMediaItem = ((isOwnerPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int sectionSize = owner.playlist.size();
					for (int position = 0; position < sectionSize; position++) {
						if (isCancelled()) { break; }
						AudioItem individualMediaItem = owner.playlist.getItem(position);
						if (individualMediaItem != null) {
							String individualMediaUrl = individualMediaItem.uri;
							boolean isPlayingItem = individualMediaItem.isSameAs(playingMediaItem);
							if ((owner.cacheService.hasItem(individualMediaUrl))) {
								CacheItem individualMediaItemCacheItem = owner.cacheService.getItem(individualMediaUrl);
								if (individualMediaItemCacheItem.available) {
									// An available entry is marked unavailable when its uri is
									// null or empty, or no file exists at its cache path.
									boolean err = !(owner.cacheService != null && individualMediaUrl != null && individualMediaUrl.length() > 0 && new File(owner.cacheService.getItemFilePath(individualMediaUrl)).exists());
									if ((err)) {
										owner.cacheService.setItemAvailable(individualMediaUrl, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = individualMediaItemCacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (individualMediaItem.isCacheable() && !individualMediaItem.stream.isLive()) {
										owner.cacheService.downloadItem(individualMediaItem.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING state left on a track the service is
									// not playing now is reset to STOPPED.
									if ((!isOwnerPlaylist)
											|| (!isPlayingItem)) {
										owner.cacheService.setItemStatus(individualMediaUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The track now playing gets STREAMING or PLAYING while the service
							// plays, PAUSED while it is paused, and no change when stopped.
							if (isOwnerPlaylist) {
								if (isPlayingItem) {
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											owner.cacheService.setItemStatus(individualMediaUrl, CacheItem.CacheState.STREAMING);
											changed = true;
										} else {
											owner.cacheService.setItemStatus(individualMediaUrl, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									} else if (owner.audioService.isPaused()) {
										owner.cacheService.setItemStatus(individualMediaUrl, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound audio service only file availability is checked; no states
					// change and no downloads start.
					int sectionSize = owner.playlist.size();
					for (int position = 0; position < sectionSize; position++) {
						if (isCancelled()) { break; }
						AudioItem individualMediaItem = owner.playlist.getItem(position);
						if (individualMediaItem != null) {
							String individualMediaUrl = individualMediaItem.uri;
							if (owner.cacheService.hasItem(individualMediaUrl)) {
								CacheItem individualCacheItem = owner.cacheService.getItem(individualMediaUrl);
								if (individualCacheItem.available) {
									boolean err = !(owner.cacheService != null && individualMediaUrl != null && individualMediaUrl.length() > 0 && new File(owner.cacheService.getItemFilePath(individualMediaUrl)).exists());
									if ((err)) {
										owner.cacheService.setItemAvailable(individualMediaUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag tells onPostExecute whether any cache record changed and the rows need
			// redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean) object;
			// A cancelled task does not touch the views.
			if (!isCancelled()) {
				if (changed) {
					// Sync adapter with new cache info
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's current list, apply the stored shuffle and
	 * repeat modes, adopt it into the service and redraw; LOADED also saves the list and refreshes
	 * the seek bar and blink. NOT_LOADED falls back to expanding the resources, and an ERROR only
	 * ends the refresh progress when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Worked out before playlist is replaced, so it asks whether the service had no
				// list or held the list shown before this load.
				boolean adoptPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio243305_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// adoptPlaylist may leave the service alone when it plays another list; the
					// flag computed above then decides whether the service is given the new list
					// anyway.
					adoptPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back so the stored file reflects the applied modes.
					savePlaylist();
					if (adoptPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A service already paused on this list makes the time blink, as after a fresh
					// bind.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No saved list could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean adoptPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio243305_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (adoptPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress ends even when the manager returned no list.
				hideRefreshItem();
			} else if ("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// Nothing to do once the playlist is saved
			} else if ("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String status = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws for a status name that is not a constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Every service broadcast is ignored unless the service is playing this activity's list. A
	 * STATE_CHANGED whose state extra is missing or names no PlaybackState is ignored too.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(intentAction)) {
					String state = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
					intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					// The player type extra is read but does not affect the handling.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.of(state);
					if (playbackState == null) {
						return;
					}
					switch (playbackState) {
						// Preparing shows the new title, switches to the pause button, stops any
						// blink and resets the progress to 0:00.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							setPlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						// Stopped resets the seek bar and time, shows play, stops the blink, and
						// clears the title unless it already shows the no-track text.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							setPlayPauseButtons(false);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null &&
									( (!statusText.equals(getString(R.string.no_track)))) ) {
								setTrackTitle("");
							}
							break;
						}
						// Playing runs updateSeekBar, which also restarts the one-second position
						// updater.
						case Playing: {
							updateSeekBar();
							setPlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						// Paused shows play and makes the current time blink.
						case Paused: {
							setPlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						}
						default: {
							break;
						}
					}
					// Rows are redrawn after every state change so each row's playing mark matches
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(intentAction)) {
					// Position updates are ignored while the seek bar is not set up.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					String nowPlayingText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no-track placeholder; while stopped, a title that is
					// not already the placeholder is cleared instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& (!statusText.equals(getString(R.string.no_track)))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(intentAction)) {
					// Track changes need no handling here
				} else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(intentAction)) {
					String errorMessage = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the text still reaches saved state
	 * and later restores.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * SHUFFLE tints the indicator with the primary color; SEQUENTIAL and any other mode reset the
	 * icon and use the dimmer secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on this activity's list and the service's list, persists it to PLAYLIST_MODE
	 * and shows the message if one is given. Turning shuffle on reshuffles this list, and the
	 * service's list only when its order differs from this one or there is none here; when both
	 * are one shared object, the first shuffle already gives the same order, so it is not shuffled
	 * twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		Playlist trackPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			trackPlaylist = playlist;
		}
		Playlist currentList = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentList != null) {
			currentList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean generateShuffle = ((trackPlaylist != null) ? (!currentList.hasSameOrder(trackPlaylist)) : true);
				if (generateShuffle) {
					currentList.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		// commit writes synchronously, so the next getShuffleMode call already reads the new
		// value.
		SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain icon, both tinted with the primary
	 * color; OFF and any other mode use the plain icon in the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The new mode goes to the service, this activity's list and the indicator, is persisted to
	 * REPEAT_MODE and is confirmed with a toast when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The item id carries the playlist position and the group id selects the action. The group
	 * numbers must match those used in onCreateContextMenu. The ringtone, notification and
	 * alarm entries ask for WRITE_SETTINGS first when it is missing, and for the storage
	 * permission otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		// An item id of -1 carries no position and goes to the parent class.
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1: {
					// With the setting allowed the flow goes straight to the storage permission;
					// otherwise it first asks for write settings.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_CHANGE_RINGTONE_REQUEST, position);
						} else {
							requestSettingsPermission(PERMISSION_CHANGE_RINGTONE_REQUEST, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_CHANGE_NOTIFICATION_SOUND_REQUEST, position);
						} else {
							requestSettingsPermission(PERMISSION_CHANGE_NOTIFICATION_SOUND_REQUEST, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_CHANGE_ALARM_SOUND_REQUEST, position);
						} else {
							requestSettingsPermission(PERMISSION_CHANGE_ALARM_SOUND_REQUEST, position);
						}
					}
					break;
				}
				case 4: {
					// SHARE
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = buildTrackTitle(audioItem);
								// An empty title falls back to the same fixed text as the toolbar
								// share.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					// INFO
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.stream.isLive();
							// Setting the item and showing the progress dialog is enough;
							// onPrepareDialog starts the fetch for it.
							gettingTrackItem = audioItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				}
				// Stream download passes true to the cache service, or AUTOPLAY true to the
				// DOWNLOAD intent when the cache service is not bound; live streams and
				// non-cacheable tracks are skipped.
				case 11: {
					// Download (Stream)
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && (!audioItem.stream.isLive())) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				// Audio-only download is the same as the stream case but passes false, or AUTOPLAY
				// false.
				case 12: {
					// Download (Audio only)
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && (!audioItem.stream.isLive())) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; with no binding nothing happens.
				case 13: {
					// Download Cancel
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				// Play and queue both start the chosen track at once through playTrack.
				case 14: {
					// PLAY
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					// QUEUE
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// PAUSE
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the track the service is playing from this
						// list; other positions are ignored.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent controlIntent = new Intent(audioService.getPauseAction(), null, Audio243305.this, audioService.getClass());
							startService(controlIntent);
						}
					}
					break;
				}
				case 17: {
					// STOP
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent controlIntent = new Intent(audioService.getStopAction(), null, Audio243305.this, audioService.getClass());
							startService(controlIntent);
						}
					}
					break;
				}
				case 18: {
					// CLEAR
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// For the track now playing, clear also seeks the service to 0; for any
						// track the cached size is reset to 0 when the cache service is bound, and
						// the rows redraw if anything changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
							}
							updated = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
								updated = true;
							}
						}
						if (updated) {
							notifyTrackArrows();
						}
					}
					break;
				}
				case 19: {
					// Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletes through the bound cache service, or sends a DELETE intent
							// with the uri when it is not bound.
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Group ids added here select the action in onContextItemSelected and the item id carries the
	 * position. Only valid positions get entries, the ringtone entry needs telephony, the info
	 * entry needs an item, and download, cancel and delete are added only for cacheable tracks
	 * that are not live streams.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Devices without telephony never see the ringtone entry, matching the check in
				// setRingtone.
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// Downloads apply to remote tracks that are not live streams.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
					// Group 12 is the audio-only download, which passes no autoplay.
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}
}
