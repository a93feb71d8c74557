/*
 * An activity that lists a radio station's tracks in a RecyclerView and drives a bound
 * AudioService through direct calls and action intents, with play, pause and stop buttons. The
 * playlist is either built from resource arrays in onCreate or loaded or expanded by
 * Radio261474_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the title, time display, buttons and list in
 * step with the service, but only while the service holds this activity's playlist
 * (isCurrentPlaylistPlaying). Binding and receiver registration happen in onStart and are undone
 * in onStop. Autoplay requests wait until both the playlist and the service are available, and the
 * track-info dialogs (ids 2 and 3) survive rotation through onSaveInstanceState and onCreate.
 */
package com.teldalio.musicradio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Acts as the click listener for the control buttons and as the row click and context-menu
 * listener for PlaylistAdapter, so every user action on the screen lands in this class's onClick,
 * onItemClick or onCreateContextMenu.
 */
public class Radio261474 extends AndromoActivity implements View.OnClickListener,
						PlaylistAdapter.ItemClickListener,
						PlaylistAdapter.ContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static ParentChecker themeHelper = new ParentChecker();

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing so that
	 * onSaveInstanceState can store it under "StatusText" and onCreate can put it back. The
	 * Stopped handling compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Stays -1 until onCreate replaces it with StationNames.getDefaultId; the share actions use it
	 * to name the station when no track text is available.
	 */
	int stationId = -1;
	
	/**
	 * Set from the binder in audioServiceConnection and cleared in onDestroy; the code checks it
	 * for null before most uses because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Set from the binder in cacheServiceConnection. Where it is null, the download and delete
	 * actions fall back to sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * The three receivers are created and registered with localBroadcastManager in onStart and
	 * unregistered and set back to null in onStop, so each onStart after an onStop registers fresh
	 * ones.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Carries a ringtone request across the permission dialogs, the system write-settings screen
	 * and the permission callback: 1 is ringtone, 2 notification sound, 3 alarm sound. The value
	 * -1 means nothing is pending, and every exit path of that flow resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row index that belongs to pendingRequestCode; it is only meaningful while that code
	 * is not -1.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	
	/**
	 * Tint derived in applyThemeColors from the toolbar theme's accent, falling back to
	 * accentColor; the literal here only covers the time before that method runs, and accentColor
	 * below starts from the same literal.
	 */
	private int tintColor = -536870913;
	/**
	 * Background color received in onToolbarSwatchReady and applied to the music control bar.
	 */
	private int toolbarColor;
	
    /**
     * The layout manager is needed by savePlaybackState and restoreListPosition to read and
     * restore the top visible row.
     */
    protected LinearLayoutManager layoutManager;	
	protected RecyclerView recyclerView;

	/**
	 * Cancelled and cleared in onStop so a running cache reconciliation does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so that onStart and playTrack do not issue a second
	 * bind while the first is still pending; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * Runs on connection: stores the service, refreshes the controls, then reconciles the
	 * service's playlist with this activity's and carries out any autoplay request that arrived
	 * before the service was available.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder hands out the service through serviceRef; the checks below still allow
			// audioService to be null after this assignment.
			audioService = ( AudioService ) (( ServiceBinder ) iBinder).serviceRef.get();
			serviceBound = true;

			// Refresh the title, time and buttons first so the screen matches whatever the service
			// was already doing before this bind.
			updatePlaybackUi();

			// A service paused on this playlist is shown by blinking the time display.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
		    // update position or create initial playlist
			if (playlist != null && audioService != null) {
        		// The service may already hold a playlist from an earlier session or another
        		// screen.
        		Playlist tempPlaylist = audioService.getPlaylist();

        		// A non-empty service playlist that is the same list as ours replaces the local
        		// instance, so the current index and playback state seen here are the service's
        		// own.
        		if (tempPlaylist != null && tempPlaylist.size() != 0) {
        			if (playlist.isSameAs(tempPlaylist)) {
        				playlist = tempPlaylist;
        				// The value 3 is what this activity uses throughout for playerType and for
        				// the PLAYER_TYPE intent extra.
        				audioService.playerType = 3;
        				// isCacheSupported always returns false, so autoplay in the service is
        				// switched off here.
        				audioService.setAutoPlay(isCacheSupported());

                    	// The adapter still points at the old local instance, so it is handed the
                    	// adopted playlist as well.
                    	PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
                    	if (adapter != null) {
                    		adapter.setPlaylist(tempPlaylist);
                    	}
        			}
        		} else {
        			// sync the service playlist
        			audioService.setPlaylist(playlist);
        			// Reached when the service has no playlist or an empty one; the local playlist
        			// was pushed to the service just above.
        			audioService.playerType = 3;
        			audioService.setAutoPlay(isCacheSupported());
        		}

        		// autoplay if needed
            	if (autoPlayTrack >= 0) {
            		// Autoplay only takes over when the service is idle, or paused on a different
            		// list; a session already playing or paused on this list is left alone.
            		// Example: started with AutoPlayTrack=2 while the service is stopped,
            		// playTrack(2) runs.
            		if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            			playTrack(autoPlayTrack);
            		}
            		// The request is consumed whether or not it played, and the early return keeps
            		// the first-track autoplay below from also firing.
            		autoPlayTrack = -1;
            		autoPlayPending = false;
            		return;
            	}

            	// A pending autoplay with no specific index starts the first track.
            	if (autoPlayPending) {
            		// autoplay first track
            		playTrack(0);
            		autoPlayPending = false;
            	}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	//
	// cached file support
	//
	
	private boolean cacheServiceBound;
	
	/**
	 * Stores the cache service when it connects and clears trackInfoDialog when it disconnects.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioCacheService = ( AudioCacheService ) (( ServiceBinder ) iBinder).serviceRef.get();
			cacheServiceBound = true;
			// Switches the service to the shared cache file and then preloads this station's own
			// cache file, in that order.
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261474_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			trackInfoDialog = null;
		}
	};
	
	//
	// track info
	//
	
    private View trackInfoView;
    
    /**
     * Values shown by the track-info dialog (id 2). They are filled by showTrackInfo or by the
     * TrackInfoTask listener, read in onPrepareDialog, and saved and restored across rotation;
     * trackInfoScrollY is the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
	/**
	 * The item whose info is being fetched. While it is non-null a fetch is in progress; it is
	 * saved as "GettingTrackInfo" so onCreate treats the dialog as showing after rotation.
	 */
	AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled when the progress dialog (id 3) is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status query returned StreamStatus.empty(). It is written
     * inside the StreamInfoTask2 listener and read by isNewBadHtml to skip a second query for the
     * same stream.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; its OK button and cancel listener set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoDialog;

	//
	// expanding playlists
	//
    
	private MenuItem refreshMenuItem;	
	/**
	 * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu
	 * checks it and starts the animation once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable for this station's track arrays. onStop saves the playlist
	 * only when it is set, and onRestart reloads or re-expands only when it is set.
	 */
	private boolean playlistExpandable;

    //
    // auto-play
    //
    
	private int autoPlayTrack = -1;
	/**
	 * autoPlayTrack holds the "AutoPlayTrack" intent extra, with -1 meaning none. autoPlayPending
	 * asks for the first track instead. Both are consumed by whichever of refreshPlaylistView or
	 * onServiceConnected first sees both a playlist and the service.
	 */
	private boolean autoPlayPending;
	
	//
	// screen orientation change support
	//
	
	private boolean retainingInstance;
	/**
	 * Rotation recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	
	//
	// action bar colors
	//
	
	private int accentColor = -536870913;
	
	//
    // user preferences (or lack of them)
    //
    
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both the context-menu entries in onCreateContextMenu and their handlers in
     * onContextItemSelected; with the values here, only share is offered.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    
    private boolean shareEnabled = true;	
    private boolean showShareAction = true;
    
	//
	// the playlist
	//
    
	private Playlist playlist;
    
    //
    // app resources
    //
    
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily by the methods that use them; onStop clears
     * trackTitleView and seekBar so they are found again the next time they are needed.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Always false, so every setAutoPlay(isCacheSupported()) call turns service autoplay off.
	 */
	private static boolean isCacheSupported() {
		return false;
	}

	/**
	 * Always OFF, so each playlist the PlaylistManager hands back gets its repeat mode reset to
	 * OFF in PlaylistManagerReceiver.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Preferences file where setShuffleMode and setRepeatMode persist their values under
	 * "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getAppPreferences() {
    	return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Takes the shuffle mode from the local playlist first, then from the service when there is no
     * local playlist, and falls back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	// default shuffle mode
    	Playlist.ShuffleMode shuffleMode = null;
    	
    	// check the current playlist first
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		} else {
    			// in case both previous attempts failed
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
    	return shuffleMode;
    }
    
	/**
	 * Scrolls the list back to the row index saved under "listIndex" in this activity's private
	 * preferences, defaulting to row 0.
	 */
	private void restoreListPosition() {
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    		int topItemIndex = prefs.getInt("listIndex", 0);

    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(topItemIndex);    
    		}
    		
    	}
	}

	/**
	 * Saves the top fully visible row, plus the playlist's playback state name and current index
	 * when a playlist exists. onPause and the refresh menu action call it.
	 */
	private void savePlaybackState() {
    	if (layoutManager != null) {
    		int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
    		// example an empty list, and 0 is stored instead.
    		if (topItemIndex == -1) {
    			topItemIndex = 0;
    		}

    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", topItemIndex);
    				if (playlist != null) {
    					editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				// commit writes synchronously, so the values are on disk before the activity
    				// goes on pausing.
    				editor.commit();
    			}
    		}

    	}
	}

	/**
	 * True whenever the service's playlist is the same list as this activity's, whether or not
	 * audio is actually playing; every UI update driven by the service is gated on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return ( audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) );
	}
	
	//
	// the UI
	//
	
	private boolean titleBlinkVisible = false;
	/**
	 * Each tick flips the time display between visible and invisible; it runs while playback is
	 * paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * startBlinking is called when the service reports Paused for this playlist.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Besides stopping the timer, this forces the time display visible again, because a blink tick
	 * may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar back to 0 and the time display to "0:00", looking the seek bar up first if
	 * onStop had cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = ( SeekBar ) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
	
    /**
     * Called by the AndromoActivity base class to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
		// set content view
		setContentView(R.layout.audio_main);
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
	 * A bgColor of -1 means no toolbar color was extracted; the control bar keeps its color, but
	 * the icon color is still applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int toolbarIconColor) {
		if (bgColor != -1) {
			this.toolbarColor = bgColor;
			
			// set the background color of the control bar
			
			LinearLayout controlBar = ( LinearLayout ) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(this.toolbarColor);
			}
		}

		// change the controls
		applyThemeColors(toolbarIconColor);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
    
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
    
	//
	// get activity name for analytics
	//
	
	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio261474_activity_title);
    }
    
	/**
	 * The class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * @return the analytics event name for this activity type
	 */
	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	//
	// get the playlist ready
	//
	
	private void expandPlaylist() {
    	// start service to expand playlist
		Intent serviceIntent = new Intent("com.teldalio.musicradio.Radio261474.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio261474_PlaylistManager.class);
		
		// Registers a playlist with only a name, modes and owner (no tracks are added here) as the
		// PlaylistManager's current playlist, then asks the service to expand it from the resource
		// arrays passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio261474.this);
		
		builder.name = "Radio261474/radio_playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is recorded as the playlist's owner; the id comes from the name above, so
		// builds from resources and from expansion compare as the same list.
		builder.ownerClassName = getClass().getName();			
		
		// The header playlist is registered before startService sends the EXPAND intent.
		Radio261474_PlaylistManager.setCurrentPlaylist(builder.build());
		
	    // Only the resource ids of the four track arrays travel in the intent; the service reads
	    // the arrays itself.
	    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
	    		R.array.Radio261474_track_files);
	    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
	    		R.array.Radio261474_track_titles);
	    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	    		R.array.Radio261474_track_descriptions);
	    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	    		R.array.Radio261474_track_types);
	    // The same file name is used by the LOAD and SAVE requests, so an expanded playlist saved
	    // here is what later loads read back.
	    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261474_playlist.json");
	    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(serviceIntent);
	    
	    // If the menu has not been created yet, this only sets startProgressWhenReady and
	    // onCreateOptionsMenu starts the animation later.
	    startRefreshAnimation();
	}
	
	/**
	 * Asks the PlaylistManager to load the saved playlist file; maxAgeMillis goes into
	 * MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000 ms (24 hours), and onCreate passes 0
	 * when the track-info dialog was showing.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		// start service to load the playlist
		Intent serviceIntent = new Intent("com.teldalio.musicradio.Radio261474.PlaylistManager.action.LOAD", null,
				this, Radio261474_PlaylistManager.class);
	    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261474_playlist.json");
	    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(serviceIntent);		
	}
	
	/**
	 * Creates the adapter on the first call and afterwards just swaps in the current playlist,
	 * then restores the scroll position. It also handles autoplay, since the playlist can arrive
	 * before or after the service binds and the service connection only autoplays when a playlist
	 * already exists.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio261474 ));
    	} else {
        	PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
    	}
	
		restoreListPosition();
	
		// process autoplay request
		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: a specific track is played only when the service
			// is stopped, or paused on another list, and the request is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				// The first-track request follows the same stopped or paused-elsewhere rule before
				// playing index 0.
				if (autoPlayPending) {
					// autoplay first track
					boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}		
	}
	
	/**
	 * Expanding the refresh item's action view shows the progress indicator; without a menu item
	 * yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears the deferred flag, so a menu created after this point does not start the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the time view up if needed and sets its text; nothing happens when the layout has no
	 * such view.
	 */
	private void setCurrentTime(String positionString) {
		if (currentTimeView == null) {
			currentTimeView = ( TextView ) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(positionString);
		}
	}
	
	/**
	 * Does nothing unless the service holds this playlist; otherwise it shows the title, the
	 * position (or "0:00") and the matching play or pause button, and starts the once-a-second
	 * progress updater while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// update title display
				if (trackTitleView == null) {
					// The title is rewritten only when trackTitleView is null, which is the case
					// after playTrack or onStop cleared it.
					setTrackTitle(audioService.getNowPlayingText());
				}

				// update time display
				int position = audioService.getPosition();

		    	// A position of -1 means the service has none, shown as "0:00".
		    	if (position != -1) {
		    		setCurrentTime(TimeFormatter.format(position));
		    	} else {
		    		setCurrentTime("0:00");
		    	}		    	

		    	// start position updater
		    	if (audioService.isPlaying()) {
		    		if (currentTimeView != null) {
		    			// Starts the self-rescheduling progressUpdater one second from now.
		    			currentTimeView.postDelayed(progressUpdater, 1000);
		    		}
		    	}
			} else {
				// not playing, clear the time
				setCurrentTime("0:00");
			}
			
			// update the play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Play and pause are mutually exclusive: pause shows only when playing is true and the service
	 * holds this playlist. Example: playing=true while the service plays another list shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible = (playing && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = ( ImageButton ) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = ( ImageButton ) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);			
			}
		}
	}
	
	/**
	 * Created while the activity object is constructed, so it posts onto the main thread;
	 * track-info results are posted through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each run reads the service position into the seek bar (when present) and the time display,
	 * and posts itself again one second later only while the service is still playing, so the loop
	 * ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {	    	
	    	if (audioService != null) {
	    		int position;

	    		// Without a seek bar only the time text is updated, and the next run is posted on
	    		// the time view instead.
	    		if (seekBar != null) {
	    			position = audioService.getPosition();

	    			if (position != -1) {
	    				seekBar.setProgress(position);
	    				setCurrentTime(TimeFormatter.format(position));
	    			} else {
	    				seekBar.setProgress(position);
	    				setCurrentTime("0:00");
	    			}

	    			if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000);
	    			}
	    		} else {
	    			position = audioService.getPosition();

	    			if (position != -1) {
	    				setCurrentTime(TimeFormatter.format(position));
	    			} else {
	    				setCurrentTime("0:00");
	    			}

	    			if (audioService.isPlaying()) {
	    				currentTimeView.postDelayed(progressUpdater, 1000);
	    			}
	    		}	    		
	    	}
		}
	};
	
	/**
	 * Works out accentColor and tintColor and applies accentColor to the play, pause and stop
	 * icons and to the title and time text.
	 */
	private void applyThemeColors(int iconColor) {
		//
		// set up the accent color
		//
		
		if (iconColor == -1) {
			// check for a theme, grab the color
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// iconColor -1 asks for the toolbar theme's text color; when no toolbar_theme
			// attribute resolves, accentColor keeps its previous value.
			if (themeResId != 0) {				
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.accentColor = iconColor;
			}			
		} else {
			this.accentColor = iconColor;
		}
		
		// tintColor starts as the accent and is replaced by the theme's accent color when a
		// toolbar theme exists, with the accent as that lookup's fallback.
		this.tintColor = this.accentColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.tintColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
		}
		
		//
		// apply to main view components
		//
		
		ImageView iv = ( ImageView ) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and replaces its color with the accent.
		if (null != iv) {
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = ( ImageView ) findViewById(R.id.pause);
		if (null != iv) {
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = ( TextView ) findViewById(R.id.track_title);
		if (null != tv) {
			tv.setTextColor(this.accentColor);
		}
		
		tv = ( TextView ) findViewById(R.id.time_current);
		if (null != tv) {
			tv.setTextColor(this.accentColor);
		}
		
		iv = ( ImageView ) findViewById(R.id.stop);
		if (null != iv) {
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes a newly loaded playlist to the service while keeping the service's position in it.
	 * When the service is playing a list that is neither the local playlist nor the same list as
	 * newPlaylist, it returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.ensureInitialized runs before the matches and isSameAs comparisons
				// below.
				Playlist.ensureInitialized();
				// Both callers assign playlist = newPlaylist just before calling, so this compares
				// the service's playlist with the new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// carry the playing track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is kept only if it still points at the item the
					// service is playing; otherwise the item is searched in the new list by
					// identity and then by URI. Example: service index -1 while playing an item
					// found at row 2 of the new list gives index 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1, or one past the new list's end, leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so the UI reads Playing
				// or Paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached both after a successful carry-over and when the service had no playlist at
			// all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, persists its
	 * name under "PLAYLIST_MODE", and shows message when it is non-empty; shuffleMode must not be
	 * null because its name() is stored.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist tempPlaylist;
		if (audioService != null) {
			tempPlaylist = audioService.getPlaylist();
		} else {
			tempPlaylist = null;
		}

		if (tempPlaylist != null) {
			tempPlaylist.shuffleMode = shuffleMode;
		}

		// update persisted value
		SharedPreferences prefs = getAppPreferences();
		// The menu items pass a null message, so only the shuffle indicator button produces a
		// toast.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setShuffleMode but goes through audioService.setRepeatMode and persists under
	 * "REPEAT_MODE"; repeatMode must not be null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// update persisted value
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Builds the menu from radio_list_options_menu, keeping share as an always-visible icon or
	 * removing it, and keeping the refresh item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		MenuItem mi;
		
		// showShareAction is true, so the share item is kept here.
		if (showShareAction) {
			mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (mi != null) {
			    	mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item's reference is kept so startRefreshAnimation can expand it, and a start
		// that was deferred before the menu existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's own three-argument onCreateOptionsMenu variant.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	/**
	 * Handles the toolbar menu; handled tells whether the base class also gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Builds share text in three tiers: the service's now-playing text plus the item's
		// shareable URI, else the local current item through buildNowPlayingText, else the station
		// name. Example: now playing "Song" with a shareable URI gives listening_to("Song")
		// followed by a space and the URI.
		case R.id.share: {
			String text = "";
	    	if (audioService != null && audioService.hasTrack()) {
	    		// The no_track placeholder is not worth sharing, so it leaves text empty.
	    		String name = audioService.getNowPlayingText();
	    		if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
	    			text = getString(R.string.listening_to, name);
	    		}

	    		AudioItem item1 = audioService.getCurrentItem();
	    		if (item1 != null && item1.hasShareableUri()) {
	    			if (text.length() > 0) {
	    				text += " ";
	    			}

	    			text += item1.uri;
	    		}
	    	} else {
	    		// Used when the service has no track; needs a current row in the local playlist.
	    		if (playlist != null && playlist.getCurrentIndex() != -1) {    			
	    			text = buildNowPlayingText(playlist.getCurrentItem());
	    		}
	    	}
	    	
	    	// Empty text from both tiers falls back to the station name for stationId.
	    	if (text.length() == 0) {
	    		text = getString(R.string.listening_to, StationNames.getName(this, stationId));
	    	}

	    	Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	intent.putExtra(Intent.EXTRA_TEXT, text);
	    	startActivity(intent);
	    	
	    	handled = true;									
			break;
		}
			
		// The list position and current track are saved before the playlist is rebuilt by
		// expansion.
		case R.id.refresh:
			// save the list position and current track
			savePlaybackState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		// Only shows a toast saying there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			handled = true;
			break;

		// The shuffle items leave handled false, so the base class also receives them after the
		// mode is set.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// The repeat items are only handled when a playlist exists; without one they go straight
		// to the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Stopping goes through an intent carrying the service's own stop action, addressed to the
		// service's class.
		case R.id.stop:
			if (audioService != null) {
				// start service to stop
				Intent i = new Intent(audioService.getStopAction(), null,
						Radio261474.this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;

		default:
			break;
		}

		// Items not handled here, or handled with handled still false, fall through to the base
		// class.
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener removePlaylistDialogListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Radio261474.this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, removePlaylistDialogListener)
		.setNegativeButton(android.R.string.cancel,	removePlaylistDialogListener)
		.setOnCancelListener(cancelListener)				
		.create()
		.show();
	}

	//
	// misc
	//    
	
	private void showToast(String message) {
		// Empty or null messages are ignored; otherwise the single shared toast is created once
		// and reused.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio261474.this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Ringtone copies need external storage, and setRingtoneForItem checks this first.
	 */
	private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }
	
	//
	// Ringtone helper methods
	//

	private String getRingtoneTypeLabel(int type) {
		// Maps the three RingtoneManager types to their labels for messages; setRingtoneForItem
		// only passes those three.
		String typeLabel;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			// Any other type throws IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeLabel;
	}
	
	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the device
	 * cannot use a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 no special permission was needed, so it returns true.
	 */
	@TargetApi(23)
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Registers the local playlist as the PlaylistManager's current one and then asks it to save
	 * to the shared JSON file.
	 */
	private void savePlaylistToFile() {
		Intent serviceIntent = new Intent("com.teldalio.musicradio.Radio261474.PlaylistManager.action.SAVE", null,
				this, Radio261474_PlaylistManager.class);
	    serviceIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261474_playlist.json");
	    Radio261474_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(serviceIntent);
	}
	
	/**
	 * Fills the track-info fields for a live stream and shows dialog 2. The work is posted through
	 * the handler because the stream-status listener that calls it is not assumed to run on the
	 * main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus streamStatus) {
		// cleanup any pending task
		trackInfoTask = null;

		// Clearing the item ends the in-progress state, so a rotation from here on does not
		// restart the fetch.
		trackInfoItem = null;
		
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {                
                    // Dialog 3 is the progress dialog opened while the status was being fetched.
                    removeDialog(3);
                    
                    // check track info for status
                    if (streamStatus != null && streamStatus != StreamStatus.empty()) {
                        // Entries are joined with the platform line separator.
                        String separator = System.getProperty("line.separator");
                        
                        // check title
                        String streamTitle = streamStatus.getSongTitle();
                        // A song title from the stream goes under the item title after a blank
                        // line. Example: item "Station A" with song "Song B" becomes "Station A",
                        // an empty line, then "Song B".
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title  + separator  + separator + streamTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }                       
                        
                        // get status text
                        int dataFormat = R.string.metadata_status_offline;
                        
                        // online is a numeric flag, and any non-zero value selects the online
                        // wording.
                        if (streamStatus.online != 0) {
                            dataFormat = R.string.metadata_status_online;
                        }
                        
                        // Five lines: online status, current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(dataFormat) + separator +                             
                                getString(R.string.metadata_current_listeners,
                                        streamStatus.currentListeners, streamStatus.uniqueListeners) + separator +  
                                 getString(R.string.metadata_peak_listeners,
                                        streamStatus.peakListeners) + separator + 
                                getString(R.string.metadata_max_listeners, 
                                        streamStatus.maxListeners) + separator +
                                 getString(R.string.metadata_bitrate, 
                                        streamStatus.bitrate);                        
                    } else {
                        // provide the track title only
                        trackInfoTitle = item.title;
                        // An empty shoutcast string makes onPrepareDialog hide that section.
                        trackInfoShoutcast = "";
                    }
                    
                    // Artist, album and year do not apply to a stream, and empty values hide their
                    // sections; the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    
                    isNewBadHtml(item.uri);
                }                
            });
        }		
	}
	
	/**
	 * Returns true when html is non-null and differs from lastBadHtml. Example: lastBadHtml null
	 * and html "x" gives true; html null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		// return true if different from the last html that failed
		boolean result = false;
		
		if (html != null) {
			result = !html.equals(lastBadHtml);
		}
		
		return result;
	}

	/**
	 * Static helper that takes the activity explicitly so CacheSyncTask can call it from its
	 * background thread; it needs a bound cache service and a non-empty path, and checks that the
	 * cache's file for that path exists.
	 */
	private static boolean isCachedFile(Radio261474 activity, String path) {
		// check for cached file
		return (activity.audioCacheService != null &&
				path != null &&
				path.length() > 0 &&
				new File(activity.audioCacheService.getItemPath(path)).exists());
	}
	
	/**
	 * Formats an item as "title (artist, album, year)", listing only the parts that are non-empty
	 * and adding the parentheses only if one exists, appends the URI when it is shareable, and
	 * wraps the result in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String ret = "";
        
        if (item != null) {
            // <title> (<artist>, <album>, <year>)
                        
            if (item.title != null && item.title.length() > 0) {
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                ret = item.title;
                
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                
                // With no title at all, the branch below uses the URI alone.
                if (hasArtist || hasAlbum || hasYear) {    
                    ret += " (";
                    
                    if (hasArtist) {
                        ret += item.artist; 
                        
                        if (hasAlbum) {
                            ret += ", " + item.album;
                        }
                        
                        if (hasYear) {
                            ret += ", " + item.year;
                        }                               
                    } else if (hasAlbum) {
                        ret += item.album;
                        
                        if (hasYear) {
                            ret += ", " + item.year;
                        }
                    } else if (hasYear) {
                        ret += item.year;
                    }
                    
                    ret += ")";
                }
                
                // add track URL if remote
                if (item.hasShareableUri()) {
                	// A space separates the URI from any text before it.
                	if (ret.length() > 0) {
                		ret += " ";
                	}
                    ret += item.uri;
                }                       
            } else {
                // An item with no title and no URI leaves ret empty, which is still wrapped by
                // listening_to below.
                if (item.uri != null && item.uri.length() > 0) {
                    ret = item.uri;
                }
            }                               
        }   
        
        // The listening_to format string receives the assembled text as its argument.
        return getString(R.string.listening_to, ret);
	}
	
	/**
	 * Stores the pending request, then asks the user to grant write-settings access; OK opens the
	 * system screen, and onActivityResult resumes the request when it returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.M)
					public void onClick(DialogInterface dialog, int which) {
						// Any dismissal other than OK drops the pending request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:								
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.teldalio.musicradio"));
							// Request code 50 is the one onActivityResult checks for.
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							Radio261474.this.pendingRequestCode = -1;
							Radio261474.this.pendingTrackIndex = -1;
							break;
						default:
							Radio261474.this.pendingRequestCode = -1;
							Radio261474.this.pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					// Cancelling with back or an outside tap also drops the pending request.
					public void onCancel(DialogInterface dialog) {
						Radio261474.this.pendingRequestCode = -1;
						Radio261474.this.pendingTrackIndex = -1;
					}
				});			
	}
	
	/**
	 * Stores the pending request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
	 * already granted, sets the sound at once. The ringtone code (1, 2 or 3) doubles as the
	 * permission request code so onRequestPermissionsResult can tell which type to set.
	 */
	private void handleRingtoneRequest(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;						

		// Without storage permission, a rationale dialog is shown first when the system says one
		// is due; otherwise the permission is requested directly.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// permission isn't granted

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							// The code used for the request is read from the field at click time;
							// it is the one stored at the top of this method.
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:								
									ActivityCompat.requestPermissions(Radio261474.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											Radio261474.this.pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									Radio261474.this.pendingRequestCode = -1;
									Radio261474.this.pendingTrackIndex = -1;
									break;
								default:
									Radio261474.this.pendingRequestCode = -1;
									Radio261474.this.pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Radio261474.this.pendingRequestCode = -1;
								Radio261474.this.pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}			
		} else {
			// permission is granted

			switch (requestCode) {
			// Maps the code to a type: 1 is ringtone, 2 notification, 3 alarm; any other code sets
			// nothing.
			case 1:
				setRingtoneForItem(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneForItem(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneForItem(trackIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			}

			// The request is done, so the pending fields are cleared.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;				
		}		
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
	 * is not a live stream, and, for ringtones only, the device has telephony. It then hands the
	 * item, the playlist folder and the type to SetRingtoneService; each failed check shows its
	 * own toast.
	 */
	private void setRingtoneForItem(int index, int type) {
		// Example: a Wi-Fi-only tablet asking for a notification sound passes the telephony check,
		// since that check applies only to TYPE_RINGTONE.
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;

				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if (item != null) {
					// check if live stream
					if (item.type.isLiveStream()) {
						// Live streams cannot become ringtones, and the toast names the requested
						// type.
						Toast.makeText(Radio261474.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// check if Wi-Fi only
						if (hasTelephony() ||
								type != RingtoneManager.TYPE_RINGTONE) {
							// start set ringtone service
							Intent serviceIntent = new Intent(Radio261474.this,
									SetRingtoneService.class);
							// The item is passed as an intent extra and the folder lets the
							// service locate the file.
							serviceIntent.putExtra(
									"com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra(
									"com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							serviceIntent.putExtra(
									"com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						} else {
							Toast.makeText(Radio261474.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Radio261474.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio261474.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio261474.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Return point of the write-settings screen opened with request code 50.
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent i) {
		switch (requestCode) {
		case 50:
			// returned from the write settings screen
			if (canWriteSystemSettings()) {
				// With access now granted, the stored request is replayed through
				// handleRingtoneRequest, which then also checks storage permission. A denial
				// clears the request instead.
				if (pendingRequestCode != -1
						&& pendingTrackIndex != -1) {
					handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		// The base class still sees every result, including code 50.
		super.onActivityResult(requestCode, responseCode, i);
	}

	/**
	 * Codes 1 to 3 are the ringtone requests issued by handleRingtoneRequest; other codes go to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Only a grant of the first requested permission proceeds, using the row stored in
			// pendingTrackIndex.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared after every result, granted or denied.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Sets up the controls and list, restores saved state, reads autoplay from the intent, then
	 * loads, expands or builds the playlist, and finally applies ads, rotation and theme colors.
	 */
	@Override
    public void onCreate(Bundle state) {    	
		super.onCreate(state);

        // Needed before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261474_activity_title);

        // hook up control callbacks
        ViewStub stub = ( ViewStub ) findViewById(R.id.music_controls);
        // The control-bar stub is inflated with the radio_controls layout, and the stub is hidden
        // if inflation yields no view.
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);        	
        	// An inflated id of -1 means the inflated layout keeps its own root id instead of
        	// taking the stub's.
        	stub.setInflatedId(-1);
        	if (stub.inflate() == null) {
        		stub.setVisibility(View.GONE);
        	}
        }        
        
        // Play, pause and stop all route to onClick, which tells them apart by view id.
        if (playButton == null) {
        	playButton = ( ImageButton ) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
        	pauseButton = ( ImageButton ) findViewById(R.id.pause);
        }        

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
        	stopButton = ( ImageButton ) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // hook up list callbacks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed-size container, so content changes do not trigger a relayout of the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);            

        // The default station id is used when nothing set one before onCreate.
        if (stationId == -1) {
        	stationId = StationNames.getDefaultId(this);
        }
		
		// Tells whether the dialog was open or being fetched before recreation; it changes the max
		// age used by the load request below.
		boolean restoredShowingTrackInfo;		
        
        //
        // restore state
        //
        
        if (state != null) {
        	// restore the track info dialog on rotate
        	showingTrackInfo = state.getBoolean("ShowingTrackInfo");
        	// Starts from the saved flag and becomes true below when a fetch was in progress.
        	restoredShowingTrackInfo = showingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = state.getString("LastBad7Html");
			
        	// A saved item means a fetch was running when the activity was destroyed.
        	trackInfoItem = state.getParcelable("GettingTrackInfo");
        	
        	if (trackInfoItem != null) {        		
            	restoredShowingTrackInfo = true;
        	}

        	// These keys mirror the ones written in onSaveInstanceState; missing strings restore
        	// as null and the scroll offset as 0.
        	trackInfoTitle = state.getString("TrackInfoTitle");
        	trackInfoAlbum = state.getString("TrackInfoAlbum");
        	trackInfoArtist = state.getString("TrackInfoArtist");
        	trackInfoYear = state.getString("TrackInfoYear");
        	trackInfoShoutcast = state.getString("TrackInfoShoutcast");
        	trackInfoDescription = state.getString("TrackInfoDescription");
        	trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
        	
        	// restore toolbar state
            statusText = state.getString("StatusText");
            
        	// Puts the saved status back on the title view.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	// Restores the menu and refresh state so a rotation during expansion keeps the refresh
        	// item and its animation.
        	startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = state.getBoolean("NeedRefreshAction");
        	playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
        	restoredShowingTrackInfo = false;
        }
                
		// look for an incoming intent
		Intent intent = getIntent();
		if (intent != null) {
            // A launching intent can request a specific track to play once the playlist and
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
 
        // First-track autoplay is off at creation; only a specific index can come from the intent.
        autoPlayPending = false;
        // A load already in progress will report through PlaylistManagerReceiver, so the playlist
        // is only loaded or built here when the manager is idle.
        if (!Radio261474_PlaylistManager.isBusyLoading(this)) {
        	// check for a playlist to load
        	playlistExpandable = Playlist.isExpandable(this,
            		R.array.Radio261474_track_types,
            		R.array.Radio261474_track_files);

        	// An expandable playlist is loaded from its saved file, and the refresh item is
        	// enabled so the user can re-expand it.
        	if (playlistExpandable) {
        		needRefreshAction = true; // restore refresh menu support  
        		// Uses 24 hours normally and 0 when the track-info dialog was open before
        		// recreation.
        		loadPlaylistIfStale(!showingTrackInfo && !restoredShowingTrackInfo
        				? 86400000L : 0L);
        	} else {
        		// build the playlist
        		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio261474.this);
        		// Uses the same name string as expandPlaylist, so lists built here and by
        		// expansion compare as the same list.
        		builder.name = "Radio261474/radio_playlist_0";
        		// A non-expandable playlist comes straight from the four track resource arrays:
        		// files, titles, descriptions and types.
        		Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
        				R.array.Radio261474_track_files,
        				R.array.Radio261474_track_titles,
        				R.array.Radio261474_track_descriptions,
        				R.array.Radio261474_track_types);
        		resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        		resourceBuilder.shuffleMode = getShuffleMode();
        		resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        		resourceBuilder.ownerClassName = getClass().getName();
        		// With the playlist ready synchronously, the list is filled now instead of waiting
        		// for a broadcast.
        		playlist = resourceBuilder.build();

        		// update the UI
        		refreshPlaylistView();
        	}
		} else {
			 // While the manager is busy, expandability is computed only on a fresh start; a
			 // recreated activity keeps the restored values.
			 if (state == null) {
		    	// check if playlist is expandable
                playlistExpandable = Playlist.isExpandable(this,
                		R.array.Radio261474_track_types,
                		R.array.Radio261474_track_files);
                needRefreshAction = playlistExpandable;
			}

			// don't show refresh animation unless actually running
			if (Radio261474_PlaylistManager.isExpanding(this)) {
				// The refresh animation is only started when an expansion is actually running, not
				// for a plain load.
				startRefreshAnimation();
			}
		}
        
        // set the audio stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this,
    			(LinearLayout) findViewById(R.id.contentAdLayout));			
		
        // prepare to handle rotation changes
    	Display display = (( WindowManager ) getSystemService(Context.WINDOW_SERVICE))
        		.getDefaultDisplay();
    	// getDefaultDisplay may return null, and then displayRotation stays -1.
    	if (display != null) {
			displayRotation = display.getRotation();
		}
    
		// -1 makes applyThemeColors look up the toolbar theme's text color.
		applyThemeColors(-1);
    }
	
    /**
     * Dispatches the control buttons by view id; buttons need the service, and prev and next work
     * on the local list when the service plays something else.
     */
    @Override
    public void onClick(View v) {
    	// A null view is ignored.
    	if (v == null) {
    		return;
    	}
    	
        switch (v.getId()) {
        case R.id.play:
        	// start service to play the playlist
			if (audioService != null) {
				// Play pushes this playlist to the service first, so the service plays this list
				// even if it held another.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// The track index is the local current index, or 0 with no playlist.
				Intent i = new Intent(audioService.getPlayAction(), null,
						Radio261474.this, audioService.getClass());
				// check playlist
				i.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
			}			
        	break;
        // Pause and stop do nothing until the service is bound.
        case R.id.pause:
			if (audioService != null) {
				// start service to pause
				Intent i = new Intent(audioService.getPauseAction(), null,
						Radio261474.this, audioService.getClass());
				startService(i);
			}			
        	break;
        case R.id.stop:
			if (audioService != null) {
				// start service to stop
				Intent i = new Intent(audioService.getStopAction(), null,
						Radio261474.this, audioService.getClass());
				startService(i);
			}			
        	break;
        // When the service holds this list, it steps back itself; otherwise only the local current
        // row moves and the list is redrawn.
        case R.id.prev:
			if (isCurrentPlaylistPlaying()) {
				// start service to seek to previous
				Intent i = new Intent(audioService.getPrevAction(), null,
						Radio261474.this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				// Moves the local current row back without starting playback.
				playlist.previous();
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio261474.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}        	
        	break;
        // Mirrors prev, using advance with a MANUAL reason on the local list.
        case R.id.next:
			if (isCurrentPlaylistPlaying()) {
				// start service to seek to next
				Intent i = new Intent(audioService.getNextAction(), null,
						Radio261474.this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio261474.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
        	break;
        // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each with
        // its toast.
        case R.id.indicator_shuffle:
        	// shuffle
        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        		setShuffleMode(
        				Playlist.ShuffleMode.SHUFFLE,
        				getString(R.string.audio_shuffle_is_on));
        	} else {
        		setShuffleMode(
        				Playlist.ShuffleMode.SEQUENTIAL,
        				getString(R.string.audio_shuffle_is_off));
        	}
        	break;

        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode reads as
        // OFF, so the first press sets ONE_TRACK.
        case R.id.indicator_repeat:
        	// repeat
        	switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
        	case OFF:
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
        				getString(R.string.repeating_current_song));
        		break;
        	case ONE_TRACK:
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
        				getString(R.string.repeating_all_songs));
        		break;
        	case ALL_TRACKS:
        		setRepeatMode(Playlist.RepeatMode.OFF, 		
        				getString(R.string.repeat_is_off));
        		break;
        	default:
        		break;
        	}
        	break;
        }
    }
    
    //
    // ItemClickListener methods
    // 
    
    @Override
    public void onItemClick(final int position) {
    	// Negative positions are ignored.
    	if (position < 0) {
    		return;
    	}    	

		// A tap on a row always restarts the service on that track, even when it is the one
		// already playing.
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
    }
    
    /**
     * Plays a row: marks it current, takes the item from the adapter, hands the playlist to the
     * service and sends a PLAY intent with the row index. Nothing is started when there is no
     * adapter, no item at that row, or no service.
     */
    private void playTrack(int position) {
    	// update the list
		if (playlist != null) {
			// The local current index is updated even when nothing ends up playing.
			playlist.setCurrentIndex(position);
		}
		
		// get the track
    	PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
    	// The item comes from the adapter, which mirrors the playlist shown in the list.
    	AudioItem item = null;
    	if (adapter != null) {
    		item = ( AudioItem ) adapter.getItem(position);
    	}
    	
    	// start the player service
    	if (item != null) {
    		// Without a bound service the row is only marked current.
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;

    			// Auto-play is always off for tracks started here, matching isCacheSupported
    			// returning false.
    			audioService.setAutoPlay(false);

    			// This PLAY intent carries TRACK_INDEX and no PLAYER_TYPE extra.
    			Intent i = new Intent(audioService.getPlayAction(), null,
    					Radio261474.this, audioService.getClass());
    			i.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
    			startService(i);
    			
    			// Clearing the view reference makes updatePlaybackUi rewrite the title for the new
    			// track.
    			trackTitleView = null;
    			
    			// If the service is not bound, the same PLAY intent is used to bind, and
    			// onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
    			if (!serviceBound) {
    				bindRequested = true;
    				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    			} else {
    				updatePlaybackUi();
    			}
    		}			
    	}
    }
	
    //
    // ContextMenuListener methods
    // 
	    
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
    	// Builds the row menu. The group id encodes the action (6 info, 1 ringtone, 2
    	// notification, 3 alarm, 4 share) and the item id encodes the row position, which
    	// onContextItemSelected decodes.
    	if (this.playlist != null && playlist.isValidIndex(position)) {
	    	AudioItem item = this.playlist.getItem(position);
	    	if (item != null) {
	    		menu.setHeaderTitle(item.title);
	        	// Track info is only offered when the row has an item.
	        	menu.add(6, position, 0,
	        			R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	
	    	// Ringtone entries additionally require telephony, matching the check in
	    	// setRingtoneForItem.
	    	if (ringtoneEnabled && hasTelephony()) {
	    		menu.add(1, position, 0,
	    				R.string.audio_context_menu_ringtone);
	    	}
	    	
	    	if (notificationSoundEnabled) {
	    		menu.add(2, position, 0,
	    				R.string.audio_context_menu_notification_sound);
	    	}
	    	
	    	if (alarmSoundEnabled) {
	    		menu.add(3, position, 0,
	    				R.string.audio_context_menu_alarm_sound);
	    	}
	    	
	    	if (shareEnabled) {
	    		menu.add(4, position, 0,
	    				R.string.audio_context_menu_share);
	    	}
    	}    	
    }
    
    /**
     * Decodes the row from the item id and the action from the group id set in
     * onCreateContextMenu; handled actions return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// An item id of -1 is not a row, so it goes to the base class.
    	int position = item.getItemId();
    	if (position == -1) {
    		return super.onContextItemSelected(item);
    	}
    	
        switch (item.getGroupId()) {
        // Saves the item and opens the progress dialog; onPrepareDialog for id 3 then starts the
        // right fetch.
        case 6:
        	// track info
			if (playlist != null) {
				AudioItem info = playlist.getItem(position);
				if (info != null) {
					// save the item
					trackInfoItem = info;

					// show the dialog
					showDialog(3);
				}
			}
			break;
        // Each sound action proceeds only if its feature flag is on, and goes through the
        // write-settings request first when that access is missing.
        case 1:
        	// ringtone
    		if (this.ringtoneEnabled) {
    			if (canWriteSystemSettings()) {
    				handleRingtoneRequest(1, position);
    			} else {
    				requestWriteSettingsPermission(1, position);
    			}
    		}
        	break;
        case 2:
        	// notification sound
    		if (notificationSoundEnabled) {
    			if (canWriteSystemSettings()) {
    				handleRingtoneRequest(2, position);
    			} else {
    				requestWriteSettingsPermission(2, position);
    			}
    		}
        	break;
        case 3:
        	// alarm sound
    		if (alarmSoundEnabled) {
    			if (canWriteSystemSettings()) {
    				handleRingtoneRequest(3, position);
    			} else {
    				requestWriteSettingsPermission(3, position);
    			}
    		}
        	break;
        // Shares the row's text from buildNowPlayingText as plain text, with a station-name
        // fallback for empty text and toasts when the playlist or item is missing.
        case 4:
        	// share
    		if (shareEnabled) {
    			Intent intent = null;
    			
    			if (playlist != null) {
    				AudioItem item1 = playlist.getItem(position);
    				
    				if (item1 != null) {
        				String text = buildNowPlayingText(item1);
    					
        				if (text.length() == 0) {
        					text = getString(R.string.listening_to,
        							StationNames.getName(Radio261474.this, stationId)); 
        				}
    					
                    	intent = new Intent(Intent.ACTION_SEND);
                    	intent.setType("text/plain");
                    	intent.putExtra(Intent.EXTRA_TEXT, text);
    				} else {
    		        	Toast.makeText(Radio261474.this, R.string.error_could_not_get_selected_item,
    		        			Toast.LENGTH_LONG).show();
    				}
    			} else {
    	        	Toast.makeText(Radio261474.this, R.string.error_no_playlist,
    	        			Toast.LENGTH_LONG).show();
    			}
    			
    			if (intent != null) {					
            		startActivity(intent);
    			}
    		}
        	break;
        // Downloads only downloadable, non-live items, directly through the bound cache service or
        // by starting AudioCacheService with a DOWNLOAD intent without autoplay.
        case 12:
        	// download
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
					// A null cache service means it is not bound, so the request goes through an
					// intent instead.
					if (audioCacheService == null) {
		    		    // start the download service
						Intent serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
		    		    serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item1.uri);
		    		    serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
		    		    startService(serviceIntent);
					} else {
						audioCacheService.download(item1.uri);
					}
				}
			}
        	break;
        // Downloads the row and has the cache service fire a PLAY pending intent once the download
        // completes.
        case 11:
        	// play downloaded track
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
					// Each pending intent gets its own request code from RequestCodes.next(),
					// because intents that differ only in extras would otherwise map to the same
					// PendingIntent.
					int requestCode = RequestCodes.next();

					// start play service after download completes
					Playlist currentPlaylist = playlist;
					// The title travels only when non-empty.
					String title = item1.title;
					// The PLAY intent carries the row, the player type, the playlist id and the
					// manager's action prefix so the service can find the right list.
					Intent serviceIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null,
							this, AudioService.class);
					serviceIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
					serviceIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						serviceIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					serviceIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio261474_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						serviceIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
					}

					// playlist reload intent
					Intent serviceIntent2 = Radio261474_PlaylistManager.createLoadIntent(this,
							"Radio261474_playlist.json");
					// Attaches a pending LOAD request for the saved playlist file, so the service
					// can reload the list if it no longer has it.
					serviceIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									serviceIntent2, 0));
					
					// convert the intent to a pending intent
					PendingIntent action = PendingIntent.getService(this, requestCode,
							serviceIntent, 0);
					// Without a pending intent the download is not started and an error toast is
					// shown.
					if (action != null) {
						// Autoplay is requested both through the intent extras and through
						// downloadItem's arguments, depending on whether the cache service is
						// bound.
						if (audioCacheService == null) {
							// start the download service
							serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", item1.uri);
							serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", action);
							startService(serviceIntent);
						} else {
							audioCacheService.downloadItem(
									item1.uri, false, true, action);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Radio261474.this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}		    		    
				}
			}
    		break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
        	// cancel the download of the track
			if (this.playlist != null && audioCacheService != null) {
				AudioItem item1 = this.playlist.getItem(position);
				if (item1 != null) {
					audioCacheService.cancelDownload(item1.uri);
				}
			}
			break;
        // Deletes the cached copy directly or through a DELETE intent when the cache service is
        // not bound.
        case 19:
        	// delete downloaded track
			if (this.playlist != null) {
				AudioItem item1 = this.playlist.getItem(position);
				if (item1 != null) {
					if (audioCacheService == null) {
	    		    	Intent serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE",
	    		    			null, getApplicationContext(), AudioCacheService.class);
	    		    	serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI",
	    		    			item1.uri);
	    		        startService(serviceIntent);
					} else {
						audioCacheService.deleteItem(item1.uri);
					}
				}
			}
			break;
        // Resets a row's saved progress to 0, stopping playback first when it is the row the
        // service is playing.
        case 18:
        	if (audioService != null && playlist != null) {
        		boolean modified = false;
        		// Only the track that this service is currently playing is stopped before its
        		// progress is reset. Any other row just has its progress reset to 0.
        		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        			audioService.playerType = 3;
        			audioService.setAutoPlay(false);

        			audioService.stopPlayback();

        			if (audioCacheService != null) {
        				audioCacheService.setItemProgress(
        						playlist.getUri(position), 0);
        			}

        			modified = true;
        		} else if (audioCacheService != null) {
        			audioCacheService.setItemProgress(
        					playlist.getUri(position), 0);

        			modified = true;
        		}

        		// The list is redrawn only if a progress value was actually reset.
        		if (modified) {
        			RecyclerView.Adapter adapter =
        					recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		}
        	}
        	break;
        // Pause and stop apply only to the row that is current in the service's copy of this
        // playlist.
        case 16:
        	// pause track
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// start pause service
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						Radio261474.this, audioService.getClass());
				startService(serviceIntent);
			}    		    
        	break;
        case 17:
        	// stop track
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// start stop service
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						Radio261474.this, audioService.getClass());
				startService(serviceIntent);
			}    		    
        	break;
        // Both actions start the row through playTrack.
        case 14:
        case 15:
    		// start new player
        	playTrack(position);

        	getEventName();
        	getActivityTitleForAnalytics();
        	break;
        // Unknown groups go to the base class; every other group returns true.
        default:
        	return super.onContextItemSelected(item);
        }

        return true;
    }
    
    //
    // AndromoActivity methods
    //

	@Override
	public void onDelayedAdLoad() {
		// Runs the base class's delayed ad handling first, then loads the banner.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running track-info fetch and drops references; unbinding and unregistering happen
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		// cancel(true) also interrupts the task's thread if it is running.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
    
	/**
	 * Reads the player type, binds to AudioService once, registers the three receivers, then
	 * refreshes the controls.
	 */
	@Override
    public void onStart() {
    	super.onStart();

    	// get the player type and other service settings
    	playerType = PodcastPreferences.getPlayerType(this);    	
    	
    	// bind to the service
		if (!serviceBound && !bindRequested) {
			// Binds with a START action intent; bindRequested stays set until onStop so repeated
			// calls do not bind twice.
			bindRequested = true;
			Intent i = new Intent(
					"com.teldalio.musicradio.audio.action.START", null,
					Radio261474.this, AudioService.class);
			// The player type extra matches the value 3 set on the service elsewhere.
			i.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}		
		
        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service.
        if (audioServiceReceiver == null) {
        	// register for AudioService broadcasts
        	IntentFilter audioServiceReceiverFilter =
        			new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
        	audioServiceReceiverFilter.addAction(
        			"com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	audioServiceReceiverFilter.addAction(
        			"com.teldalio.musicradio.broadcast.POSITION_CHANGED");
        	audioServiceReceiverFilter.addAction(
        			"com.teldalio.musicradio.broadcast.TRACK_CHANGED");
        	audioServiceReceiverFilter.addAction(
        			"com.teldalio.musicradio.broadcast.ERROR");
        	// The filter also lists the DEFAULT category.
        	audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver,
                    audioServiceReceiverFilter);
            }
        }
                
        // Listens for the ringtone-set and error broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
        	// register for SetRingtoneService broadcasts
        	IntentFilter setRingtoneReceiverFilter =
        			new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
        	setRingtoneReceiverFilter.addAction(
        			"com.teldalio.musicradio.SetRingtoneService.ERROR");
        	setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(setRingtoneReceiver,
                    setRingtoneReceiverFilter);
            }
        }        

		// Listens for load, not-loaded, save, expand and error broadcasts from this station's
		// PlaylistManager.
		if (playlistManagerReceiver == null) {
	    	// register for Radio261474_PlaylistManager broadcasts
			IntentFilter playlistManagerReceiverFilter =
					new IntentFilter("com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverFilter.addAction(
					"com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverFilter.addAction(
					"com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverFilter.addAction(
					"com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverFilter.addAction(
					"com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver,
            			playlistManagerReceiverFilter);
            }
		}            
        // Updates the controls now; if the bind has not completed, onServiceConnected updates them
        // again.
        updatePlaybackUi();
	}    
    
	/**
	 * Saves the playlist, cancels the cache task, unbinds, unregisters the receivers and stops the
	 * refresh animation.
	 */
	@Override
    public void onStop() {
    	super.onStop();
    	
		//
		// save the playlist only if it can be expanded
		//
		
		if (playlistExpandable &&
				!Radio261474_PlaylistManager.isSaving(Radio261474.this)) {
	    	// Saving is skipped while a save is already running.
	    	savePlaylistToFile();
		}
		
		// cleanup pending task
		if (cacheSyncTask != null) {
			// cancel(true) also makes the task's loop stop at its next isCancelled check.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		} 

    	// Unbinding only happens when the connection completed.
    	if (serviceBound) {
			unbindService(audioServiceConnection);
			// Both flags are cleared so the next onStart binds again.
			bindRequested = serviceBound = false;
	    }
    	
        // Receivers are unregistered and cleared so onStart can register fresh ones.
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }        
		
		// unreference the player controls
    	trackTitleView = null;
    	// Clearing these makes the helpers look the views up again; trackTitleView being null also
    	// makes updatePlaybackUi rewrite the title.
    	seekBar = null;
    	
    	// The animation is stopped, and its deferred start is cleared as well.
    	stopRefreshAnimation();
    }
	
	/**
	 * Saves the dialog, title and menu state under the keys that onCreate reads back.
	 */
	@Override
    public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// A non-null item means a fetch is running; saving it makes onCreate treat the dialog as
		// showing.
		if (this.trackInfoItem != null) {
			// save the track info item
			state.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		
		// save the last failed html
		state.putString("LastBad7Html", lastBadHtml);
		
		// if the track dialog is open, save the scroll position
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is saved only while dialog 2 is showing; otherwise onCreate restores
		// 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {            
                // remember this scroll Y position for orientation change
        		this.trackInfoScrollY = scrollView.getScrollY();
                        		
        		// The offset is also kept in the field, where onPrepareDialog reads it.
        		state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
		}

		// All fields are written, even null ones, so onCreate gets null for any value never set.
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);			
		
		// save the toolbar state
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Lets onCreate put the same status text back on the title.
		state.putString("StatusText", statusText);			
	}
		
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}    
	
	@Override
    public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position and current track each time the activity leaves the foreground.
	 */
	@Override
    public void onPause() {
		super.onPause();

		// save the list position and current track
		savePlaybackState();

		// Cleared here and set again in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	/**
	 * When coming back from stopped, an expandable playlist is refreshed according to the
	 * manager's last recorded status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are saved and reloaded, so non-expandable ones skip this.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio261474_PlaylistManager.readStatus(this);
			// A status of EXPANDED runs the expansion again and skips the load.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			// A status of SAVED reloads the saved file if it is older than 24 hours.
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change is retaining this instance.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	//
	// Dialog support
	//
	
	@Override
	protected Dialog onCreateDialog(int id) { 
		// Id 2 is the track-info dialog, and id 3 the progress dialog shown while info is fetched.
		ProgressDialog trackInfoGettingDialog;
		
        switch (id) {
        case 2:
        	// The inflated view is kept so onPrepareDialog and onSaveInstanceState can find its
        	// child views.
        	this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(
					this)
        		 .setTitle(R.string.track_info_dialog_title)
        		 .setView(this.trackInfoView)
				 .setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						// Both closing the dialog with OK and cancelling it end the showing state,
						// so rotation does not reopen it.
						public void onClick(DialogInterface dialog, int which) {
							Radio261474.this.showingTrackInfo = false;
						}
					}
				)
				 .setOnCancelListener(new DialogInterface.OnCancelListener() {
					 public void onCancel(DialogInterface dialog) {
						 Radio261474.this.showingTrackInfo = false;
					 }
				 }
        		)
				 .create();
        // Indeterminate spinner; cancelling it stops the fetch.
        case 3:
            trackInfoGettingDialog = new ProgressDialog(this);
            trackInfoGettingDialog.setMessage(getString(R.string.getting_track_info));
            trackInfoGettingDialog.setIndeterminate(true);           
            trackInfoGettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
            		// cancel the track info task, if running
            		if (trackInfoTask != null) {
			            // Cancels the fetch and clears trackInfoItem, so a rotation does not
			            // restart it.
			            trackInfoTask.cancel(true);
			            trackInfoTask = null;
			            
            			trackInfoItem = null;			            
            			// Removing the dialog makes the next showDialog(3) build a new one.
            			removeDialog(3);
            		}
            	}
            });
            return trackInfoGettingDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

	/**
	 * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the fetch that will later
	 * open dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        
        // update track info dialog
        
        if (id == 2) {
        	// The view is filled only while the dialog is meant to be showing.
        	if (showingTrackInfo) {
        		if (trackInfoView != null) {
        			// title
            		TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            		// An empty or missing title shows the track_has_no_title string.
            		if (tv != null) {
            			tv.setText(trackInfoTitle != null &&
            					trackInfoTitle.length() > 0 ?
            							trackInfoTitle :
            							getString(R.string.track_has_no_title));
            		}
            		
            		// artist
            		View heading = trackInfoView.findViewById(R.id.artist_heading);
            		View line = trackInfoView.findViewById(R.id.artist_line);
            		tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            		
            		// Each section (artist, album, year, shoutcast, description) shows its
            		// heading, divider and text only when its value is non-empty, and hides all
            		// three otherwise.
            		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            			if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.VISIBLE);
            			}            			
                		if (tv != null) {
                			tv.setText(trackInfoArtist);
                			tv.setVisibility(View.VISIBLE);
                		}                		
            		} else {
            			if (heading != null) {
            				heading.setVisibility(View.GONE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.GONE);
            			} 
            			
                		if (tv != null) {
                			tv.setVisibility(View.GONE);
                		}
            		}
            		
            		// album
            		heading = trackInfoView.findViewById(R.id.album_heading);
            		line = trackInfoView.findViewById(R.id.album_line);
            		tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            		
            		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            			if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.VISIBLE);
            			}            			
                		if (tv != null) {
                			tv.setText(trackInfoAlbum);
                			tv.setVisibility(View.VISIBLE);
                		}                		
            		} else {
            			if (heading != null) {
            				heading.setVisibility(View.GONE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.GONE);
            			} 
            			
                		if (tv != null) {
                			tv.setVisibility(View.GONE);
                		}
            		}
            		
            		// year
            		heading = trackInfoView.findViewById(R.id.year_heading);
            		line = trackInfoView.findViewById(R.id.year_line);
            		tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            		
            		if (trackInfoYear != null && trackInfoYear.length() > 0) {
            			if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.VISIBLE);
            			}            			
                		if (tv != null) {
                			tv.setText(trackInfoYear);
                			tv.setVisibility(View.VISIBLE);
                		}                		
            		} else {
            			if (heading != null) {
            				heading.setVisibility(View.GONE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.GONE);
            			} 
            			
                		if (tv != null) {
                			tv.setVisibility(View.GONE);
                		}
            		}
            		
            		// shoutcast metadata
            		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            		line = trackInfoView.findViewById(R.id.shoutcast_line);
            		tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            		
            		// The shoutcast section shows the stream-status lines built by showTrackInfo.
            		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            			if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.VISIBLE);
            			}            			
                		if (tv != null) {
                			tv.setText(trackInfoShoutcast);
                			tv.setVisibility(View.VISIBLE);
                		}                		
            		} else {
            			if (heading != null) {
            				heading.setVisibility(View.GONE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.GONE);
            			} 
            			
                		if (tv != null) {
                			tv.setVisibility(View.GONE);
                		}
            		}
	            		
            		// description
            		heading = trackInfoView.findViewById(R.id.description_heading);
            		line = trackInfoView.findViewById(R.id.description_line);
            		tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            		
            		// When a description exists, the saved scroll offset is also restored.
            		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            			if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.VISIBLE);
            			}            			
                		if (tv != null) {
                			tv.setText(trackInfoDescription);
                			tv.setVisibility(View.VISIBLE);

                			// restore the scroll position when it's ready
            				
                            final ScrollView scrollView = 
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll position only applies when there is text to scroll.
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                		}                		
            		} else {
            			if (heading != null) {
            				heading.setVisibility(View.GONE);
            			}
            			
            			if (line != null) {
            				line.setVisibility(View.GONE);
            			} 
            			
                		if (tv != null) {
                			tv.setVisibility(View.GONE);
                		}
            		}            		
            	}            	
        	}
        } else if (id == 3) {
       		// Chooses the fetch by item kind: live streams query stream status, bundled assets
       		// read local metadata, and anything else reads remote metadata. Every path ends by
       		// removing this progress dialog.
       		final AudioItem info = trackInfoItem;
        	
            // With no item, the branch at the end removes the dialog.
            if (info != null) {
            	// Live streams have no tags to read, so the stream server's status is queried
            	// instead.
            	if (info.type.isLiveStream()) {
            		// query the stream server status unless it already failed for this stream
            		if (isNewBadHtml(info.uri)) {
            			// Re-storing the item keeps the fetch marked in progress for
            			// onSaveInstanceState.
            			trackInfoItem = info;
            			// The listener records a failure before showing the dialog, so the next
            			// request for this stream skips the query.
            			StreamInfoTask2 statusTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {
            				@Override
            				public void onStreamStatus(StreamStatus streamStatus) {
            					if (streamStatus == StreamStatus.empty()) {
            						// An empty status marks this URI as failed, so isNewBadHtml
            						// returns false for it next time.
            						lastBadHtml = info.uri;
            					}
            					showTrackInfo(info, streamStatus);
            				}
            			});
            			trackInfoTask = statusTask;
            			// The stream URI is passed to the task as its argument.
            			statusTask.execute(info.uri);
            			return;
            		}

            		// A stream that already failed opens the dialog immediately with just its
            		// title.
            		showTrackInfo(info, StreamStatus.empty());
            		return;
            	}

            	trackInfoItem = info;
            	// The listener clears the in-progress state at once and posts the dialog swap to
            	// the main thread through the handler.
            	TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
            		@Override
            		public void onTrackInfo(final String title, final String album, final String artist, final String year) {
            			trackInfoTask = null;
            			trackInfoItem = null;

            			// The fields and dialogs are only touched on the main thread through the
            			// handler.
            			if (handler != null) {
            				handler.post(new Runnable() {
            					public void run() {
            						// An empty title tag falls back to the playlist item's, so
            						// the dialog always has a title and description.

            						removeDialog(3);

            						trackInfoTitle = title.length() > 0 ? title : info.title;
            						trackInfoArtist = artist;
            						trackInfoAlbum = album;
            						trackInfoYear = year;
            						trackInfoShoutcast = "";
            						trackInfoDescription = info.description;
            						trackInfoScrollY = 0;
            						showingTrackInfo = true;
            						showDialog(2);
            					}
            				});
            			}
            		}
            	};

            	// Bundled files are opened as asset file descriptors and passed to AssetInfoTask.
            	if (info.isAsset()) {
            		// read the metadata of the bundled file
            		AssetInfoTask assetTask = new AssetInfoTask(infoListener);
            		trackInfoTask = assetTask;
            		try {
            			String fileName = info.uri;
            			String folder = playlist != null ? playlist.folder : null;
            			// The asset path is prefixed with the playlist folder when one is set.
            			// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
            			String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            			assetTask.execute(getAssets().openFd(path));
            			return;
            		} catch (IOException e) {
            			e.printStackTrace();
            			trackInfoTask = null;
            			trackInfoItem = null;
            			if (handler != null) {
            				handler.post(new Runnable() {
            					public void run() {
            						removeDialog(3);
            					}
            				});
            			}
            			return;
            		}
            	}

            	// read the metadata of the remote file
            	StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
            	// Anything else is read from its URI by StreamInfoTask.
            	trackInfoTask = remoteTask;
            	remoteTask.execute(info.uri);
            	return;
            }

            // No item to query, so only the progress dialog is removed.
            if (handler != null) {
            	handler.post(new Runnable() {
            		public void run() {
            			removeDialog(3);
            		}
            	});
            }
        }		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) { 
	        } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
	        } 
		}
	}
	
	/**
	 * Takes over playlists produced by the PlaylistManager: a loaded or expanded list replaces the
	 * local one and is synced to the service; a failed load triggers expansion; an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before the local playlist is replaced: true when the service has no
	        	// playlist or holds the same list as the old one.
	        	boolean playlistMatch = (audioService != null &&
	        			(audioService.getPlaylist() == null ||
	        			audioService.getPlaylist().isSameAs(playlist)));

	        	// The modes are read before playlist is replaced, so the shuffle mode comes from
	        	// the previous list (or the service, or SEQUENTIAL) and repeat is always OFF.
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	
	    		// The manager publishes its result as its current playlist.
	    		Playlist loadedPlaylist = Radio261474_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null) {
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;

	    			// Keeps the service's current track position when it is playing this list.
	    			syncServicePlaylist(playlist);

	    			// refresh the view
	        		refreshPlaylistView();

	        		// save immediately instead of when app stops
	        		savePlaylistToFile();

	        		// sync playlist to audio service
	        		if (playlistMatch) {
						// A service that had no playlist, or the same one, is pointed at the new
						// instance.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
		         	}
	    			
	    			// refresh the track display
	    			updatePlaybackUi();
	    			
	    			// Restarts blinking if the service is paused on this list.
	    			if (audioService != null && isCurrentPlaylistPlaying()
	    					&& audioService.getState() == AudioService.PlaybackState.Paused) {
	    				startBlinking();
	    			}
	    		}					
			} else if ("com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built by expansion instead.
				expandPlaylist();
			} else if ("com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same handling as a load, except the playlist is not saved here, since expansion
	        	// was asked to save, and the refresh animation is stopped.
	        	boolean playlistMatch = (audioService != null &&
	        			(audioService.getPlaylist() == null ||
	        			audioService.getPlaylist().isSameAs(playlist)));

	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	
	    		Playlist loadedPlaylist = Radio261474_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null) {
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;

	    			syncServicePlaylist(playlist);

	    			// refresh the view
	        		refreshPlaylistView();

	        		// sync playlist to audio service
	        		if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
		         	}
	    		}

	        	// The animation stops even if no playlist came back.
	        	stopRefreshAnimation();
	        } else if ("com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.teldalio.musicradio.Radio261474.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
	        	// IllegalArgumentException for any other string.
	        	String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
	        	
	        	if (status != null) {
	        		// Only ERROR_EXPANDING has an effect here, and it stops the refresh animation.
	        		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	        	
	        		switch (playlistStatus) {
	        		case ERROR_EXPANDING:
	        			// stop expanding on error
	        			stopRefreshAnimation();
	        			break;
	        		default:
	        			break;
	        		}
	        	}
	        }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	
	/**
	 * Mirrors audio-service broadcasts onto the controls, but only while the service holds this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
	    	// Broadcasts about another playlist are ignored entirely.
	    	if (!isCurrentPlaylistPlaying()) {
	    		return;
	    	}

	    	// The STATE extra must name an AudioService.PlaybackState, or valueOf throws; each
	    	// state sets the title, buttons, blinking and progress, and the list is redrawn
	    	// afterwards.
	    	if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateString = intent.getStringExtra(
	        			"com.teldalio.musicradio.extra.STATE");
	        	intent.getIntExtra(
	        			"com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
	        	
	        	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
	        	
	        	switch (state) {
	        	// Preparing shows the pause button and resets the progress to 0 while the track
	        	// loads.
	        	case Preparing:
	        		if (audioService != null) {
	    				setTrackTitle(audioService.getNowPlayingText());
	        		}
	        		
	        		updatePlayPauseButtons(true);
	        		
	        		stopBlinking();
	        		
        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}
        			
    				setCurrentTime("0:00");
	        		break;
	        	// Stopped resets progress and buttons and blanks the title unless it is the
	        	// no_track text.
	        	case Stopped:
	        		resetProgress();
					updatePlayPauseButtons(false);					
					
					stopBlinking();
					
					// The title is blanked only when it holds something other than the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// clear the ready text
						setTrackTitle("");
					}						
					
	        		break;
	        	// Playing refreshes the title, time and buttons and stops blinking.
	        	case Playing:
	        		// update track title, time display, and play/pause buttons
					updatePlaybackUi();
					
					updatePlayPauseButtons(true);
					
					stopBlinking();
					
					break;
	        	// Paused shows the play button and starts blinking the time display.
	        	case Paused:
	        		updatePlayPauseButtons(false);
	        		
	        		startBlinking();
	        		
	        		break;
	        	default:
	        		break;
	        	}	        	
				
	    		// The list is redrawn so rows can reflect the new state.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}	        	
	        } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra defaults to 0 and updates the seek bar (when present)
				// and the time display.
				if (seekBar != null) {
		    		int position = intent.getIntExtra(
		    				"com.teldalio.musicradio.extra.SEEK_POSITION", 0);
		    		
	    			seekBar.setProgress(position);
	    			setCurrentTime(TimeFormatter.format(position));
				} else {
		    		int position = intent.getIntExtra(
		    				"com.teldalio.musicradio.extra.SEEK_POSITION", 0);
	    			setCurrentTime(TimeFormatter.format(position));
				}
	        } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlayingText = intent.getStringExtra(
	        			"com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
	        	
	        	// An empty or missing text shows no_track; a stopped service with a title other
	        	// than no_track blanks it instead.
	        	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	        		nowPlayingText = getString(R.string.no_track);
	        	} else if (audioService != null) {
	        		if (audioService.getState() == AudioService.PlaybackState.Stopped &&
		    				statusText != null && 
		    				!statusText.equals(getString(R.string.no_track))) {
	        			// clear the ready text
	        			nowPlayingText = "";
	        		}
	        	}
	        	
	        	setTrackTitle(nowPlayingText);	        	    			
	        } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
	        	String status = intent.getStringExtra(
	        			"com.teldalio.musicradio.extra.ERROR_MESSAGE");

	        	// An error message from the service replaces the title; a missing message leaves
	        	// it unchanged.
	        	if (status != null) {
	        		setTrackTitle(status);	    			
	        	}
	        }
	    }
	}
	
	/**
	 * Records the text in statusText even when no title view exists, and shows it on the view once
	 * it is found.
	 */
	private void setTrackTitle(String title) {
		// Kept for saving in onSaveInstanceState and for the no_track comparisons.
		this.statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = ( TextView ) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}		
	}
	
	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the
	 * service is playing, off the main thread, and redraws the list when something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, since doInBackground reads the activity's playlist and
		 * services through it.
		 */
		Radio261474 activity;
	    
	    @Override
		protected Boolean doInBackground(Void... params) {
	    	Playlist currentPlaylist = activity.playlist;
	    	boolean modified = false;
	    	
	    	// Needs both a playlist and a bound cache service.
	    	if (currentPlaylist != null && activity.audioCacheService != null) { 
	    		// get the network state
	    		boolean mobileOn = NetworkState.isConnected();

		    	// With the audio service, the check also tracks playing states and retries queued
		    	// downloads; without it, only pinned and downloaded records are checked.
		    	if (activity.audioService != null) {
			    	// check if the current playlist is playing
		    		boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());

		    		// When the service plays another list, an empty item is used instead; the
		    		// later checks also test playlistMatch.
		    		AudioItem playItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

	    			int count = activity.playlist.size();
	    			// The loop stops early once the task is cancelled.
	    			for (int i = 0; i < count && !isCancelled(); i++) {
		    			AudioItem item = activity.playlist.getItem(i);

		    			if (item != null) {
		    				// determine cached track path
		    				String path = item.uri;
		    				
		    				// check if this item is already playing
		    	        	boolean itemPlaying = item.isSameAs(playItem);

			    			// Only items the cache knows are reconciled.
			    			if (activity.audioCacheService.isItemPresent(path)) {
			    				CacheItem listItem = activity.audioCacheService.getItem(path);

			    				// A pinned record whose file is gone loses its pin. A downloaded
			    				// record gains the pin if its file exists, or falls back to NONE
			    				// if not.
			    				if (listItem.pinned) {
			    					// check for status change
			    					if (!isCachedFile(activity, listItem.fileName)) {
			    						activity.audioCacheService.setItemFlag(path, false);
			    						
				    					modified = true;
			    					}
			    				} else if (listItem.state == CacheItem.CacheState.DOWNLOADED) {
			    					// check for status change
			    					if (isCachedFile(activity, listItem.fileName)) {
			    						activity.audioCacheService.setItemFlag(path, true);
			    					} else {
			    						// reset download status
				    					activity.audioCacheService.setItemState(path,
				    							CacheItem.CacheState.NONE);
			    					}
			    					
			    					modified = true;
			    				}
			    				
			    				// The state read from listItem as fetched before the updates
			    				// above, not reloaded.
			    				CacheItem.CacheState cacheState = listItem.state;

			    				// retry queued downloads when mobile coverage is back
			    				if (mobileOn && cacheState == CacheItem.CacheState.QUEUED) {
			    					// Queued downloads are retried when NetworkState reports a
			    					// connection, for downloadable non-live items only.
			    					if (item.isDownloadable() && !item.type.isLiveStream()) {
			    						activity.audioCacheService.download(item.uri);
			    					}
			    				} else if ((cacheState == CacheItem.CacheState.PLAYING
			    						|| cacheState == CacheItem.CacheState.STREAMING)
			    						&& (!playlistMatch || !itemPlaying)) {
			    					// stop and reset playing status
					    			activity.audioCacheService.setItemState(path,
					    					CacheItem.CacheState.STOPPED);

			    					modified = true;
			    				}
			    			}

			    			// update the playing status of the current item
			    			if (playlistMatch && itemPlaying) {
		    					// The item the service is on becomes STREAMING or PLAYING while
		    					// playing, or PAUSED when paused.
		    					if (activity.audioService.isPlaying()) {
		    						if (activity.audioService.isStreaming()) {
		    							activity.audioCacheService.setItemState(path,
		    									CacheItem.CacheState.STREAMING);
		    						} else {
		    							activity.audioCacheService.setItemState(path,
		    									CacheItem.CacheState.PLAYING);
		    						}
		    					} else {
		    						// Neither playing nor paused, so the item is skipped and
		    						// modified is not set for it.
		    						if (!activity.audioService.isPaused()) {
		    							continue;
		    						}
	    							activity.audioCacheService.setItemState(path,
	    									CacheItem.CacheState.PAUSED);
		    					}

		    					modified = true;
		    				}
		    			}		    				
		    		}		    				
		    	} else {
		    		// look for items that were stopped
	    			int count = activity.playlist.size();
	    			// Without the audio service, only pinned and downloaded records are
	    			// reconciled.
	    			for (int i = 0; i < count && !isCancelled(); i++) {
		    			AudioItem listItem = activity.playlist.getItem(i);

		    			if (listItem != null) {
		    				// determine cached track path
		    				String path = listItem.uri;
			    			
			    			if (activity.audioCacheService.isItemPresent(path)) {
			    				CacheItem cacheItem = activity.audioCacheService.getItem(path);
			    				
			    				// A pinned record whose file still exists needs no change.
			    				if (cacheItem.pinned) {
			    					// check for status change
			    					if (isCachedFile(activity, cacheItem.fileName)) {
			    						continue;
			    					}
			    					activity.audioCacheService.setItemFlag(path, false);
			    				} else {
			    					// Records that are neither pinned nor downloaded are skipped.
			    					if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
			    						continue;
			    					}

			    					// check for status change
			    					if (isCachedFile(activity, cacheItem.fileName)) {
			    						activity.audioCacheService.setItemFlag(path, true);
			    					} else {
			    						// reset download status
				    					activity.audioCacheService.setItemState(path,
				    							CacheItem.CacheState.NONE);
			    					}
			    				}

			    				modified = true;
			    			}
		    			}
	    			}
		    	}
	    	} else if (activity.playlist != null) {
	    		AudioCacheService cacheService = activity.audioCacheService;  
	    	}
	    	
	    	// True when any record changed, which tells onPostExecute to redraw.
	    	return modified;
	    }

		@Override
		protected void onPostExecute(Boolean modified) {
			// onPostExecute runs on the main thread; the list is redrawn only if the task was not
			// cancelled and something changed.
			if (!this.isCancelled() && modified && activity.recyclerView != null) {
	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
			}
		}
		
		@Override
		protected void onCancelled() {
		}	    
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
