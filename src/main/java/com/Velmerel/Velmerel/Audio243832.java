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

/**
 * Activity showing a playlist of audio tracks together with the player controls.
 */
public class Audio243832 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private constants

	// Instance-state variables.
	private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
	/**
	 * Every key below is written in onSaveInstanceState() and read back in onCreate() under the
	 * same constant, so the two methods stay matched as long as both use these names.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Carries startProgressWhenReady across a restart, so a refresh started before the options
	 * menu existed still shows its animation once onCreateOptionsMenu() runs in the new instance.
	 */
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	// Shared preferences file name.
	private static final String SHARED_PREFS_FILE = "com.Velmerel.Velmerel.AudioActivity";
	/**
	 * Preference keys in SHARED_PREFS_FILE; they hold the enum constant name, e.g. "SHUFFLE" or
	 * "ALL_TRACKS". getSavedShuffleMode() and getSavedRepeatMode() turn the name back with
	 * valueOf(), so a stored name that no longer matches a constant throws
	 * IllegalArgumentException on the next read.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// Parent activity helper class.
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Static variables
	private static boolean initialized = true;

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private variables
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view; onSaveInstanceState()
	 * captures it while the dialog is showing, showTrackInfo() resets it to 0 for a new track, and
	 * onPrepareDialog() posts a scrollTo() with it.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for dialog 2, filled by setTrackInfoFields() and saved and restored with the instance
	 * state; onPrepareDialog() hides the artist, album, year, status or description section whose
	 * text is null or empty. They are package-private, not private.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set when the track info entry is chosen, read by
	 * onPrepareDialog() for dialog 3, and cleared by showTrackInfo(), a cancel, a failed asset
	 * open or onDestroy(). It is saved as a Parcelable, so the fetch starts again after a restart.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch for pendingItem; the progress dialog's cancel listener and onDestroy()
	 * cancel it with interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a value written on one thread is seen by reads on another. A live item
	 * whose URI equals this string is not fetched; onPrepareDialog() shows empty info for it
	 * instead. The value survives restarts through the instance state.
	 */
	volatile String lastBadHtml;

	// The playlist is expandable if it can be updated from the playlist manager.
	private boolean playlistExpandable;

	/**
	 * When set, the next setupRecyclerAdapter() call or service connection plays track 0 and
	 * clears it; onCreate() always starts it at false.
	 */
	private boolean refreshPending;
	/**
	 * Set true when the system asks to retain state across a configuration change, and set false
	 * in onPause().
	 */
	private boolean retainingInstance;

	// The recycler view that displays the playlist.
	protected RecyclerView listView;
	/**
	 * Layout manager of listView; savePlaybackState() reads the first fully visible row from it
	 * and setupRecyclerAdapter() scrolls back to that row.
	 */
	protected LinearLayoutManager listLayoutManager;

	// Refresh menu item, set in onCreateOptionsMenu().
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that startRefreshAnimation() was called while refreshMenuItem was still null;
	 * onCreateOptionsMenu() replays the request, and stopRefreshAnimation() clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
	 * and restored across restarts, because onCreate() skips the expandable check when the manager
	 * is busy and state was saved.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is open; the dialog's OK and cancel listeners clear it. When it or a
	 * pending fetch is restored, onCreate() asks for a playlist load with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	// The current playlist.
	private Playlist playlist;

	// The song title text view.
	private TextView trackTitleTextView;
	/**
	 * Lazily found views for the elapsed and total time; currentTimeTextView is also the view
	 * progressBlinker hides and shows, and onStop() leaves it visible.
	 */
	private TextView currentTimeTextView;
	private TextView totalTimeTextView;

	// Media player control buttons.
	private ImageButton playButton;
	/**
	 * Play and pause share one slot; updatePlayPauseButtons() keeps one of them VISIBLE and the
	 * other GONE.
	 */
	private ImageButton pauseButton;

	// Audio cache holder.
	private CacheServiceHandle cacheHolder;

	/**
	 * Looked up again on each syncSeekBar() call and dropped in onStop(). Its max and progress
	 * come straight from the service's getDuration() and getPosition(), where -1 means unknown.
	 */
	private SeekBar seekBar;
	/**
	 * -1 means not yet resolved; onCreate() fills it from ColorResolver, and both share paths pass
	 * it to ColorResolver.resolve() for their fallback text.
	 */
	int colorTheme = -1;

	// Request code and track index kept while a permission is being requested
	// for setting a track as ringtone, notification sound, or alarm sound.
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode 1, 2 or 3 stands for ringtone, notification sound or alarm sound, and -1
	 * in either field means nothing is waiting. Dialog refusals, permission results and completed
	 * requests put both back to -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart().
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Receives state broadcasts from the audio service while the activity is visible.
	private AudioServiceReceiver audioServiceReceiver;

	// Receives broadcasts from the set ringtone service while the activity is visible.
	private SetRingtoneReceiver setRingtoneReceiver;

	// Receives broadcasts from the playlist manager service while the activity is visible.
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Toast used by this activity.
	private Toast toast = null;

	// Tint colors of the player controls; the inactive tint is used for the
	// shuffle and repeat indicators when they are off.
	private int activeTint = 0xDFFFFFFF;
	/**
	 * Both tints start equal; applyToolbarTheme() sets activeTint from the theme or the toolbar
	 * text color and derives inactiveTint from it with ThemeUtils.getInactiveColor().
	 */
	private int inactiveTint = 0xDFFFFFFF;
	// The playlist service.
	private AudioService audioService;
	/**
	 * Follows the player connection: set in onServiceConnected(), cleared on disconnect and when
	 * onStop() unbinds.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService() is issued, so onStart() does not bind a second time before
	 * onServiceConnected() arrives; it stays set until onStop() unbinds.
	 */
	private boolean serviceStarting = false;

	/**
	 * Switches for the context menu entries. onCreateContextMenu() adds an entry only when its
	 * switch is on, and onContextItemSelected() consumes a selection for a switched-off entry
	 * without acting on it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Whether the share action stays on the toolbar; when false, onCreateOptionsMenu() removes it.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Bound cache service, or null before cacheConnection connects; the download and delete
	 * actions fall back to intents to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Last toolbar swatch color, applied as the background of the player controls.
	 */
	private int toolbarColor;
	private boolean cacheServiceBound;
	/**
	 * Background pass started on each cache connection and cancelled in onStop().
	 */
	private CacheSyncTask cacheSyncTask;

	// Build the share text for an item: title, artist, album and year, and its URI for web items.
	private String describeItem(AudioItem item)
	{
		// Builds "title (artist, album, year)" from only the parts present; e.g. title "Song", no
		// artist, album "Best" and year "2001" give "Song (Best, 2001)".
		String itemDescription = "";
		if (item != null)
		{
			String title = item.title;
			// Without a title, artist, album and year are not used: the URI alone becomes the
			// description, or it stays empty when the URI is empty too.
			if (title == null || title.length() <= 0)
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					itemDescription = item.uri;
				}
			}
			else
			{
				itemDescription = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The bracket is added only when at least one of artist, album or year is present,
				// so a bare title gets no "()" pair.
				if (haveArtist || haveAlbum || haveYear)
				{
					itemDescription += " (";
					if (haveArtist)
					{
						itemDescription += artist;
						if (haveAlbum)
							itemDescription += ", " + album;
						if (haveYear)
							itemDescription += ", " + year;
					}
					else
					{
						if (haveAlbum)
						{
							itemDescription += album;
							if (haveYear)
								itemDescription += ", " + year;
						}
						else
						{
							// Reached only with the year alone, e.g. "Song (2001)".
							itemDescription += year;
						}
					}
					itemDescription += ")";
				}
				// Remote items also carry their URI after a space, e.g. "Song (Band)" followed by
				// a space and the URI, so the shared text points to the stream.
				if (item.isRemote())
				{
					if (itemDescription.length() > 0)
						itemDescription += " ";
					itemDescription += item.uri;
				}
			}
		}
		// Every path ends here, so even a null item yields the format string with an empty
		// argument.
		itemDescription = getString(R.string.listening_to, itemDescription);
		return itemDescription;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Set the track as ringtone, notification sound or alarm sound if file save
	// permission is granted. Otherwise ask for it, showing a rationale first if needed.
	private void saveWithPermission(int requestCode, int trackIndex)
	{
		// The pending fields are set first because the dialog callbacks and
		// onRequestPermissionsResult() read them, not these arguments, when the answer comes back.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog comes first when the system reports that the user refused
			// before; its OK button requests the permission with pendingRequestCode, while Cancel
			// or dismissing it drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request needed file save permission.
								ActivityCompat.requestPermissions(Audio243832.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Decline needed permission.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Remove pending details.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// The result arrives in onRequestPermissionsResult() with the same request code,
				// which picks the ringtone type there.
				ActivityCompat.requestPermissions(this,
						new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// We have file save permission. Go ahead and start setting ringtone.
			switch (requestCode)
			{
				// With the permission already held, request codes 1, 2 and 3 map straight to the
				// three RingtoneManager types; any other code starts nothing yet still clears the
				// pending fields below.
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// We're done with the request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index from the adapter is ignored.
		if (index >= 0)
		{
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		// The group id encodes the action and the item id carries the track index, which
		// onContextItemSelected() reads back: 6 track info, 1 ringtone, 2 notification sound, 3
		// alarm sound, 4 share, 12 download, 13 cancel download, 19 delete.
		if (playlist == null || !playlist.isValidIndex(index))
			// Invalid item index.
			return;
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the index resolves to an item; otherwise the header
			// falls back to the generic title.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, matching startSetRingtone(), which refuses a
		// ringtone on devices without it.
		if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
		// Cache entries appear only for items that can be cached and are not live streams, the
		// same test the download actions repeat.
		if (item != null && item.isCacheable() && !item.stream.isLive())
		{
			menu.add(12, index, 0, R.string.audio_context_menu_download);
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, index, 0, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Sends a LOAD request to the playlist manager service naming the playlist file and the oldest
	 * acceptable age in milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED, and
	 * PLAYLIST_NOT_LOADED, which leads to expandPlaylist().
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		// Ask the playlist manager to load the saved playlist file, passing the
		// maximum age the saved copy may have.
		Intent playlistIntent = new Intent(
				"com.Velmerel.Velmerel.Audio243832.PlaylistManager.action.LOAD",
				null,
				this,
				Audio243832_PlaylistManager.class);
		playlistIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243832_playlist.json");
		playlistIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(playlistIntent);
	}

	// Fill the track info fields from the item and, for streams, from its SHOUTcast status.
	private void setTrackInfoFields(AudioItem item, ShoutcastInfo info)
	{
		// ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
		// no data. With a song title the dialog title becomes the item title, a blank line, then
		// the song, e.g. "Station", "", "Track name" on three lines.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate, each through its own format string.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// These are reset on every call, so values from an earlier track never carry over into the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Posting to handler runs the dialog work on the main thread, where handler was created along
	 * with the activity, whichever thread calls this. The task and pending item are cleared first
	 * so a later restart does not fetch again.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog() drops the managed progress dialog entirely, so the next track
					// info request builds a fresh one through onCreateDialog(3).
					removeDialog(3);
					setTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Our playlist is shuffled before the service's list is looked at, so hasSameOrder() compares
	 * against the new order. Going back to SEQUENTIAL only changes the mode field on both lists
	 * and reorders nothing here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Update our own playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Update the service's playlist too.
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// Re-shuffle the service's playlist unless it already matches our own.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// With no local playlist, the service's list is always shuffled.
				boolean reShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (reShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		// Update the shuffle mode indicator in the UI.
		updateShuffleIndicator(shuffleMode);

		// Save new mode as default for next time.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The saved name, not the playlist field, is what the shuffle button reads on its
				// next press, so the preference is written even when no playlist exists yet.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so they change the mode without a toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Update shuffle mode indicator.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE only recolors the current drawable with activeTint; SEQUENTIAL and any other
		// value also reset the drawable before applying inactiveTint.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Update repeat mode indicator.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// The three repeat modes map to two drawables, repeat_one for ONE_TRACK and the plain
		// repeat icon otherwise, tinted with activeTint unless the mode is OFF or unknown.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// setColorFilter() replaces any earlier filter, so the activeTint filter on
					// the next line is the one that shows.
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Set new repeat mode: update the service, our playlist and the UI, save
	// the mode as default, and show a brief message.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Update the service.
		if (audioService != null)
		{
			// The service gets the mode first, then our playlist, the indicator and the saved
			// default; as with shuffle, the repeat button cycles from the saved preference next
			// time.
			audioService.setRepeatMode(repeatMode);
		}

		// Update our own playlist.
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the repeat mode indicator in the UI.
		updateRepeatIndicator(repeatMode);

		// Save new mode as default for next time.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * a touch outside reaches only the cancel listener, so callers clear their pending state in
	 * both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	// Show the pause button while our playlist is playing, otherwise the play button.
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing alone is not enough: the pause button shows only when the service is on this
		// activity's playlist, so a service playing a list that isSameAs() does not match leaves
		// the play button visible.
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null URI counts as not different, so a live item without a URI skips the fetch and gets
	 * empty info.
	 */
	private boolean isDifferentFromLastHtml(String newHtml)
	{
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * False when no cache service is bound or the URI is null or empty; otherwise checks whether
	 * the file at the path the cache service reports for the URI exists.
	 */
	private boolean isCacheFilePresent(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemFilePath(uri)).exists();
	}

	/**
	 * The system write settings screen is opened with request code 50; onActivityResult() checks
	 * canWriteSettings() again on return and, if allowed, resumes through saveWithPermission(),
	 * which may still ask for storage permission before the ringtone is set.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Keep the request; it is resumed in onActivityResult() once the user
		// has granted the permission.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Show the system screen where the user can enable this permission.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Targets this package's own entry in the write settings screen.
						settingsIntent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Remove pending details.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Remove pending details.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Hand a newly loaded playlist to the service, keeping the track the service
	// is currently on.
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the new list to playlist first, so isEqualTo() below compares the
		// service's list with the new list itself. A service list that is neither equal to nor
		// isSameAs() the new one is left in place and the method returns without handing anything
		// over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's current index is kept only while it still points at the item
					// being played; otherwise the item is looked up in the new list, first as an
					// item and then by URI. E.g. a playing track at index 4 that moved to index 2
					// after a reload gives index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index as it
					// is.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reports the same state as the list
				// it replaces.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// The resume position is reset because the service now holds a different list.
			audioService.startIndex = 0;
		}
	}

	/**
	 * A single Toast is created on first use and then reused with new text for every later
	 * message.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Apply toolbar theme/color scheme.
	private void applyToolbarTheme(int newToolbarColor)
	{
		// Get color from theme if no defined color.
		if (newToolbarColor == -1)
		{
			// Get toolbar theme (light or dark).
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// -1 means take the text color of the toolbar theme; if the theme attribute is missing
			// (resource id 0), activeTint keeps its current value.
			if (toolbarTheme != 0)
			{
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			// Use tint color.
			activeTint = newToolbarColor;
		}

		// inactiveTint equals activeTint unless a toolbar theme exists, in which case ThemeUtils
		// derives it from activeTint.
		inactiveTint = activeTint;

		// Get toolbar theme (light or dark).
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
		}

		ImageView buttonPlay = (ImageView)findViewById(R.id.play);
		if (buttonPlay != null)
		{
			buttonPlay.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonPause = (ImageView)findViewById(R.id.pause);
		if (buttonPause != null)
		{
			buttonPause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textTitle = (TextView)findViewById(R.id.track_title);
		if (textTitle != null)
		{
			textTitle.setTextColor(activeTint);
		}
		TextView textTime = (TextView)findViewById(R.id.time_current);
		if (textTime != null)
		{
			textTime.setTextColor(activeTint);
		}
		ImageView buttonPrevious = (ImageView)findViewById(R.id.prev);
		if (buttonPrevious != null)
		{
			buttonPrevious.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonNext = (ImageView)findViewById(R.id.next);
		if (buttonNext != null)
		{
			buttonNext.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null)
		{
			// Shuffle and repeat get inactiveTint here whatever their mode;
			// updateShuffleIndicator() and updateRepeatIndicator() later recolor them to match the
			// saved modes.
			buttonShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null)
		{
			buttonRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textTotalTime = (TextView)findViewById(R.id.time_total);
		if (textTotalTime != null)
		{
			textTotalTime.setTextColor(activeTint);
		}
	}

	// Start the set ringtone service to do the actual work.
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		// The checks run in this order: storage mounted, playlist present, index valid, item not
		// live, telephony for the ringtone type. Only when all pass is SetRingtoneService started
		// with the item, the playlist folder and the type; its broadcasts reach
		// SetRingtoneReceiver.
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// Live streams are refused for all three types.
					if (item.stream.isLive())
					{
						// Can't set ringtone from live stream.
						String typeStr = getRingtoneTypeName(ringtoneType);
						String msg = getString(R.string.unable_to_set_live_stream, typeStr);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone needs telephony; notification and alarm sounds don't.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							// Only the ringtone type needs telephony; notification and alarm
							// sounds still go ahead on such devices.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Since there's no external storage mounted, can't set ringtone/notification.
			String typeStr = getRingtoneTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeStr);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	// Show the total time of the current track.
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeTextView == null)
			totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setText(timeText);
	}

	/**
	 * The current index moves first, so the list selection follows even when the item lookup below
	 * fails or the service is not yet bound. The item is read from the adapter, which relies on
	 * listView having been set in onCreate().
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null)
			return;

		// Tell the service which list is playing.
		audioService.setPlaylist(playlist);
		// Playlist was just replaced, so reset resume position.
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		// Send start intent to the service with the track to play.
		Intent intent = new Intent(
			audioService.getPlayAction(),
			null,
			this,
			audioService.getClass());
		// The service reads the track to play from this extra; the playlist was handed to it just
		// above.
		intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Reset so title gets set; setTrackTitle() checks for null trackTitleTextView.
		trackTitleTextView = null;

		// Bind so we get current audio position.
		if (!serviceBound)
		{
			// The same start intent is used for binding, and onServiceConnected() syncs the seek
			// bar once the binding completes.
			serviceStarting = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// If already bound, bindService() does nothing and we need to update the seek bar.
			syncSeekBar();
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeTextView == null)
			currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setText(timeText);
	}

	// The playlist manager's broadcast receiver.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so isSameAs() still compares against the
				// old list: the service receives the reloaded list only when it had no list or was
				// on the previous version of this one.
				boolean updateAudioService = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// Save repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Get playlist object from manager and assign to the class property.
				Playlist newPlaylist = Audio243832_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Copy repeat and shuffle modes to new playlist. The manager won't have them set.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					// Now we have the new playlist so set up the list content and
					// update the shuffle and repeat indicators.
					setupRecyclerAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The LOADED path writes the list back through the manager at once; the
					// EXPANDED path below does not, since expandPlaylist() already asks the
					// manager to save after expanding.
					savePlaylist();
					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;	// new playlist, reset resume position.
					}
					syncSeekBar();
					// A service already paused on this list gets the blinking time display back,
					// as the audio receiver's Paused case would have done.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// If paused, start blinker.
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			else if ("com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved copy is usable, the playlist is built again from the resource
				// arrays through an EXPAND request.
				expandPlaylist();
			}
			else if ("com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateAudioService = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// Save repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Get playlist object from manager and assign to the class property.
				Playlist newPlaylist = Audio243832_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Copy repeat and shuffle modes to new playlist. The manager won't have them set.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					// Now we have the new playlist so set up the list content and
					// update the shuffle and repeat indicators.
					setupRecyclerAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;	// new playlist, reset resume position.
					}
				}
				// The refresh animation stops whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name goes through valueOf(), so an unknown name throws; of all
				// statuses, only ERROR_EXPANDING ends the refresh animation.
				String statusStr = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String res = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				res = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				res = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return res;
	}

	// The audio cache's broadcast receiver.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * statusText is updated even when the view is not found, so the title survives a restart
	 * through the instance state and the audio receiver can compare it with the no_track text.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if (trackTitleTextView == null)
			trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null)
			trackTitleTextView.setText(newTitle);
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.Velmerel.Velmerel.Audio243832.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio243832_PlaylistManager.class);

		// A playlist built from only the key, modes and class name is put into the manager before
		// the EXPAND request, which names the four resource arrays to expand it from. The same key
		// literal is used for the resource-built playlist in onCreate().
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio243832/playlist_723709_591227_243832";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio243832_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243832_track_files);
		expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243832_track_titles);
		expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243832_track_descriptions);
		expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243832_track_types);
		expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243832_playlist.json");
		// The manager saves the result itself after expanding, under the same file name that the
		// LOAD request reads.
		expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// If the options menu is not created yet, the animation is deferred through
		// startProgressWhenReady.
		startRefreshAnimation();
	}

	void setupRecyclerAdapter()
	{
		// Called from onCreate() and after each playlist broadcast; without a list view nothing is
		// set up, not even the saved scroll position.
		if (listView == null)
			// Not ready yet.
			return;
		// The adapter is created once and afterwards only handed the new playlist, so the
		// RecyclerView stays bound to one adapter instance.
		if (listView.getAdapter() == null)
		{
			listView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio243832));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll back to the saved list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// "listIndex" lives in the activity's own preferences from getPreferences(), not in
			// SHARED_PREFS_FILE, and is written by savePlaybackState(); it reads as 0 when never
			// saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null)
				listLayoutManager.scrollToPosition(listIndex);
		}

		if (refreshPending && playlist != null && audioService != null)
		{
			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different list; a service that is playing, or paused on this list, keeps its track.
			// The flag is cleared either way.
			boolean isPlayingOurList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingOurList))
			{
				// Play the first track of the refreshed list.
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode savedMode = null;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			// Read previously saved repeat mode.
			String modeStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// The default passed to getString() is the OFF name, so once preferences exist
			// savedMode is never null; the fallbacks below run only when getSharedPreferences()
			// returns null.
			savedMode = Playlist.RepeatMode.valueOf(modeStr);
		}

		// If nothing is saved, take the mode of the current playlist, else of
		// the audio service, else no repeat.
		if (savedMode == null)
		{
			if (playlist != null)
				savedMode = playlist.repeatMode;
			else if (audioService != null)
				savedMode = audioService.getRepeatMode();
			else
				savedMode = Playlist.RepeatMode.OFF;
		}

		return savedMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode savedMode = null;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			// Read previously saved playlist mode.
			String modeStr = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// As in getSavedRepeatMode(), the SEQUENTIAL default means the playlist and service
			// fallbacks below run only without a preferences object.
			savedMode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		// If nothing is saved, take the mode of the current playlist, else of
		// the audio service, else sequential mode.
		if (savedMode == null)
		{
			if (playlist != null)
				savedMode = playlist.shuffleMode;
			else if (audioService != null)
				savedMode = audioService.getShuffleMode();
			else
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return savedMode;
	}

	// Save the list position, the player state and the current track. Called
	// from onPause() and before refreshing the playlist.
	private void savePlaybackState()
	{
		if (listLayoutManager != null)
		{
			int first = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, e.g. for an empty list,
			// and is stored as 0.
			if (first == RecyclerView.NO_POSITION)
				first = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);
					// Also save the playlist's player state and current track.
					if (playlist != null)
					{
						// playerState and currentTrack are stored only when a playlist exists;
						// listIndex is stored in any case.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods

    // Whether the service is playing our playlist.
    private boolean isPlayingPlaylist()
    {
        // Uses isSameAs() rather than identity, so two distinct playlist objects can still count
        // as this activity's list.
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
	{
		boolean hasPermission = true;

		// Settings.System.canWrite() exists from API 23 (Android 6.0); earlier releases are
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	private boolean hasTelephony()
	{
		// Get required system service.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		// refreshMenuItem is set only when onCreateOptionsMenu() is called;
		// until then, remember to start the animation.
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view needs the menu item, which is why the flag
			// defers the request until the menu exists.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so onCreateOptionsMenu() does not start an
		// animation that was already stopped.
		startProgressWhenReady = false;
    }

	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.Velmerel.Velmerel.Audio243832.PlaylistManager.action.SAVE",
				null,
				this,
				Audio243832_PlaylistManager.class);
		saveIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243832_playlist.json");
		// The manager takes the playlist from this static slot rather than from the intent, so the
		// slot must be set before startService().
		Audio243832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void syncSeekBar()
    {
        // The view is looked up anew on each call because onStop() drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // The seek bar is only enabled while the service is playing our playlist.
        if (audioService != null && isPlayingPlaylist())
        {
            // Enabled only while the service is on this activity's playlist; otherwise the bar is
            // disabled and its listener is left as it was.
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // Attach the seek bar to the player.
				seekBar.setMax(audioService.getDuration());
				// trackTitleTextView is null after playTrackAt() or onStop(), which is how a new
				// track or a restart gets its title from the service.
				if (trackTitleTextView == null)
					setTrackTitle(audioService.getNowPlayingText());
                // -1 means the service has no position yet and shows as 0:00; the duration below
                // follows the same rule.
                int currentPos = audioService.getPosition();
                if (currentPos != -1)
                {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                // If the service is playing, start the progressUpdater.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is set again on every call and is the only path from a user drag to
            // seekTo().
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // fromUser filters out the setProgress() calls made by the updater and the
                    // broadcasts, so they never cause a seek.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // Tell the service to move here if it's playing our list.
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // Runs only inside the enabled branch, where audioService is non-null.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
        }
    }

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to ServiceBinder and the service read from its serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			syncSeekBar();
			// A service that is already paused when this activity binds gets the blinking time
			// display at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				// If paused, start blinker.
				if (progressBlinker != null)
					progressBlinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist newList = audioService.getPlaylist();
				if (newList != null && newList.size() != 0)
				{
					// When the service holds a non-empty list that isSameAs() ours, its instance
					// replaces ours, so both sides work on one object and one current index; a
					// missing or empty service list is replaced by ours; any other list is left
					// alone.
					if (playlist.isSameAs(newList))
					{
						playlist = newList;
						// This is a new playlist, so we reset playback position.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newList);
					}
				}
				else
				{
					// Make sure the service has a list, starting with our current playlist.
					audioService.setPlaylist(playlist);
					// This is a new playlist, so we reset playback position.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that finished before the service bound starts its first track now.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// The indicators follow the saved preferences, not the service's modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy().
			serviceBound = false;
		}
	};

    // Blinks the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips visibility; blinkOn starts false, so the first tick hides the time
            // and the next shows it again.
            if (currentTimeTextView != null)
            {
                if (blinkOn)
                    currentTimeTextView.setVisibility(View.VISIBLE);
                else
                    currentTimeTextView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself one second later only while the service reports playing, so it
            // stops on its own after a pause or stop and is started again from syncSeekBar().
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        // ProgressBar clamps setProgress(-1) to its minimum, so the bar shows the
                        // start.
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // After binding, the service is pointed at this activity's cache file and a
            // CacheSyncTask checks the playlist items against it; a new task starts on each
            // connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Connect service to the cache file named for this activity.
            cacheService.selectCache("Audio243832_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio243832.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
			cacheHolder = null;	// release unused holder
        }
    };

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally empty.
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from requestWriteSettingsPermission(); the result code is not used
		// and canWriteSettings() is asked again instead.
		switch (requestCode)
		{
			case 50:
			{
				// Returning from the write settings screen.
				if (canWriteSettings())
				{
					// The pending request resumes only if both values are still set; a refusal
					// clears them.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						saveWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Handles the control buttons registered in onCreate(); a null view is ignored.
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service and starts from its current index, or 0
				// without a playlist; without a bound service the press does nothing.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// With the service on this list, the service moves to the other track; otherwise only
			// our playlist's current index moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Not playing our list: just move the selection.
				playlist.previous();
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Not playing our list: just move the selection.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle reads the saved mode, which setShuffleMode() keeps in step.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle through off, one track and all tracks.
			switch (getSavedRepeatMode())
			{
				// Cycle: OFF goes to ONE_TRACK, then ALL_TRACKS, then back to OFF; any other value
				// leaves the mode unchanged.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio243832_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateContextMenu(); -1 marks items not built
		// there, which go to the superclass.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		// A switched-off entry breaks out of the switch and still returns true, so the selection
		// is consumed.
		switch (item.getGroupId())
		{
			case 6:
			{
				// Track info.
				if (playlist != null)
				{
					// Showing dialog 3 is what starts the fetch, through onPrepareDialog(3).
					final AudioItem itemToGet = playlist.getItem(index);
					if (itemToGet != null)
					{
						itemToGet.stream.isLive();
						pendingItem = itemToGet;
						// Show a modal dialog while we get the data.
						showDialog(3);
					}
				}
				return true;
			}

			case 1:
			{
				if (!ringtoneMenuEnabled)
					break;

				// WRITE_SETTINGS is checked first and storage permission second; either step may
				// detour through a dialog, and the pending fields carry the track index across it.
				if (canWriteSettings())
					saveWithPermission(1, index);
				else
					requestWriteSettingsPermission(1, index);

				return true;
			}

			case 2:
			{
				if (!notificationMenuEnabled)
					break;

				if (canWriteSettings())
					saveWithPermission(2, index);
				else
					requestWriteSettingsPermission(2, index);

				return true;
			}

			case 3:
			{
				if (!alarmMenuEnabled)
					break;

				if (canWriteSettings())
					saveWithPermission(3, index);
				else
					requestWriteSettingsPermission(3, index);

				return true;
			}

			case 4:
			{
				if (!shareMenuEnabled)
					break;

				// Note that shareIntent has to be set to null if we fail.
				Intent shareIntent = null;
				// Without a playlist or item a toast explains it and shareIntent stays null, so no
				// share activity is started.
				if (playlist != null)
				{
					AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null)
					{
						String itemDescription = describeItem(shareItem);
						if (itemDescription.length() == 0)
						{
							// An empty description falls back to listening_to formatted with the
							// value ColorResolver.resolve() returns for colorTheme.
							itemDescription = getString(R.string.listening_to, ColorResolver.resolve(this, colorTheme));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
				return true;
			}

			case 11:
			{
				// Download and start playing.
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.stream.isLive())
					{
						// With the cache service bound the download is requested directly;
						// otherwise a DOWNLOAD intent to AudioCacheService carries the URI and the
						// autoplay flag.
						if (cacheService != null)
						{
							cacheService.downloadItem(downloadItem.uri, false, true);
						}
						else
						{
							Intent cacheServiceIntent = new Intent(
								"com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							cacheServiceIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", downloadItem.uri);
							cacheServiceIntent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
							startService(cacheServiceIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			case 12:
			{
				// Download without playing.
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.stream.isLive())
					{
						if (cacheService != null)
						{
							// Same as group 11 but with autoplay off; the third downloadItem()
							// argument pairs with the AUTOPLAY extra in the intent path.
							cacheService.downloadItem(downloadItem.uri, false, false);
						}
						else
						{
							Intent cacheServiceIntent = new Intent(
								"com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							cacheServiceIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", downloadItem.uri);
							cacheServiceIntent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}

			case 13:
			{
				// Cancel download.
				if (playlist != null && cacheService != null)
				{
					// Cancelling needs the bound cache service; this group has no intent fallback.
					AudioItem cancelItem = playlist.getItem(index);
					if (cancelItem != null)
					{
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			}

			case 14:
			{
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 15:
			{
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause.
				if (audioService != null && playlist != null)
				{
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Pause acts only on the row that is the current track, and only when the
					// service's list isSameAs() ours; group 17 applies the same rule to stop.
					if (isPlayingPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Send a pause intent to the service.
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			}
			case 17:
			{
				// Stop.
				if (audioService != null && playlist != null)
				{
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Send a stop intent to the service.
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			}
			case 18:
			{
				// Clear the song's position and cached size.
				if (audioService != null && playlist != null)
				{
					// For the current track the service seeks to 0 and the cached size is zeroed;
					// for any other row only the cached size is zeroed, and only when the cache
					// service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Set position to zero.
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getUri(index), 0);
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(index), 0);
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				// Delete the file from the cache.
				if (playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(index);
					if (deleteItem != null)
					{
						// Delete goes to the bound cache service or, without one, as a DELETE
						// intent.
						if (cacheService != null)
						{
							cacheService.deleteItem(deleteItem.uri);
						}
						else
						{
							Intent cacheServiceIntent = new Intent(
								"com.Velmerel.Velmerel.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							cacheServiceIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", deleteItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group ends here as consumed.
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio243832_activity_title);
		View musicControls;
		// The controls layout is inflated into the stub; setInflatedId(-1), View.NO_ID, lets the
		// inflated root keep the id from its own layout.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// Show the player buttons.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			musicControls = musicControlsStub.inflate();
			if (musicControls == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// The layout must contain the recycler view, since setHasFixedSize() runs without a null
		// check.
		listView = (RecyclerView) findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(listLayoutManager);
		if (colorTheme == -1)
			colorTheme = ColorResolver.resolve(this);

		// Whether track info was being shown or fetched before the restart.
		boolean resumingTrackInfo;
		// State is restored before the playlist decision below, because showingTrackInfo and
		// pendingItem set the maximum age of a reload.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
			// Getting the track info is resumed in onPrepareDialog().
			resumingTrackInfo = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			resumingTrackInfo = false;
		}

		refreshPending = false;

		// While the manager is still loading or expanding, no new request is sent; the receiver
		// registered in onStart() handles its broadcasts.
		if (Audio243832_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the expandable flag is computed here; after a restart it comes
				// from the saved state.
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio243832_track_types,
					R.array.Audio243832_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio243832_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Check whether this activity's playlist can be updated.
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio243832_track_types,
				R.array.Audio243832_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist; accept a copy up to one day old unless
				// track info is being shown.
				long maxAge = !showingTrackInfo && !resumingTrackInfo ?
					86400000L : 0L;
				// 86400000 ms is 24 hours; with a track info dialog shown or pending the age limit
				// is 0.
				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// Create a playlist from this activity's resource data.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio243832/playlist_723709_591227_243832";
				// A playlist that cannot be expanded is built straight from the four resource
				// arrays and shown at once, with no manager involved.
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
					R.array.Audio243832_track_files,
					R.array.Audio243832_track_titles,
					R.array.Audio243832_track_descriptions,
					R.array.Audio243832_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				setupRecyclerAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(this, contentAdLayout);

		// Remember the current rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Set colors to default.
		applyToolbarTheme(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: onCreateDialog() runs once per id until removeDialog(), and
		// onPrepareDialog() runs before every show, which is where the content is filled in.
		Dialog dialog = null;
        switch (id)
        {
			case 2:
			{
				// Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	            // trackInfoView is kept so onPrepareDialog() and onSaveInstanceState() can reach
	            // the dialog's fields and scroll view.
	            dialog = new android.support.v7.app.AlertDialog.Builder(this)
			            .setTitle(R.string.audio_context_menu_track_info)
			            .setView(trackInfoView)
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			            {
				            @Override
				            public void onClick(DialogInterface dialog, int which)
				            {
					            // OK and cancel both clear showingTrackInfo, so the flag saved
					            // with the instance state is false once the dialog is closed.
					            showingTrackInfo = false;
				            }
			            })
			            .setOnCancelListener(new DialogInterface.OnCancelListener()
			            {
				            @Override
				            public void onCancel(DialogInterface dialog)
				            {
							    showingTrackInfo = false;
						    }
				        })
				        .create();

                break;
			}

			case 3:
			{
				// Progress dialog shown while getting the track info.
                ProgressDialog pd = new ProgressDialog(this);
	            dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User canceled. Stop the task that is getting the data.
	                    if (trackInfoTask != null)
	                    {
		                    // Cancelling the task, dropping the item and removing the dialog means
		                    // the next request builds a new progress dialog and a new task.
		                    trackInfoTask.cancel(true);
		                    trackInfoTask = null;
		                    pendingItem = null;
		                    removeDialog(3);
		                }
	                }
                });
                break;
			}

			default:
			{
				// Other ids go to the superclass.
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Display rotation recorded in onCreate(); -1 until then.
	 */
	int lastRotation = -1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

        // Inflate the options menu from XML.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

	    // The share item is pinned to the action bar with its icon when shareActionEnabled is set,
	    // and removed otherwise.
	    if (shareActionEnabled)
	    {
		    MenuItem share = menu.findItem(R.id.share);
		    if (share != null)
		    {
			    // Always show the share action on the action bar.
			    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (share != null)
			    {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
	    }
	    else
	    {
		    // No share icon button wanted.
		    menu.removeItem(R.id.share);
	    }

		// Keep the refresh item only if the playlist can be refreshed, and
		// start its progress animation if that is pending.
		if (needRefreshAction)
		{
			// Get the refresh menu item.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// The refresh item is kept only with needRefreshAction; a request queued in
			// startProgressWhenReady starts now that the item exists.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// With refreshMenuItem null, starting and stopping the animation only changes the
			// flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked radio items of the shuffle and repeat submenus are set from the saved
        // preferences each time the menu is prepared, so they follow changes made with the
        // indicator buttons.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null)
            {
                MenuItem shuffleItem = shuffleSubMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null)
            {
	            int menuItemId;
	            switch (getSavedRepeatMode())
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(menuItemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The track index comes from pendingTrackIndex, kept since saveWithPermission(); an empty
		// grantResults array counts as refused.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared after every result, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    @Override
    protected void onStart()
    {
        super.onStart();
		// Binding with BIND_AUTO_CREATE creates the audio service if it is not running; the guard
		// stops a second bind while the first is outstanding.
		playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			// Bind to the audio service, starting it if needed.
			Intent intent = new Intent(
				"com.Velmerel.Velmerel.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again on each start while not bound, since onStop() unbinds
        // it.
        if (!cacheServiceBound)
		{
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
        // Receivers exist only between onStart() and onStop(); each null check lets onStop() null
        // the field and the next onStart() register a fresh receiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Syncs with whatever audioService reference is held now; onServiceConnected() syncs again
        // when the binding completes.
        syncSeekBar();
    }

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio243832_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
            }
        // The sync task is cancelled before the cache service is unbound, since it reads
        // cacheService through the activity.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		// Unbinding leaves playback to the service; both flags reset so the next onStart() binds
		// again.
		if (serviceBound)
		{
			// Unbind and let the service decide whether to stop or continue playing.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
        if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		// The blinker stops and the time is left visible, so a stopped activity never keeps it
		// hidden.
		if (progressBlinker != null)
		{
			progressBlinker.stop();
			if (currentTimeTextView != null)
			{
				currentTimeTextView.setVisibility(View.VISIBLE);
			}
		}
		// Dropping the cached views forces fresh lookups and a fresh title after a restart.
		trackTitleTextView = null;
		seekBar = null;
		// Also clears startProgressWhenReady.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A fetch still running is cancelled along with the activity.
		if (trackInfoTask != null)
		{
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
	    audioService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
	protected void onPause()
	{
		super.onPause();
		// Save last selected position in list view.
		savePlaybackState();
		retainingInstance = false;
    }

    @Override
	protected void onRestart()
	{
		super.onRestart();
		// On returning to the activity, an expandable playlist is updated from the manager's last
		// status: EXPANDED triggers another expansion, SAVED a reload accepting a copy up to one
		// day old, and any other status changes nothing.
		if (playlistExpandable)
		{
            AdManager.resume();
            PlaylistStatus status = Audio243832_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle SIS)
	{
		super.onRestoreInstanceState(SIS);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the system is retaining state for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is written only when non-null, so otherwise onCreate() reads null and does not
		// resume a fetch.
		if (pendingItem != null)
			outState.putParcelable(STATE_TRACK_INFO_ITEM, pendingItem);
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// it is not written and onCreate() reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// The title falls back to track_has_no_title; each of the other five sections, a
			// heading, a line view and a text, is hidden as a whole when its text is null or
			// empty.
			case 2:
			{
				// Track info dialog: fill in the fields, hiding the empty ones.
				if (showingTrackInfo && trackInfoView != null)
				{
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                            title.setText(getString(R.string.track_has_no_title));
                        else
                            title.setText(trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the scroll view is laid out.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // The scroll offset is reapplied only when a description is shown;
                                // posting it lets the scroll view finish layout first.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
				}
				break;
			}

            case 3:
			{
				// Progress dialog: start getting the track info.
                final AudioItem ai = pendingItem;
                // pendingItem was copied into the final local ai, so the listeners and the
                // fallback keep that item even if the field changes.
                if (ai != null)
                {
                    if (ai.stream.isLive())
                    {
                        // A live stream whose URI matches lastBadHtml skips the metadata fetch and
                        // shows the dialog with empty status info.
                        if (isDifferentFromLastHtml(ai.uri))
                        {
                            pendingItem = ai;
                            // lastBadHtml is remembered across restarts through
                            // onSaveInstanceState(), so a bad URL is skipped from now on.
                            Audio243832MetadataListener icsl = new Audio243832MetadataListener(this, ai);
                            MetadataFetchTask gtit = new MetadataFetchTask(icsl);
                            trackInfoTask = gtit;
                            gtit.execute(ai.uri);
                        }
                        else
                        {
                            showTrackInfo(ai, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = ai;
                        final AudioItem pa = ai;
                        Audio243832TrackInfoListener listener = new Audio243832TrackInfoListener(this, pa);
                        // Asset items are opened from the app's assets under the playlist folder,
                        // e.g. folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                        // folder uses the URI as it is.
                        if (ai.isAsset())
                        {
                            AssetInfoTask cift = new AssetInfoTask(listener);
                            trackInfoTask = cift;
                            try
                            {
                                String path = ai.uri;
                                String basePath = playlist != null ? playlist.folder : null;
                                if (basePath != null && !"".equals(basePath))
                                {
                                    path = basePath + "/" + path;
                                }
                                AssetFileDescriptor cfd = getAssets().openFd(path);
                                cift.execute(cfd);
                            }
                            catch (IOException ioe)
                            {
                                // When the asset cannot be opened, the task is dropped and a
                                // fallback runnable is posted to show what the item itself
                                // provides.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    // Show what is known about the track without file metadata.
                                    handler.post(new Audio243832TrackInfoFallback(this, pa));
                            }
                        }
                        else
                        {
                            // Any other non-live item is fetched by its URI.
                            FileInfoTask url = new FileInfoTask(listener);
                            trackInfoTask = url;
                            url.execute(ai.uri);
                        }
                    }
                }
                else
                {
                    // Reaching dialog 3 without a pending item posts an error runnable instead.
                    if (handler != null)
                    {
                        handler.post(new Audio243832TrackInfoError(this));
                    }
                }
                break;
            }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled decides whether the superclass also sees the item; the shuffle cases leave it
		// false, so the superclass is called after the mode change as well.
		boolean handled = false;

        switch (item.getItemId())
		{
            case R.id.share:
            {
                String description = "";
                // When the service has a track, the share text describes what it is playing,
                // whichever list that is; otherwise the current item of this playlist is
                // described.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (description.length() > 0)
                            description += " ";
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = describeItem(currentItem);
                    }
                }
                // An empty description gets the same ColorResolver-based fallback as the context
                // menu share.
                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, ColorResolver.resolve(this, colorTheme));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
				handled = true;
		        break;
	        }

			case R.id.stop:
			{
				// Send a stop intent to the service.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
				}
				handled = true;
		        break;
			}

			case R.id.refresh:
			{
				// The list position is saved before the EXPAND request so setupRecyclerAdapter()
				// scrolls the new list back to it.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
	        }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat choices act only with a playlist present; otherwise the superclass gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
		            handled = true;
		        }
	            break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		            handled = true;
		        }
	            break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		            handled = true;
		        }
	            break;

            // This item only shows a toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
		        break;
	        }
	    }
		if (!handled)
		{
			// Give the superclass a chance to handle the item.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" argument.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 means no swatch color, so the controls keep their background, but the text
		// color is still applied; a textColor of -1 makes applyToolbarTheme() use the theme
		// instead.
		if (color != -1)
		{
			// Save color globally.
			toolbarColor = color;

			// set background color of audio control buttons.
			final LinearLayout musicControlsLL = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLL != null)
			{
				musicControlsLL.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Handler used to post track info work to the UI thread.
	private final Handler handler = new Handler();

	/**
	 * Last text passed to setTrackTitle(); saved with the instance state and compared with the
	 * no_track text by the audio receiver.
	 */
	private String statusText;

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Receiver for set ringtone service broadcasts.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do.
			}
            else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do.
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Receiver for audio service broadcasts.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this activity's playlist, so another
            // list's progress never moves this seek bar.
            if (isPlayingPlaylist())
            {
                if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                    intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    // A broadcast with a missing or unknown state name is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.of(stateStr);
                    if (state == null)
                    {
                        return;
                    }
                    switch (state)
                    {
                        // Stopped resets the bar and time, shows the play button, stops the
                        // blinker and blanks the title unless it already is the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stop blinking and leave the time visible.
                            if (progressBlinker != null && currentTimeTextView != null)
                            {
		                        progressBlinker.stop();
	                            currentTimeTextView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Preparing shows the service's now-playing text and the pause button
                        // straight away and starts the time at 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeTextView != null)
                            {
		                        progressBlinker.stop();
	                            currentTimeTextView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Playing re-attaches the seek bar, which also starts progressUpdater.
                        case Playing:
                            syncSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeTextView != null)
                            {
		                        progressBlinker.stop();
	                            currentTimeTextView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and blinks the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null)
		                        progressBlinker.start();
	                        break;
						default:
							break;
					}
                    // The rows are redrawn after any recognised state so they reflect the new
                    // state.
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

				}
                else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action))
				{
					// The bar moves only when the view has already been found.
					if (seekBar != null)
					{
						int currentPosition = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
                }
                else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a text arriving while stopped, with a real
                    // title still shown, becomes an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
	                    // Ignore updates while stopped.
	                    nowPlayingText = "";
	                }
                    setTrackTitle(nowPlayingText);
                }
				else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do; the now-playing text broadcast updates the title.
				}
				else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action))
				{
					// Show the error message in place of the track title.
					String errorMsg = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
					if (errorMsg != null)
						setTrackTitle(errorMsg);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Brings the cache table in line with the playlist and the player state.
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Set before execute(); the task reads the activity's playlist and services directly, off
		 * the UI thread.
		 */
		Audio243832 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean needListAdapterUpdated;

			// With no playlist or no cache service the task reports no change.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Queued items are started only when NetworkState allows downloads.
				boolean queueEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is used as the
					// playing item, so no row matches it.
					AudioItem nowPlayingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Get number of items in the playlist.
					int count = activity.playlist.size();
					needListAdapterUpdated = false;

					// The loop ends early once cancel() has been called, e.g. from onStop().
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String filename = item.uri;
						boolean thisItemIsNowPlaying = item.isSameAs(nowPlayingItem);

						// For items the cache knows: the downloaded flag is cleared when the file
						// is gone, a queued item starts downloading, and an item marked PLAYING or
						// STREAMING that is not the current one goes back to STOPPED.
						if (activity.cacheService.hasItem(filename))
						{
							// The downloaded flag is cleared only when the file is missing.
							CacheItem cacheItem = activity.cacheService.getItem(filename);
							// A downloaded item whose file is not present is marked as not downloaded.
							if (cacheItem.available && !activity.isCacheFilePresent(filename))
							{
								activity.cacheService.setItemAvailable(filename, false);
								needListAdapterUpdated = true;
							}

							CacheItem.CacheState cs = cacheItem.state;

							if (queueEnabled && cs == CacheItem.CacheState.QUEUED)
							{
								// Start downloading queued items that can be cached.
								if (item.isCacheable() && !item.stream.isLive())
								{
									activity.cacheService.downloadItem(item.uri, false, false);
								}
							}
							else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
									&& (!isPlayingPlaylist || !thisItemIsNowPlaying))
							{
								activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
								needListAdapterUpdated = true;
							}
						}

						// Set the cache state of the current item from the player state.
						if (isPlayingPlaylist && thisItemIsNowPlaying)
						{
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									needListAdapterUpdated = true;
								}
								else
								{
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									needListAdapterUpdated = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
								needListAdapterUpdated = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the missing-file check runs.
					int count = activity.playlist.size();
					needListAdapterUpdated = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							if (activity.cacheService.hasItem(filename)
									&& activity.cacheService.getItem(filename).available
									&& !activity.isCacheFilePresent(filename))
							{
								activity.cacheService.setItemAvailable(filename, false);
								needListAdapterUpdated = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				needListAdapterUpdated = false;
			}

			// Return true if the list should be refreshed.
			return new Boolean(needListAdapterUpdated);
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Refresh the list if any cache state has changed.
			Boolean changed = (Boolean) result;
			// The list is redrawn only if something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.listView != null)
			{
				RecyclerView.Adapter adapter = activity.listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
