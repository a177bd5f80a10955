/*
 * Runs a playlist screen for bundled audio tracks. It builds the list directly from resource
 * arrays or gets it through the playlist manager service, shows it in a RecyclerView, and drives
 * playback by sending intents to a bound AudioService. Broadcasts from that service are mirrored
 * into the seek bar, play/pause buttons, title line and a blink timer for paused playback. onStart
 * binds the audio and cache services and registers three receivers, and onStop undoes all of them,
 * so broadcast-driven updates and cache bookkeeping happen only between those calls. Shuffle and
 * repeat choices live in shared preferences and are pushed to both the on-screen playlist and the
 * service, while context menu actions set ringtones through permission flows, share text, manage
 * cached downloads and open a track info dialog filled by background tasks.
 */
package com.Velmerel.Velmerel;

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
import java.util.Hashtable;

/**
 * This activity is the click listener for every media control button and also the item-click and
 * context-menu listener for PlaylistAdapter. As a result, user actions from buttons, rows and
 * long-press menus all arrive in onClick, onItemClick and onContextItemSelected. Any new control
 * that should act on playback has to be wired to one of those three entry points.
 */
public class Audio243390 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Dialog ids
    private static final int MSG_SHOW_NAG = 2;
    /**
     * Showing this dialog is what starts a track info fetch: onPrepareDialog reads
     * pendingTrackInfoItem and launches the matching task. So that field must be set before
     * showDialog is called with this id.
     */
    private static final int MSG_SHOW_PROGRESS = 3;

    // Request codes for permissions
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Each request code is also stored in pendingRequestType, where -1 means nothing is pending.
     * The codes must stay distinct from -1 and from each other, because both
     * requestStoragePermissionAndSet and onRequestPermissionsResult switch on them to choose the
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system Write Settings screen. onActivityResult matches it to continue
     * the recorded ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Only check the seek position this often (in milliseconds)
    protected static final int POSITION_CHECK_INTERVAL = 1000;

    // Maximum age of a stored playlist before it is reloaded (one day)
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE names. The list scroll
     * position, player state and current track go into the activity's own getPreferences file
     * instead.
     */
    private static final String PREFERENCE_NAME = "com.Velmerel.Velmerel.AudioActivity";

	private static boolean initialized = true;
	
	// Parent checker instance
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // The color to use on the music controls
	private int toolbarColor;

    // The current status/now playing text
	private String statusText;
			
	/**
	 * Set when audioConnection connects and cleared only in onDestroy. It can therefore still be
	 * non-null after onStop has unbound the service, so serviceBound, not this field, tells
	 * whether the binding is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service connecting until onStop unbinds it. onStart binds the cache
	 * service only while this is false.
	 */
	private boolean cacheBound;
	/**
	 * Set on connection. The download and delete menu actions fall back to starting the cache
	 * service with an intent when this is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A new task is created on every cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated anew each time the track info dialog is created. onPrepareDialog fills it, and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text. It is saved across recreation and reapplied once the
	 * dialog has laid out, and showTrackInfo resets it to 0 for each newly fetched item.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. setTrackInfo fills them, onSaveInstanceState stores
	 * them and onCreate reads them back. A null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while a fetch runs and is parcelled on
	 * save, so onCreate can tell that track info was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status page failed. isNewStatus compares against it.
	 * volatile makes a write from any thread visible to the others.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onStop saves the list and whether onRestart reloads or re-expands it, and it is saved with
	 * the instance state.
	 */
	private boolean playlistExpandable;

    // So we can restore progress state when returning from the background
    private boolean resumeProgress;

    // Indicates if the instance state is saved
    private boolean retainingConfig;

    /**
     * Found in onCreate from R.id.recycler. playTrack, the receivers and onClick call getAdapter
     * on it directly, so the layout has to provide that view.
     */
    protected RecyclerView recyclerView;

    // Layout manager
    protected LinearLayoutManager layoutManager;

	// Used to keep track of the refresh animated icon
	private MenuItem refreshMenuItem;
	/**
	 * When startRefreshAnimation runs before onCreateOptionsMenu has stored refreshMenuItem, this
	 * flag makes onCreateOptionsMenu start the animation later. It is also carried through the
	 * saved instance state.
	 */
	private boolean progressStarted; // If we attempt to start progress and the action isn't ready yet
	/**
	 * Read in onCreateOptionsMenu to keep or remove the refresh item. It is set when the playlist
	 * is expandable, and saved with the instance state.
	 */
	private boolean needRefresh; // If we need to show the refresh button

	/**
	 * True while the track info dialog is open. Its OK button and cancel clear it, and onCreate
	 * uses the saved value to load the stored playlist without the one-day age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown on screen. It may be a different instance from the service's playlist even
	 * when isSameAs says they match.
	 */
	private Playlist playlist;

	private CacheServiceHandle trackInfoLoader;

	// Media controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop set it to null so the next
	 * updateSeekBar fetches the title from the service again.
	 */
	private TextView titleView;

	// Button to start playback
	private ImageButton playButton;

	// Button to pause playback
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved. onCreate replaces it with ColorResolver.resolve(this), and the
	 * share fallback text uses it afterwards.
	 */
	int defaultColor = -1;

	// Pending request type and index
	private int pendingRequestType = -1;
	/**
	 * Playlist index of the item to set as a sound, or -1. It is always paired with
	 * pendingRequestType, and both are reset to -1 whenever a request finishes, is refused or is
	 * cancelled.
	 */
	private int pendingRequestIndex = -1;

	// What type of audio player to use
	private PlayerType playerType = PlayerType.STREAM;

	// Toast that gets reused so we don't have multiple ones queued up
	private Toast toast = null;

	// Default theme colors
	private int activeColor = -536870913;
	/**
	 * Both colors start at the same value. applyThemeColors replaces them, taking the colors from
	 * the toolbar theme or from the color it is given.
	 */
	private int inactiveColor = -536870913;

	private boolean serviceBound = false;
	/**
	 * bindRequested keeps onStart from starting a second bind while one is still on its way.
	 * onStop clears both flags after unbinding.
	 */
	private boolean bindRequested = false;

	/**
	 * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
	 * All of them start out true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    /**
     * Current phase of the paused-time blink, flipped on each BlinkTimer tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the UI thread. Track info results are posted through it so that
     * dialog work runs there.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation time
    private int lastRotation = -1;

    /**
     * Connection to the audio player service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from its reference, which
            // only works for a binder from this process. The rest of the callback relies on
            // audioService being set here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	serviceBound = true;
        	
        	// The seek bar is refreshed against whatever list the service holds before any
        	// hand-over below. It is enabled only if that list already matches the screen's.
        	updateSeekBar();

            // A service that is already paused when the connection comes up gets the blinking time
            // right away. Otherwise the blink would start only on the next Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            	if (blinkTimer != null) {
        			blinkTimer.start();
        		}
            }
            
            // playlist can still be null while the playlist manager is loading. In that case the
            // PLAYLIST_LOADED handler performs the hand-over once the list arrives.
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
            		// Use the service playlist if it holds the same list
            		if (playlist.isSameAs(servicePlaylist)) {
            			// Adopting the service's own instance puts the screen and the player on
            			// one object, so the current index and shuffle order shown are the ones
            			// the service uses.
            			playlist = servicePlaylist;
            			// The service gets startIndex 0 and auto resume off each time its
            			// playlist is handed over or adopted here.
            			audioService.startIndex = 0;
            			audioService.setAutoPlay(false);
                        // The adapter must also be pointed at the adopted instance. Otherwise it
                        // would keep drawing the earlier copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
            		}
            	} else {
                	// The service has no playlist yet, so give it ours
                	audioService.setPlaylist(playlist);
                	audioService.startIndex = 0;
                	audioService.setAutoPlay(false);
            	}

            	if (resumeProgress) {
            		playTrack(0);
            		resumeProgress = false;
            	}
            }

            // Indicators are read from saved preferences rather than from the service, so they
            // show what the user last chose.
            updateShuffleIndicator(getShuffleMode());
    		updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
        	serviceBound = false;
        }
    };
    
    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheBound = true;
			// Points the cache service at this screen's own cache file before any item lookups.
			cacheService.selectCache("Audio243390_cache.dat");
			// Each connection starts a fresh task that reconciles cached files and play states
			// with the current playlist in the background. onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio243390.this;
			cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
        	cacheBound = false;
        	trackInfoLoader = null;
        }
    };

	/**
	 * Timer that blinks the current time while playback is paused
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label: with blinkOn false it hides the time and the next tick
			// shows it again, so two ticks make one blink. Whoever stops the timer sets the label
			// visible, because it may stop in the hidden phase.
			if (currentTimeView != null) {
				// Toggle the visibility
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = (blinkOn ? false : true);
			}
		}
	});

    // Updates the seekbar with the current position while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every POSITION_CHECK_INTERVAL, 1000 ms, only while the service
            // reports playing. The loop therefore ends by itself once playback pauses or stops,
            // and updateSeekBar restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    // -1 means the service has no position yet. The label then shows 0:00 instead
                    // of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, POSITION_CHECK_INTERVAL);
                    }
                }
            }
        }
    };

	/**
	 * Play state broadcast receiver
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
            // Broadcasts for any list other than the one on screen are ignored entirely. The
            // controls here never reflect playback of another playlist.
            if (! isServicePlayingPlaylist()) {
                // Do nothing if user selected files through another route
            } else if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as a name string, and PlaybackState.of turns it into the enum.
                final String state = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                // A broadcast with a missing or unknown state name is ignored.
                AudioService.PlaybackState newState = AudioService.PlaybackState.of(state);
                if (newState == null) {
                    return;
                }
                switch (newState) {
                    case Stopped:
                        // seekBar can be null until updateSeekBar has first run, so it is looked
                        // up here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        
                        // Stopping the blink also forces the label visible, because the timer may
                        // have stopped while the time was hidden. The same pair appears in
                        // Preparing, Playing and onStop.
                        if (blinkTimer != null) {
                			if (currentTimeView != null) {
                    			blinkTimer.stop();
                    			currentTimeView.setVisibility(View.VISIBLE);
                			}
                		}
                        // The no-track placeholder is left in place. Any real title is blanked, so
                        // a stopped player shows no stale track name.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Do nothing
                        } else {
                            // Clear the status text after stopping
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and zeroes the position.
                    case Preparing:
                        // Show the active track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        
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
                    case Playing:
                        // updateSeekBar reloads the duration and position and restarts the
                        // seekUpdater loop, which ended when playback last paused or stopped.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        
                        if (blinkTimer != null) {
                			if (currentTimeView != null) {
                    			blinkTimer.stop();
                    			currentTimeView.setVisibility(View.VISIBLE);
                			}
                		}
                        break;
                    // Only the Paused state starts the blink; every other handled state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                			blinkTimer.start();
                		}
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so that per-row play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
    			// The service pushes positions here, so the bar also moves when the seekUpdater
    			// loop is idle.
    			if (seekBar != null) {
    				final int currentPosition = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(currentPosition);
    				setCurrentTime(TimeFormatter.format(currentPosition));
    			}
    		} else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the status text
                String statusText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text is blanked when the
                // player is already stopped and the screen shows a real title, matching the
                // Stopped case.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && Audio243390.this.statusText != null
                        && ! Audio243390.this.statusText.equals(getString(R.string.no_track))) {
                    // Clear the status text after stopping
                    statusText = "";
                }
                setTrackTitle(statusText);
            } else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line until the next now-playing text or state
                // change. A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
	}
	
	/**
	 * Playlist Manager broadcast receiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatePlayer is decided before playlist is replaced. The service then gets the
                // new list only if it had none or was playing the screen's old version of this
                // list.
                boolean updatePlayer = false;
                if (audioService == null) {
                    // Do nothing
                } else if (audioService.getPlaylist() == null) {
                    updatePlayer = true;
                } else if (audioService.getPlaylist().isSameAs(playlist)) {
                    updatePlayer = true;
                }

                // Restore repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes stored with the loaded file are overwritten by the saved preferences,
                // so the user's last choice wins.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist
                Playlist loadedPlaylist = Audio243390_PlaylistManager.getCurrentPlaylist();
                // getCurrentPlaylist is static state the manager fills. If it is null the screen
                // keeps its previous list and nothing else in this branch runs.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after playlist has been reassigned, so inside syncServicePlaylist the
                    // screen list and the loaded list are the same object.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The merged list is written back at once, so the saved file carries the
                    // restored modes.
                    savePlaylist();

                    // audioService is always non-null when updatePlayer is true, because the first
                    // branch above leaves it false.
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Make sure the seekbar is refreshed
                    updateSeekBar();

                    // Blink the current time if the current track is paused
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
			} else if ("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Kick off the auto-expand of the stored playlist
                expandPlaylist();
			} else if ("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, with two differences. The list is not saved here,
                // since the expand request already asks the manager to save it. The refresh
                // animation also stops whether or not a list arrived.
                boolean updatePlayer = false;
                if (audioService == null) {
                    // Do nothing
                } else if (audioService.getPlaylist() == null) {
                    updatePlayer = true;
                } else if (audioService.getPlaylist().isSameAs(playlist)) {
                    updatePlayer = true;
                }

                // Restore repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist
                Playlist loadedPlaylist = Audio243390_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                stopRefreshAnimation();
			} else if ("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
			} else if ("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other string.
                String status = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expand failure needs handling here: it ends the refresh animation
                    // that expandPlaylist started.
                    switch (playlistStatus) {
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
     * AudioCache service status receiver
     */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Set Ringtone broadcast receiver
	 *
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Fill in the track info fields for an item and its optional Shoutcast info
	 *
	 * @param item
	 * @param shoutcast
	 */
	private void setTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		// The empty ShoutcastInfo is detected by reference comparison with ShoutcastInfo.empty(),
		// so only that returned instance counts as having no stream data.
		if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
			// System.getProperty("line.separator") gives \n on Android, so the sections are joined
			// by plain newlines.
			final String NL = System.getProperty("line.separator");
			if (shoutcast.getSongTitle().length() > 0) {
				// With item title Radio and song title Song, the dialog title becomes Radio, a
				// blank line, then Song. An empty song title leaves just the item title.
				trackInfoTitle = item.title + NL + NL + shoutcast.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// online is treated as a flag, so any non-zero value reads as online. Listener counts,
			// peak, maximum and bitrate are placed into their string resources one per line.
			trackInfoShoutcast = (shoutcast.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ NL + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners)
					+ NL + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)
					+ NL + getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
					+ NL + getString(R.string.metadata_bitrate, shoutcast.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so those dialog sections stay hidden for
		// every item shown through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Called by the fetch listeners once info is ready. It clears the task and pending item at
	 * once, then posts the dialog work to handler so dialogs change on the UI thread whichever
	 * thread called.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog both dismisses the spinner and drops it from the managed
					// dialogs, so it is not brought back after recreation.
					removeDialog(MSG_SHOW_PROGRESS);
					setTrackInfo(item, shoutcast);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(MSG_SHOW_NAG);
					isNewStatus(item.uri);
				}
			});
		}
	}
	
	/**
	 * Update the shuffle indicator
	 *
	 * @param shuffleMode
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		// The SHUFFLE case only recolors and relies on the drawable already being the shuffle
		// icon. The other cases set the icon again before tinting it inactive.
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Manage setting the shuffle mode
	 * 
	 * @param shuffleMode
	 * @param toastText
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
		// The screen list is reshuffled on every switch to SHUFFLE. If the service holds the very
		// same instance, that first shuffle already reordered it, and hasSameOrder then keeps the
		// service list from being shuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
		}
		Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A separate service list with a different order gets its own shuffle. The two
                // lists can therefore end up in different random orders.
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
				    servicePlaylist.shuffle();
                }
			}
		}
		// The indicator and preference change even without a playlist, so a list built or loaded
		// later picks the mode up through getShuffleMode.
		updateShuffleIndicator(shuffleMode);
		// Save the shuffle mode
		final SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name. getShuffleMode parses it back with valueOf, which throws
				// for a name that no longer matches a constant, so renaming a constant breaks old
				// saved values.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}
	
	/**
	 * Set the repeat indicator
	 *
	 * @param repeatMode
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		// ONE_TRACK gets its own icon. OFF and ALL_TRACKS share the repeat icon and differ only by
		// inactive versus active tint.
		final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Manage setting the repeat mode
	 * 
	 * @param repeatMode
	 * @param toastText
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		// Unlike shuffle, repeat reaches the service through setRepeatMode instead of being
		// written onto the service's playlist.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Save the repeat mode
		final SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}
	
	/**
	 * Get the status string for an item
	 *
	 * @param item
	 * @return
	 */
	private String getNowPlayingText(final AudioItem item) {
		// Builds "title (artist, album, year)" from only the parts that are present, then appends
		// the uri for remote items. For title A, artist B, no album and year 1999 the status is "A
		// (B, 1999)". The result is always passed through the listening_to string resource.
		String status;
		if (item != null) {
			status = item.title;
			if (status != null && status.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					status += " (";
					if (hasArtist) {
						status += artist;
						if (hasAlbum) {
							status += ", " + album;
						}
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasAlbum) {
						status += album;
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasYear) {
						status += year;
					}
					status += ")";
				}
				// Remote items get their uri after a space, so shared text names where the track
				// comes from.
				if (item.isRemote()) {
					if (status.length() > 0) status += " ";
					status += item.uri;
				}
			} else {
				// An item without a title falls back to its uri. One with neither title nor uri,
				// like a null item, gives an empty status.
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					status = item.uri;
				} else {
					status = "";
				}
			}
		} else {
			status = "";
		}
		
		return getString(R.string.listening_to, status);
	}

    /**
     * Check if we have the permissions to write to external storage on Android 6+
     *
     * @param requestType
     * @param requestIndex
     */
    private void requestStoragePermissionAndSet(final int requestType, final int requestIndex) {
        // The request is recorded first, because the system answer arrives later in
        // onRequestPermissionsResult, which reads pendingRequestIndex to know which track to use.
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the user confirms first. Only OK leads to the
            // system request, and every other outcome, cancel included, clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio243390.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission already held: the sound is set right away and the pending request
            // cleared. An unknown type sets nothing.
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis
     * through unchanged. Callers pass either PLAYLIST_MAX_AGE_MILLISECS, one day, or 0 when track
     * info is being restored. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.Velmerel.Velmerel.Audio243390.PlaylistManager.action.LOAD", null, this,
                Audio243390_PlaylistManager.class);
        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243390_playlist.json");
        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Display a confirmation dialog with a confirm text
     *
     * @param confirmText
     */
    private void showConfirmDialog(final String confirmText, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. Back
        // press or a touch outside reaches the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(confirmText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Show the appropriate play/pause button
     *
     * @param isPlaying The media player is playing
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause shows only if the caller says playing and the service is playing this screen's
        // list. A service playing another list still shows play. Exactly one of the two buttons
        // ends up visible.
        boolean showPause = false;
        if (isPlaying && isServicePlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Is the given status different from the last failed one?
     *
     * @param statusHtml
     * @return
     */
    private boolean isNewStatus(final String statusHtml) {
        // True for any non-null uri that differs from lastBadHtml, including when lastBadHtml is
        // null, and false for a null uri. onPrepareDialog skips the metadata fetch for a uri that
        // is not new.
        boolean retVal = false;
        if (statusHtml != null && ! statusHtml.equals(lastBadHtml)) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Check that the cached file for the given uri exists
     *
     * @param uri
     * @return
     */
    private boolean isCachedFileAvailable(final String uri) {
        // Checks the file at the cache service's path for the uri on disk. It is false whenever
        // the cache service is not connected or the uri is null or empty.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemFilePath(uri)).exists();
    }

    /**
     * Show settings for requesting the Write Settings permission
     *
     * @param requestType
     * @param requestIndex
     */
    private void requestWriteSettingsPermission(final int requestType, final int requestIndex) {
        // The pending request survives the trip to the system settings screen. onActivityResult
        // continues it only if the permission is granted by then.
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own toggle.
                        startIntent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                        startActivityForResult(startIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Hand the given playlist to the audio service, keeping its current track and state
     *
     * @param loadedPlaylist
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Does nothing unless both the service and the loaded list exist. If the service holds a
        // list that differs from the screen's but is the same list as the loaded one, its current
        // track is carried over into the loaded list. Whenever the service holds a list, the
        // loaded list also takes the playback state. The service then receives the loaded list,
        // except after the early return below.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (! servicePlaylist.isEqualTo((Object) playlist)) {
                    if (! servicePlaylist.isSameAs(loadedPlaylist)) {
                        // A service playing some unrelated list keeps it, and this return also
                        // skips setPlaylist.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is kept only if it still names the item the
                    // service is playing; otherwise that item is searched in the loaded list,
                    // first as an item, then by uri. Example: the service plays X, which is at
                    // index 5 of the loaded list, so 5 becomes the current index.
                    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service state so playerState on the list matches the player;
                // savePosition later stores it by name.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list at all, which simply hands it the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Display a Toast with the given message
     *
     * @param messageString
     */
    private void showToast(final String messageString) {
        // Null or empty messages show nothing. The toast is created lazily with empty text and
        // given new text on each call.
        if (messageString != null && messageString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageString);
                toast.show();
            }
        }
    }

    /**
     * Apply theme colors
     *
     * @param defaultColor Icon color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(final int defaultColor) {
        // With -1 the active color is the text color of the toolbar theme, if the theme defines
        // one; otherwise the previous activeColor stays. The inactive color starts equal to it and
        // is then derived from it by ThemeUtils.getInactiveColor. Play, pause, prev, next, title
        // and both times use the active color, while shuffle and repeat start inactive until their
        // indicators are updated.
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = defaultColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        final ImageView playButtonIcon = (ImageView)findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButtonIcon = (ImageView)findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        final ImageView prevButtonIcon = (ImageView)findViewById(R.id.prev);
        if (prevButtonIcon != null) {
            prevButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButtonIcon = (ImageView)findViewById(R.id.next);
        if (nextButtonIcon != null) {
            nextButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButtonIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButtonIcon != null) {
            shuffleButtonIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButtonIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButtonIcon != null) {
            repeatButtonIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the player
     *
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute. The background work reads the activity's playlist and both
         * services through it.
         */
        Audio243390 activity;

        @Override
        protected final Object doInBackground(final Object ... params) {
            // Records whether any cache entry was changed, so onPostExecute redraws the list only
            // when something did change.
            boolean cacheChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // isCurrentList decides whether the service's current item matters. For
                    // another list an empty item is used, and the later current-item branch is
                    // skipped anyway because it also needs isCurrentList.
                    final boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = activity.playlist.size();
                    cacheChanged = false;
                    // The loop checks isCancelled each round, so the cancel in onStop ends it
                    // early.
                    for (int counter = 0; counter < numItems && ! isCancelled(); counter++) {
                        final AudioItem item = activity.playlist.getItem(counter);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(itemUri)) {
                                final CacheItem cacheInfo = activity.cacheService.getItem(itemUri);
                                // Drop the cached flag when the file is no longer there
                                if (cacheInfo.available && ! activity.isCachedFileAvailable(itemUri)) {
                                    // An entry marked available whose file is gone from disk is
                                    // flagged unavailable.
                                    activity.cacheService.setItemAvailable(itemUri, false);
                                    cacheChanged = true;
                                }
                                final CacheItem.CacheState cacheState = cacheInfo.state;
                                // Queued items start downloading only when the network allows it,
                                // the item is cacheable and it is not a live stream. Otherwise a
                                // PLAYING or STREAMING mark on any item that is not the service's
                                // current one is reset to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.stream.isLive()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (! isCurrentList || ! isCurrentItem)) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // Update the current track based on the state of the service
                            if (isCurrentList && isCurrentItem) {
                                // The service's current item is then marked STREAMING, PLAYING or
                                // PAUSED from the live service state. A stopped service leaves its
                                // mark unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only missing files are reconciled, and play marks
                    // stay as they are.
                    final int numItems = activity.playlist.size();
                    cacheChanged = false;
                    for (int counter = 0; counter < numItems && ! isCancelled(); counter++) {
                        final AudioItem item = activity.playlist.getItem(counter);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (activity.cacheService.hasItem(itemUri) && activity.cacheService.getItem(itemUri).available
                                    && ! activity.isCachedFileAvailable(itemUri)) {
                                activity.cacheService.setItemAvailable(itemUri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                cacheChanged = false;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean cacheChanged = (Boolean)result;
            // A cancelled task does not touch the view, and an unchanged cache causes no redraw.
            if (! isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set the specified sound item as ringtone, notification, or alarm
     *
     * @param itemIndex
     * @param ringtoneType
     */
    private void setRingtone(final int itemIndex, final int ringtoneType) {
        // Checks in this order: external storage is mounted, a playlist exists, the index is
        // valid, the item is not live, and for ringtones that the device has a phone. The first
        // failing check shows a toast. The type must be one of the three RingtoneManager types,
        // because getTypeName throws for any other value on the error paths.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                final AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.stream.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if ((! hasPhoneService()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Update the total time
     *
     * @param timeString
     */
    private void setTotalTime(final String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Issue the command to start playing the given track in the current playlist
     *
     * @param track
     */
    private void playTrack(final int track) {
        // Sets the current index on the screen list, then reads the item through the adapter.
        // Nothing is sent when there is no adapter item or no service. Otherwise the service gets
        // this list with auto play off and a play intent carrying the track index.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(track) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", track);
            this.startService(intent);
            
            // Force the next seekbar refresh to grab the new track title
            this.titleView = null;
            
            // Bind so that track changes are communicated to the player
            if (! serviceBound) {
            	// When not bound, the play intent is reused for the bind, and onServiceConnected
            	// refreshes the seek bar later. When already bound, it is refreshed now.
            	bindRequested = true;
            	this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updateSeekBar();
            }
        }
	}

    /**
     * Update the current time
     *
     * @param timeString
     */
    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Get the event name as an Analytics action
     * 
     * @return
     */
    private static String getEventName() {
    	// Always yields "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Convert RingtoneManager type to string
     *
     * @param type
     * @return
     */
    private String getTypeName(int type) {
        // Throws for any other type, so callers may pass only RingtoneManager.TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM.
        String retVal;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: retVal = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: retVal = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: retVal = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retVal;
    }

    /**
     * Update the title
     * 
     * @param title
     */
    private void setTrackTitle(final String title) {
    	// statusText is updated even when no title view exists, because onSaveInstanceState saves
    	// it and the Stopped handling compares against it.
    	this.statusText = title;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
    }

    /**
     * Kick off the auto expanding of the current playlist
     *
     */
    private void expandPlaylist() {
        // Publishes a new automatic playlist with the saved modes through the manager's static
        // current playlist. It then asks the manager service to expand it from the four track
        // resource arrays and save the result to the JSON file. The reply is PLAYLIST_EXPANDED or
        // an ERROR broadcast, and both stop the refresh animation started here.
        Intent serviceIntent = new Intent("com.Velmerel.Velmerel.Audio243390.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio243390_PlaylistManager.class);
        // Create a default playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio243390/playlist_723709_591227_243390";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The builder has no resource entries here; the manager fills them while expanding.
        Audio243390_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243390_track_files);
        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243390_track_titles);
        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243390_track_descriptions);
        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243390_track_types);

        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243390_playlist.json");
        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Refresh the list view
     *
     */
    void refreshList() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, so one
        // adapter instance serves the activity. The scroll position is reapplied on every call.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, playlist,
                    R.layout.audio_list_row_audio243390));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the scroll position
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Reads the row stored by savePosition, defaulting to 0, the top of the list.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // Start up the player if that is what was playing
            if (resumeProgress && playlist != null && audioService != null) {
                // resumeProgress is set to false in onCreate, so this block runs only if something
                // sets it to true first.
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isCurrentList) {
                    playTrack(0);
                }
                resumeProgress = false;
            }
        }
    }

    /**
     * Get the saved repeat mode
     * 
     * @return
     */
    private Playlist.RepeatMode getRepeatMode() {
    	// The preference lookup always yields a mode, OFF when nothing is stored. The playlist and
    	// service fallbacks run only if the preferences object is null. A stored name that matches
    	// no constant makes valueOf throw.
    	Playlist.RepeatMode repeatMode = null;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
            if (playlist != null) {
			    repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
		}
		return repeatMode;
    }

    /**
     * Get the saved shuffle mode
     * 
     * @return
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	// Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
    	// key.
    	Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
            if (playlist != null) {
			    shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}
		return shuffleMode;
    }
    
    /**
     * Save list position
     * 
     */
    private void savePosition() {
        // Stores the first fully visible row, or 0 when the layout manager returns -1 because no
        // row is fully visible. With a playlist it also stores the player state name and current
        // index. Nothing is saved before layoutManager exists.
        if (layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Verify that the playlist and the player share the same playlist so that certain player actions
     * can be controlled (i.e. pause, stop, play, etc.)
     * 
     * @return
     */
    private boolean isServicePlayingPlaylist() {
    	// Gate for forwarding controls to the service and for trusting its broadcasts. It is false
    	// when either side is missing or the service holds a different list.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Check if the Write Settings permission is granted
     */
    private boolean canWriteSettings() {
        // Before API 23 no runtime grant exists for Write Settings, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Check if this device can receive phone calls
     * 
     * @return
     */
    private boolean hasPhoneService() {
    	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// Reports no phone only when the manager exists and says PHONE_TYPE_NONE. A missing
    	// manager counts as having phone service.
    	return (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true);
    }

    /**
     * Start the Refresh menu item animation
     * 
     */
    private void startRefreshAnimation() {
        // If the menu item already exists, its action view is expanded now. Otherwise
        // progressStarted records the request so onCreateOptionsMenu can start it once the item is
        // created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Stop the progress animation on the Refresh menu item
     * 
     */
    void stopRefreshAnimation() {
        // progressStarted is cleared either way, so a later menu rebuild does not restart the
        // animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }
    
    /**
     * Refresh the seekbar from the player state
     */
    private void updateSeekBar() {
    	// The bar is looked up again on every call, because onStop drops the reference. It is
    	// enabled only while the service plays this screen's list. Then the maximum becomes the
    	// duration, the position and both time labels are filled, and the seekUpdater loop starts
    	// if playing.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
            if (audioService == null) {
                seekBar.setEnabled(false);
            } else if (! isServicePlayingPlaylist()) {
                // If the player isn't playing the current list, then disable the seekbar
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means playTrack or onStop invalidated the title, so the
                    // now-playing text is fetched from the service again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, POSITION_CHECK_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Allow seeking
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean user) {
                        // Only user drags seek, and only while the service plays this list. The
                        // time label follows the drag either way, and a new listener replaces the
                        // old one on every refresh.
                        if (user && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Save playlist
     * 
     */
    private void savePlaylist() {
        // The list goes to the manager through its static current playlist before the SAVE intent
        // starts, since the intent carries only the file name.
        Intent serviceIntent = new Intent("com.Velmerel.Velmerel.Audio243390.PlaylistManager.action.SAVE", null, this,
                Audio243390_PlaylistManager.class);
        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243390_playlist.json");
        Audio243390_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Handle item selection
     *
     * @param selectedTrack Position of the selected track in the list
     */
    @Override
    public final void onItemClick(final int selectedTrack) {
        // Negative positions are ignored; any other position starts that track.
        if (selectedTrack >= 0) {
            playTrack(selectedTrack);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Create a long click context menu
     *
     * @param contextMenu
     * @param selectedTrack
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int selectedTrack) {
        // The menu group id carries the action and the item id carries the track index;
        // onContextItemSelected switches on the group. Long-pressing row 4 adds Share as group 4,
        // item 4. Track info is offered only when the item exists, and ringtone only on devices
        // with phone service.
        if (playlist != null && playlist.isValidIndex(selectedTrack)) {
            final AudioItem item = playlist.getItem(selectedTrack);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, selectedTrack, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, selectedTrack, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, selectedTrack, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, selectedTrack, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, selectedTrack, 0, R.string.audio_context_menu_share);
            }
            // Downloads apply to remote tracks that are not live streams.
            if (item != null && item.isCacheable() && ! item.stream.isLive()) {
                // Download, cancel and delete are added as groups 12, 13 and 19 for cacheable
                // items that are not live.
                contextMenu.add(12, selectedTrack, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, selectedTrack, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, selectedTrack, 0, R.string.audio_context_menu_delete);
            }
        }
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A way to identify this activity in analytics
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Get the activity title to display in analytics 
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243390_activity_title);
	}

	/**
	 * Get the parent class names array
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * This is not a detail view
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Before showing the parent activity, make sure that the parent activity exists
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio243390.parentChecker.isReachable(this, "material");
	}

	/**
	 * Audio view toolbar is visible
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Continue a pending ringtone request after returning from the Write Settings screen
     */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The permission is checked again directly instead of reading resultCode. If it is granted
		// and a request is pending, the flow moves on to the storage permission step with the
		// recorded type and index; otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (! canWriteSettings()) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            } else {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingRequestIndex);
                }
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Handle simple click events
     *
     * @param listItemView
     */
    @Override
    public void onClick(final View listItemView) {
        // A null view is ignored. Every other view is dispatched by its id, and ids not listed
        // below do nothing.
        if (listItemView == null) {

        } else {
            int callId = listItemView.getId();
            // Play hands this list to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (callId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (callId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (callId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (callId == R.id.prev) {
                // Prev and next go through the service only while it plays this list. Otherwise
                // they just move the screen list's current index and redraw, and with no playlist
                // they show a toast.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (callId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (callId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL counts as
                // on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle off (turn on)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Shuffle on (turn off)
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (callId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                // toast at each step.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Handle context menu selection
     *
     * @param menuItem
     * @return
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track index and the group id the action, as set in
        // onCreateContextMenu. Every handled group returns true even when a feature flag or a
        // missing playlist makes it do nothing. An item id of -1 and unknown groups go to the base
        // class.
        boolean result = false;
        final int selectedTrack = menuItem.getItemId();
        final int selectedGroup = menuItem.getGroupId();
        if (selectedTrack != -1) {
            switch (selectedGroup) {
                case (1):
                    if (ringtoneEnabled) {
                        // Write Settings is checked before storage, so the full order is the Write
                        // Settings screen, then the storage permission, then setRingtone.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, selectedTrack);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, selectedTrack);
                        }
                    }
                    result = true;
                    break;
                case (2):
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, selectedTrack);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, selectedTrack);
                        }
                    }
                    result = true;
                    break;
                case (3):
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_ALARM, selectedTrack);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, selectedTrack);
                        }
                    }
                    result = true;
                    break;
                case (4):
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(selectedTrack);
                            if (item != null) {
                                // The share text is the item's now-playing text. A fallback built
                                // from defaultColor through ColorResolver is used if that text is
                                // empty.
                                String statusText = getNowPlayingText(item);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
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
                    result = true;
                    break;
                case (6):
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedTrack);
                        if (item != null) {
                            item.stream.isLive();
                            // Only records the item and shows the spinner; onPrepareDialog starts
                            // the actual fetch for it.
                            pendingTrackInfoItem = item;
                            showDialog(MSG_SHOW_PROGRESS);
                        }
                    }
                    result = true;
                    break;
                // Download with autoplay: the third downloadItem argument and the AUTOPLAY extra
                // are true here and false in group 12. Without a bound cache service, the download
                // goes through a DOWNLOAD intent instead.
                case (11):
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedTrack);
                        if (item != null && item.isCacheable() && ! item.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case (12):
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedTrack);
                        if (item != null && item.isCacheable() && ! item.stream.isLive()) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the service is started with the item uri.
                            if (cacheService != null) {
                                cacheService.downloadItem(item.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case (13):
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(selectedTrack);
                        if (item != null) {
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    result = true;
                    break;
                case (14):
                    playTrack(selectedTrack);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case (15):
                    playTrack(selectedTrack);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                // Groups 16 and 17 act only when the selected row is the current track of the list
                // the service plays. They reset startIndex and auto play, then send a pause or
                // stop intent.
                case (16):
                    if (audioService != null && playlist != null) {
                        boolean stopPlayer = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                            stopPlayer = true;
                        }
                        if (stopPlayer) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    result = true;
                    break;
                case (17):
                    if (audioService != null && playlist != null) {
                        boolean stopPlayer = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                            stopPlayer = true;
                        }
                        if (stopPlayer) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    result = true;
                    break;
                case (18):
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        boolean stopPlayer = false;
                        // For the current track of the played list the player first seeks to 0. In
                        // both branches, with the cache service bound, the cached size becomes 0
                        // and the list is redrawn.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                            stopPlayer = true;
                        }
                        if (stopPlayer) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(selectedTrack), 0);
                            }
                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(selectedTrack), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case (19):
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedTrack);
                        if (item != null) {
                            if (cacheService != null) {
                                // Delete goes straight to the bound cache service or, without it,
                                // through a DELETE intent carrying the uri.
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    break;
            }
        }
        // Unhandled selections fall through to the base class.
        return (result || super.onContextItemSelected(menuItem));
    }

    /**
     * Initial create
     *
     * @param savedInstanceState
     */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Sets up the controls and list, restores track info and title from saved state, then
		// either asks the playlist manager for the stored list or builds the list straight from
		// resources.
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio243390_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			// The controls come from a ViewStub; if inflation returns null the stub is hidden and
			// the button lookups below find nothing.
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		 
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// Set up the list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list view has to exist before refreshList and the receivers use it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set before onCreate is kept.
        if (defaultColor == -1) defaultColor = ColorResolver.resolve(this);

        // Whether track info was being shown or fetched before the restart
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as track info being restored, even if the dialog itself was
            // not open.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        resumeProgress = false;

        // While the manager is already loading, as after a restart during a load, no new request
        // is made and the receiver picks up the result. Expandability is recomputed there only on
        // a fresh start, since a restored value comes from the saved state.
        if (! Audio243390_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243390_track_types, R.array.Audio243390_track_files);
            if (playlistExpandable) {
                // Load the stored playlist; it gets expanded afterwards if needed
                needRefresh = true;
                // With track info shown or being restored, the age limit passed is 0 instead of
                // one day.
                loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Auto-expanding is not needed, so create the playlist normally
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio243390/playlist_723709_591227_243390";
                builder = builder.withResources(this,
                        R.array.Audio243390_track_files,
                        R.array.Audio243390_track_titles,
                        R.array.Audio243390_track_descriptions,
                        R.array.Audio243390_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                // A directly built list is shown at once; the service is handed it when
                // audioConnection connects.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags here; a restored activity already read
            // them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio243390_track_types, R.array.Audio243390_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio243390_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme.
        // onToolbarSwatchReady applies colors again later with its fallback color.
        applyThemeColors(-1);
	}

    /**
     * Create the track info and progress dialogs
     *
     * @param dialogId
     * @return
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
    	// MSG_SHOW_NAG builds the track info dialog around a freshly inflated view kept in
    	// trackInfoView, and both OK and cancel clear showingTrackInfo. MSG_SHOW_PROGRESS is an
    	// indeterminate spinner whose cancel stops the running fetch. Other ids go to the base
    	// class.
    	Dialog retVal = null;
    	switch (dialogId) {
    		case MSG_SHOW_NAG:
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			retVal = new AlertDialog.Builder(this)
    			.setTitle(R.string.audio_context_menu_track_info)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
				    	showingTrackInfo = false;
					}
    			})
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
				    	showingTrackInfo = false;
					}
    			})
    			.create();
    			break;
    		case MSG_SHOW_PROGRESS:
    			final ProgressDialog progressDialog = new ProgressDialog(this);
    			retVal = progressDialog;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancel acts only when a task is stored. It cancels the task with
						// interruption allowed and drops the spinner so the next request builds a
						// new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(MSG_SHOW_PROGRESS);
						}
					}
    			});
    			break;
    		default:
    			retVal = super.onCreateDialog(dialogId);
    	}
    	return retVal;
	}

    /**
     * Start the options menu definition
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is placed in the toolbar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(2);
				menuItem.setShowAsAction(2);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set. Its reference is stored so the
		// animation can expand it, and a request recorded in progressStarted is replayed now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Stop the remaining track info task
     */
	@Override
	protected void onDestroy() {
		// Cancels any fetch still running and drops the pending item and service reference, so no
		// result is applied after destruction.
		super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
		pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handle menu item selections
     *
     * @param selectedMenuItem
     * @return
     */
	@Override
	public boolean onOptionsItemSelected(final MenuItem selectedMenuItem) {
        boolean retVal = false;
        final int selectedItemId = selectedMenuItem.getItemId();
        switch (selectedItemId) {
            case R.id.share:
                String statusText = "";
                // Share prefers the service's now-playing text unless it is the no-track
                // placeholder, adding the uri for remote items. Without a service track it
                // describes the playlist's current item, and if the text is still empty a fallback
                // text is used.
                if (audioService != null && audioService.hasTrack()) {
                    final String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && ! songTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, songTitle);
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if (item == null || ! item.isRemote()) {
                        // No extra message
                    } else {
                        if (statusText.length() > 0) statusText += " ";
                        statusText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the playlist has a current index, since the condition
                    // excludes -1.
                    final AudioItem item = playlist.getCurrentItem();
                    statusText = getNowPlayingText(item);
                }
                // Empty text falls back to the listening_to resource filled with the ColorResolver
                // result.
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                retVal = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                retVal = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, so the rebuilt list returns there after
                // expansion.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            default:
                break;
        }
        return (retVal || super.onOptionsItemSelected(selectedMenuItem));
	}

    /**
     * Save the list position
     */
	@Override
	protected void onPause() {
		super.onPause();

        // The position is saved on every pause, so refreshList can restore it after any return.
        savePosition();

		retainingConfig = false;
	}

    /**
     * Fill in the track info dialog, or start fetching the track info
     * 
     * @param dialogId
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
        	case MSG_SHOW_NAG:
        		// Each optional section is hidden when its text is null or empty and shown with
        		// the text otherwise. That applies to artist, album, year, stream info and
        		// description; the title falls back to a no-title string.
        		if (showingTrackInfo && trackInfoView != null) {
        			final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        			if (titleText != null) {
        				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
        					titleText.setText(getString(R.string.track_has_no_title));
            			} else {
            				titleText.setText(trackInfoTitle);
            			}
        			}
        			View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
        			View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
        			TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            			if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
            			if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
            			if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
            		} else {
            			if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
            			if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
            			if (trackInfoText != null) {
            				trackInfoText.setText(trackInfoArtist);
            				trackInfoText.setVisibility(View.VISIBLE);
            			}
            		}

        			trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
        			trackInfoLine = trackInfoView.findViewById(R.id.album_line);
        			trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            			if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
            			if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
            			if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
            		} else {
            			if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
            			if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
            			if (trackInfoText != null) {
            				trackInfoText.setText(trackInfoAlbum);
            				trackInfoText.setVisibility(View.VISIBLE);
            			}
            		}

        			trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
        			trackInfoLine = trackInfoView.findViewById(R.id.year_line);
        			trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				    if (trackInfoYear == null || trackInfoYear.length() == 0) {
            			if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
            			if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
            			if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
            		} else {
            			if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
            			if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
            			if (trackInfoText != null) {
            				trackInfoText.setText(trackInfoYear);
            				trackInfoText.setVisibility(View.VISIBLE);
            			}
            		}

        			trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        			trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
        			trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            			if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
            			if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
            			if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
            		} else {
            			if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
            			if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
            			if (trackInfoText != null) {
            				trackInfoText.setText(trackInfoShoutcast);
            				trackInfoText.setVisibility(View.VISIBLE);
            			}
            		}

                    final View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        			final View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
        			final TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            			if (trackInfoDescriptionHeading != null) trackInfoDescriptionHeading.setVisibility(View.GONE);
            			if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.GONE);
            			if (trackInfoDescriptionText != null) trackInfoDescriptionText.setVisibility(View.GONE);
            		} else {
            			if (trackInfoDescriptionHeading != null) trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
            			if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.VISIBLE);
            			if (trackInfoDescriptionText != null) {
            				trackInfoDescriptionText.setText(trackInfoDescription);
            				trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, because it only
                            // takes effect after the dialog has laid out its text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
            			}
            		}
        		}
        		break;
        	case MSG_SHOW_PROGRESS:
        		// The fetch depends on the item. Live streams fetch metadata unless their uri
        		// equals lastBadHtml, assets are opened from the playlist folder, and all other
        		// items go through FileInfoTask.
        		final AudioItem pendingItem = this.pendingTrackInfoItem;
        		if (pendingItem != null) {
        			if (pendingItem.stream.isLive()) {
        				// A uri equal to the last failed one skips the network fetch and shows the
        				// dialog with empty stream data.
        				if (isNewStatus(pendingItem.uri)) {
        					this.pendingTrackInfoItem = pendingItem;
        					final MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio243390MetadataListener(this, pendingItem));
        					trackInfoTask = metadataTask;
        					metadataTask.execute(new String[] { pendingItem.uri });
        				} else {
        					showTrackInfo(pendingItem, ShoutcastInfo.empty());
        				}
        			} else {
		        		this.pendingTrackInfoItem = pendingItem;
        				final TrackInfoListener trackInfoListener = new Audio243390TrackInfoListener(this, pendingItem);

        			    if (pendingItem.isAsset()) {
        			    	final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
        			    	trackInfoTask = assetTask;
		                    try {
		                        // Assets may live in the playlist folder
		    	                final String uri = pendingItem.uri;
		                	    final String folder = playlist != null ? playlist.folder : null;
		                	    // Folder sounds and uri a.mp3 give the asset path sounds/a.mp3; an
		                	    // empty or null folder uses the uri alone.
		                	    final String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
	                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
	                        } catch (final IOException ioe) {
	                            // An asset that cannot be opened clears the fetch state and posts
	                            // the fallback runnable for the item.
	                            ioe.printStackTrace();
	                            trackInfoTask = null;
	                            this.pendingTrackInfoItem = null;
	                            if (handler != null) {
	                            	handler.post(new Audio243390TrackInfoFallback(this, pendingItem));
	                            }
	    	 	    		}
	        			} else {
		        	        final FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
		        	        trackInfoTask = fileTask;
            				fileTask.execute(new String[] { pendingItem.uri });
        				}
        			}
        		} else if (handler != null) {
            	    // Without a pending item, for example when the spinner is shown again after
            	    // recreation, an error runnable is posted instead of starting a fetch.
            	    handler.post(new Audio243390TrackInfoError(this));
        		}
        		break;
        	default:
        		break;
		}
    }

    /**
     * Update the checked shuffle and repeat items just before the options menu is displayed
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
		// Marks the submenu entries matching the saved modes every time the menu opens, so the
		// checks follow changes made through the buttons.
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			final SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subMenuItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}
		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			final SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int subMenuItemId;
				switch (repeatMode) {
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						subMenuItemId = R.id.repeat_mode_off;
				}
				final MenuItem subMenuItem = repeatModeMenu.findItem(subMenuItemId);
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle result of the user allowing or disallowing the application to grab a permission (starting in Android 6+)
     *
     * @param requestType
     * @param permissions
     * @param grantedResults
     */
    @Override
    public void onRequestPermissionsResult(final int requestType, final String permissions[], final int[] grantedResults) {
        // The track comes from pendingRequestIndex, since the system passes back only the request
        // code. A denied or empty result sets nothing.
        switch (requestType) {
            case (PERMISSION_REQUEST_RINGTONE): {
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case (PERMISSION_REQUEST_NOTIFICATION): {
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case (PERMISSION_REQUEST_ALARM): {
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestType, permissions, grantedResults);
            }
        }
        // The pending request is cleared in every case, including after the base class handles
        // other codes.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
		super.onRestart();

        // Only expandable lists are refreshed on restart. An EXPANDED status runs expansion again,
        // a SAVED status reloads with the one-day limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio243390_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
	}

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is parcelled so onCreate can tell a fetch was running.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// Key names here must match those read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live view only while the dialog shows. Otherwise the
    	// key is absent and onCreate falls back to 0.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    		    trackInfoScrollY = scrollView.getScrollY();
    		    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
	protected void onStart() {
		super.onStart();

        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the player service right when the user brings up this activity
		if (! serviceBound && ! bindRequested) {
    	    // The audio service is bound on every start and unbound in onStop, so control through
    	    // the binding works only while the activity is started.
    	    bindRequested = true;
    	    Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
    	    intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache connection starts a CacheSyncTask each time it connects.
		if (! cacheBound) {
			this.bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start; the null checks prevent a second
		// registration before onStop unregisters it.
		if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243390.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

        // Saves an expandable list unless the manager is already saving one.
        if (playlistExpandable && ! Audio243390_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service it uses is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbinding leaves audioService set; only serviceBound and bindRequested are reset, which
		// lets the next onStart bind again.
		if (serviceBound) {
		    // Detach and disconnect from service
			unbindService(audioConnection);
        	serviceBound = false;
        	bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// The cached views are dropped so the next start looks them up again and fetches the title
		// from the service.
		titleView = null;
		seekBar = null;

        stopRefreshAnimation();
	}

    /**
     * Initialize music control colors after getting the toolbar swatch color
     *
     * @param swatchColor
     * @param fallbackColor
     */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int fallbackColor) {
        // -1 means no swatch, so the control bar keeps its background. The colors are still
        // applied from fallbackColor.
        if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout mediaControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		// A fallbackColor of -1 makes applyThemeColors fall back to the toolbar theme's text
		// color.
		applyThemeColors(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Standard content view setup
     *
     */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
