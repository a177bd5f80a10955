package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Work requests run one at a time on the IntentService worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so the fields both threads touch are volatile.
 */
public class Audio243439_PlaylistManager extends IntentService 
	{
	/**
	 * Set only by a CANCEL request and never cleared, so every later request this instance handles
	 * takes its cancelled path.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrored into shared preferences by setStatus. The static checks read that copy, not this
	 * field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so the playlist outlives each service instance. A LOAD or EXPAND replaces it only on
	 * success.
	 */
	private static Playlist currentPlaylist;
	
	
	//==============================================================================================

	public Audio243439_PlaylistManager()
		{
		// Used to name the worker thread, important only for debugging
		super( "Audio243439_PlaylistManager" );
		
		}	// end constructor


	//==============================================================================================
	// Returns the current in-memory Playlist held in the static variable of this service.
	
	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		
		}	// end getCurrentPlaylist()


	//================================================================================================
	// This loads the named Playlist file if it's less than "maxAgeMillisecs" old.
	
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
		{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
			{
			try
				{
				// Taken before the read, so time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();

				loader.load( this, filename );			// Exception probably here if NOT_FOUND
				// A cancelled read returns null and leaves the status as it was; a failed read
				// returns null with ERROR_LOADING.
				if ( loader.isCancelled() )
					{
					}	// end if cancelling or cancelled
				else if ( loader.hasFailed() )
					{
					setStatus( PlaylistStatus.ERROR_LOADING );
					}	// end else if the read failed
				else
					{
					// Example: with the one-day default of 86,400,000 ms, a file stamped 25 hours
					// earlier has an age of 90,000,000 ms and is STALE.
					long age = now - loader.timestamp;
					// A maxAgeMillisecs of zero or less turns the age check off. A negative age
					// means a timestamp in the future, which also counts as stale.
					if ( (maxAgeMillisecs > 0) && ( (age < 0) || (age > maxAgeMillisecs) ) )
						{
						setStatus( PlaylistStatus.STALE );
						}	// end if saved file isn't recent
					else
						{
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						}	// end else if saved file is recent use it
					}	// end else no cancel or failure so check expiration
				}	// end try to load
			catch ( FileNotFoundException e )
				{
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// extends IOException; in the other order the code does not compile.
				setStatus( PlaylistStatus.NOT_FOUND );
				}	// end catch no file
			catch ( IOException e )
				{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
				}	// end catch I/O error

			}	// end if get reader
		return playlist;
		
		}	// end loadPlaylist()


	//==============================================================================================
	// Reads the stored status so other components can check what this Service is doing.
	
	static PlaylistStatus getStatus( ContextWrapper cw )
		{
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		
		// The preference file and "STATUS" key must match setStatus. valueOf throws
		// IllegalArgumentException if the stored text names no PlaylistStatus constant.
		SharedPreferences pm = cw.getSharedPreferences( "com.Velmerel.Velmerel.Audio243439.PlaylistManager", Context.MODE_PRIVATE );
		if ( (pm != null) && pm.contains( "STATUS" ) )
			{
			// Get the stored status flag
			String s = pm.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			
			// ...and convert to PlaylistStatus
			theStatus = PlaylistStatus.valueOf( s );
			
			}	// end if get playlist manager and have status
			
		return theStatus;
		
		}	// end getStatus()


	//==============================================================================================
	// Sets the current in-memory Playlist.
	
	static void setCurrentPlaylist( Playlist playlist )
		{
		currentPlaylist = playlist;
	
		}	// end setCurrentPlaylist()


	//================================================================================================
	// Write the playlist to the named file and announce the result.

	private void savePlaylist( Playlist playlist, String filename )
		{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if ( (playlist != null) && (filename != null) && !"".equals( filename ) )
			{
			setStatus( PlaylistStatus.SAVING );
			// Replacing the loader field means a later CANCEL marks this saving loader, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null )
				{
				try
					{
					loader.save( 	this, filename );
					setStatus( PlaylistStatus.SAVED );
					
			   		// Broadcast an intent to announce the saved playlist, leaving the static current Playlist intact
	        		Intent in = new Intent();
	        		in.setAction( "com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_SAVED" );
	        		in.addCategory( Intent.CATEGORY_DEFAULT );
	        		in.putExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename );
	    			sendBroadcast( in );
	    			// Skips the failure reporting below.
	    			return;

					}	// end try to save it
				catch ( IOException e )
					{
					e.printStackTrace();
					}	// end catch

				}	// end if got a loader
			}	// end if got the params
		
		// If it failed
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	    
		}	// end savePlaylist()


	//==============================================================================================
	// Update status flag memory and shared preference.
	
	private void setStatus( PlaylistStatus newStatus )
		{
		status = newStatus;
		SharedPreferences pm = getSharedPreferences( "com.Velmerel.Velmerel.Audio243439.PlaylistManager", Context.MODE_PRIVATE );
		if ( pm != null )
			{
			SharedPreferences.Editor editor = pm.edit();
			if ( editor != null )
				{
				editor.putString( "STATUS", newStatus.name() );
				// commit writes synchronously, so the new status is visible to getStatus as soon
				// as this returns.
				editor.commit();
				
				}	// end if edit status
			}	// end if got a preference manager

		}	// end setStatus()


	//==============================================================================================
	// Broadcast an error

	private void broadcastError( String fileName, String bcPlaylistId )
		{
		// Broadcast an intent to inform listeners that the operation failed
		Intent in = new Intent();
		in.setAction( "com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.ERROR" );
		in.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries whatever status was set just before this call, so callers set the status first.
		in.putExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name() );
		if ( fileName != null )
    		{
    		in.putExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", fileName );
    		}
		if ( bcPlaylistId != null )
    		{
    		in.putExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", bcPlaylistId );
    		}
		sendBroadcast( in );
		
		}	// end broadcastError()

	
	//==============================================================================================
	// This checks whether the stored status says the service is expanding.

	static boolean isExpanding( ContextWrapper cw )
		{
		return getStatus( cw ) == PlaylistStatus.EXPANDING;
		
		}	// end isExpanding()


	//==============================================================================================
	// This checks whether the stored status says the service is loading or expanding.

	static boolean isLoadingOrExpanding( ContextWrapper cw )
		{
		PlaylistStatus status = getStatus( cw );
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		
		}	// end isLoadingOrExpanding()


	//==============================================================================================
	// This checks whether the stored status says the service is saving or expanding.

	static boolean isSavingOrExpanding( ContextWrapper cw )
		{
		PlaylistStatus status = getStatus( cw );
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		
		}	// end isSavingOrExpanding()


	//==============================================================================================
	
	@Override
	public void onCreate() 
		{
		super.onCreate();
		
		}	// end onCreate()


	//==============================================================================================
	// If destroyed stop the loading or expanding.
	
	@Override
	public void onDestroy()
		{
		// A loader is not marked for cancellation while the status is SAVING.
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) )
			{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}	// end if destroyed on load
		if ( (expander != null) && (expander.isPending() || expander.isRunning()) )
			{
			expander.cancel();
			}	// end if destroyed on expand
		super.onDestroy();
		
		}	// end onDestroy()


	//==============================================================================================
	
	@Override
	protected void onHandleIntent( Intent intent ) 
		{
	    if ( intent != null ) 
	    	{
	        final String action = intent.getAction();
	        
	        // If it's a request to load a Playlist
	        if ( "com.Velmerel.Velmerel.Audio243439.PlaylistManager.action.LOAD".equals( action ) ) 
	        	{
				setStatus( PlaylistStatus.LOADING );
	        	
	        	// Handle params separately in case the user had a Playlist already in memory
	        	// and this request fails.
	        	Playlist newPlaylist = null;

				// Get the parameters for loading the Playlist
	            final String filename = intent.getStringExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME" );
	            // Without the extra, a file older than one day is treated as stale.
	            final long maxAgeMillisecs = intent.getLongExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	            											      DateUtils.DAY_IN_MILLIS );

	            if ( (filename != null) && !"".equals( filename ) ) 
	            	{
		            // Load the named Playlist if fresh enough. The status is left as FRESH, STALE,
		            // NOT_FOUND or ERROR_LOADING as a side-effect
	            	newPlaylist = loadPlaylist( filename, maxAgeMillisecs );
	            	
	            	// A cancel from any source counts: the flag, a loader marked CANCELLING, or a
	            	// cancelled builder left from an earlier expand.
	            	if ( !cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()) )
	            		{
						if ( newPlaylist != null )
							{
							// Broadcast an intent to inform listeners that the playlist loaded
							if ( newPlaylist != null )
								{
								Intent in = new Intent();
								in.setAction( "com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								in.addCategory( Intent.CATEGORY_DEFAULT );
								// The in-memory playlist is swapped only here, so a failed load
								// keeps the previous one.
								currentPlaylist = newPlaylist;
								in.putExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename );
								sendBroadcast( in );
								}	// end if got one to return
							}	// end if loaded
						else
							{
							// Broadcast an intent to inform listeners that the playlist could not be loaded
							Intent in = new Intent();
							in.setAction( "com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							in.addCategory( Intent.CATEGORY_DEFAULT );
							// The status left by loadPlaylist tells listeners why nothing was
							// loaded.
							in.putExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name() );
							in.putExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( in );
							}	// end else failed to load
		            	}	// end if not cancelled
		            else
		            	{
						setStatus( PlaylistStatus.CANCELLED_LOADING );

						// Broadcast an intent to inform the activity that the playlist could not be loaded, but let
						// it continue showing the previous, if any, list
						broadcastError( filename, null );

		            	}	// end else cancelled
	            	}	// end if got a filename
		        else
		        	{
		        	// Missing or empty filename; report the error
		        	setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );

		        	}	// end else bad filename
	        	}	// end if load
	        // If it's a request to expand the current Playlist
	        else if ( "com.Velmerel.Velmerel.Audio243439.PlaylistManager.action.EXPAND".equals( action ) ) 
	        	{
				setStatus( PlaylistStatus.EXPANDING );
				
	        	// Handle params separately in case the user had a Playlist already in memory
	        	// and this request fails.
	        	Playlist newPlaylist = null;
	        	String bcPlaylistId = null;		// Id of the current Playlist, if any, for error broadcasts

				// Get the rest of the params for expanding the static Playlist in memory
				Playlist playlist = currentPlaylist;
				if ( playlist != null ) 
					{
					// The static is read once, so the whole request works on the same playlist
					// even if setCurrentPlaylist runs meanwhile.
					bcPlaylistId = playlist.id;
					
					// Get the tracks details from the passed resources
		            final int files_res = intent.getIntExtra(  "com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0 );
		            final int titles_res = intent.getIntExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0 );
		            final int desc_res = intent.getIntExtra(   "com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
		            final int types_res = intent.getIntExtra(  "com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

		            // If the caller wants the playlist saved after expanding
		            final String filename = intent.getStringExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME" );
		            // A null filename passes the empty check, so doSave can be true, and
		            // savePlaylist then reports ERROR_SAVING.
		            final boolean doSave = ( !"".equals( filename ) && intent.getBooleanExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
	            	
		            // If NOT cancelled and the resources exist
	            	if ( cancelled )
	            		{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						// Broadcast an intent to inform the activity that the playlist could not be created, but let
						// it continue showing the previous, if any, list
						broadcastError( null, playlist.id );
						return;

						}	// end if cancelled
		            else if ( playlist != null )
		            	{
						Resources res = getResources();
						if ( res != null )
							{
							// Kept in the field so CANCEL and onDestroy can cancel it while
							// addTracks runs.
							expander = new Playlist.PlaylistBuilder( playlist.id, playlist.title );
							if ( expander != null )
								{
				            	String[] files = res.getStringArray( files_res);
				            	String[] titles = res.getStringArray( titles_res );
				            	String[] desc = res.getStringArray( desc_res );
				            	String[] types = res.getStringArray( types_res );
				            	
				            	// Only the header is copied; the builder receives tracks only from
				            	// the four arrays.
				            	expander.description = playlist.description;
			            		expander.category = playlist.category;
			            		expander.author = playlist.author;
			            		expander.version = playlist.version;
				            	
				            	newPlaylist = expander.addTracks( files, titles, desc, types ).build();
								}	// end if got a builder
							}	// end if got the resources
		            	}	// end if got a Playlist to expand

	            	// Did it fail?
	            	if ( (expander != null) && expander.isCancelled() )
	            		{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	            		
						// Broadcast an intent to inform the activity that the playlist could not be created, but let
						// it continue showing the previous, if any, list
						broadcastError( null, bcPlaylistId );

	            		}	// end if cancelled
	            	else if ( newPlaylist != null )
						{
						setStatus( PlaylistStatus.EXPANDED );
						
						// Broadcast an intent to inform the activity that the playlist is ready
						if ( newPlaylist != null )
							{
							Intent in = new Intent();
							in.setAction( "com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							in.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = newPlaylist;
							in.putExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id );
							sendBroadcast( in );
							}	// end if got one to return
						
			            	// Saving follows the EXPANDED broadcast and then moves the status on
			            	// to SAVED or ERROR_SAVING.
			            	if (doSave )
		            		{
		            		savePlaylist( newPlaylist, filename );
			            	}	// end if need to save after expanding
		            	}	// end if got a Playlist
	            	else
	            		{
						setStatus( PlaylistStatus.ERROR_EXPANDING );

						// Broadcast an intent to inform the activity that the playlist could not be created, but let
						// it continue showing the previous, if any, list
						broadcastError( null, bcPlaylistId );

	            		}	// end else failed

					}	// end if got the static current Playlist
		        else
		        	{
		        	// Missing the Playlist in memory; report the error
		        	setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, bcPlaylistId );

		        	}	// end else no Playlist
	        	}	// end if expand
	        // Save the current Playlist to the named file
	        else if ( "com.Velmerel.Velmerel.Audio243439.PlaylistManager.action.SAVE".equals( action ) ) 
	        	{
				setStatus( PlaylistStatus.SAVING );
	        	
	            final String filename = intent.getStringExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME" );
	        	// Saves whatever playlist is in memory; with none, savePlaylist reports
	        	// ERROR_SAVING.
	        	savePlaylist( Audio243439_PlaylistManager.this.getCurrentPlaylist(), filename );
	            	
	        	}	// end else save
			else 
				{
				// This is taken care of in onStartCommand()
				if ( "com.Velmerel.Velmerel.Audio243439.PlaylistManager.action.CANCEL".equals( action ) )
					{
					}	// end if cancel

				}	// end else cancel
			}	// end if got an Intent
		
		}	// end onHandleIntent()
	

	//==============================================================================================
	// Cancel any requested operation
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) 
		{
        // CANCEL is handled here because onHandleIntent would only see it after the running
        // request finishes.
        if ( (intent != null) && "com.Velmerel.Velmerel.Audio243439.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) 
			{
			cancelled = true;
			if ( loader != null )
    			{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
    			}   // end if got a loader
    		
			if ( expander != null )
				{
				expander.cancel();
    			
				}	// end if got an expander
			
			}	// end if cancel

		// The CANCEL intent still goes to IntentService, and onHandleIntent does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	
		}	// end onStartCommand()


	//==============================================================================================
	}	// end class Audio243439_PlaylistManager
//==================================================================================================
