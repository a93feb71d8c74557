package com.teldalio.musicradio;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the row click and context menu callbacks of PlaylistAdapter, plus the click handler
 * for the play, pause, stop, prev, next, shuffle and repeat controls.
 */
public class Radio261485 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	
	/**
	 * Background pass that reconciles the cache service's record for each playlist item with the
	 * files on disk and with what the audio service is playing. It returns true when any record
	 * was written, so the list can be redrawn. The activity field must be set before execute,
	 * because every step dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * The owning activity. The task reads the playlist, both services and the track list
		 * through this reference.
		 */
		Radio261485 activity;

		/**
		 * AsyncTask calls onCancelled instead of onPostExecute after cancel, so a cancelled pass
		 * never redraws the list.
		 */
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean produced by doInBackground. The isCancelled check keeps a pass that
			// onStop cancelled from touching the list.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated) {
				if (activity.trackList != null) {
					RecyclerView.Adapter a = activity.trackList.getAdapter();
					if (a != null) {
						// Redraws every row, so all of the changed cache states show at once.
						a.notifyDataSetChanged();
					}
				}
			}
		}		
		
		@Override
		protected Object doInBackground(Object... params) {
			// Set by every setItemFlag or setItemState call, even one that writes the value the
			// record already held.
			boolean updated = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				// The network flag is read once per run, so a network change partway through is
				// not seen until the next run.
				boolean isMobile = NetworkState.isConnected();
				
				if (activity.audioService != null) {
					// isActive means the service is playing this same playlist. Otherwise
					// AudioItem.empty() is used as the current item, so no item takes the
					// current-item branches below.
					boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// isCancelled is checked on every item, so cancel(true) stops a long pass
					// partway through.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							// The item's uri is its key in the cache service.
							String itemId = item.uri;
							boolean itemIsCurrent = item.isSameAs(current);
							if (activity.cacheService.isItemPresent(itemId)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemId);
								if (cacheItem.pinned) {
									// A file counts as present on any network; a pinned entry
									// loses its flag only when the file is missing.
									boolean exists = activity.cachedFileExists(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setItemFlag(itemId, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = activity.cachedFileExists(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemFlag(itemId, true);
										updated = true;
									}
									else {
										activity.cacheService.setItemState(itemId, CacheItem.CacheState.NONE);
										updated = true;
									}
								}
								// state comes from the cacheItem fetched before the writes above.
								// An entry just reset to NONE is therefore still handled under its
								// old state in the checks that follow.
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED entry is downloaded only when isMobile is true and the
								// item is downloadable and not a live stream.
								if (isMobile && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any entry other than the
									// service's current item of this playlist is stale, so it
									// becomes STOPPED.
									if (!isActive || !itemIsCurrent) {
										activity.cacheService.setItemState(itemId, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service. When the service is stopped, the state is left as the steps
							// above set it.
							if (isActive && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(itemId, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										activity.cacheService.setItemState(itemId, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(itemId, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the file checks run, and play states are left
					// as they are.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemId = item.uri;
							if (activity.cacheService.isItemPresent(itemId)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemId);
								if (cacheItem.pinned) {
									boolean exists = activity.cachedFileExists(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setItemFlag(itemId, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = activity.cachedFileExists(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemFlag(itemId, true);
										updated = true;
									}
									else {
										activity.cacheService.setItemState(itemId, CacheItem.CacheState.NONE);
										updated = true;
									}
								}							
							}
						}
					}
				}
			}
			
			// Autoboxed into the Object result that onPostExecute casts back to Boolean.
			return updated;
		}
	}
	
	/**
	 * True while track info dialog 2 should be on screen. It is saved across recreation and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * The lookup started while preparing dialog 3. It is cancelled when that dialog is cancelled
	 * or the activity is destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;				
	/**
	 * The item whose info is being fetched. onSaveInstanceState saves it, and onCreate reads a
	 * saved one as a sign that a lookup was under way.
	 */
	AudioItem trackInfoItem;				
	/**
	 * Text shown by dialog 2, filled by fillStreamInfo or TrackInfoDisplay and saved with the
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of dialog 2's ScrollView. It is captured when the state is saved and applied
	 * again when the dialog is prepared.
	 */
	int trackInfoScrollY;
	View trackInfoView;
	/**
	 * Compared with an item's uri by canWriteSettingsOrIgnore, and saved under the key
	 * LastBad7Html. Being volatile, a write on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must produce. It
	 * decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked together with autoPlayTrack when the playlist and service become ready, and cleared
	 * once auto play has been handled.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the track position kept while a
	 * permission request is out, so the result callbacks can finish the job. -1 in either field
	 * means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Kept so the first fully visible row can be saved and later scrolled back to.
	 */
	private LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * All receivers here are local. They are registered in onStart and unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlayerType playbackSource = PlayerType.STREAM;
	protected RecyclerView trackList;
	/**
	 * -1 until onCreate replaces it with StationNames.getDefaultId. The share actions fall back to
	 * this station's name.
	 */
	int stationId = -1;
	private Playlist playlist;
	/**
	 * The last text set on the title view. It is saved across recreation and compared with
	 * no_track to decide whether a stop should clear the title.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast lastToast = null;
	/**
	 * Overwritten by applyColors, which runs at the end of onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart and playTrack from issuing a second bindService while one is pending. onStop
	 * resets it after unbinding.
	 */
	private boolean bindRequested = false;
	private int toolbarColor;
	/**
	 * Records that a spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean refreshNeeded;
	private boolean cacheConnected;	
	/**
	 * Feature switches for the context menu entries. onContextItemSelected checks them again
	 * before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareVisible = true;
	private TrackInfoLoader cacheWatcher;
	/**
	 * Cached view lookups. progressBar and titleView are set to null in onStop, so they are looked
	 * up again after a restart.
	 */
	private SeekBar progressBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Flipped on every blinker tick to toggle the time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so the
	 * runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * by onServiceConnected or refreshTrackList, whichever first has both a playlist and a
	 * service.
	 */
	int autoPlayTrack = -1;
	
	/**
	 * Builds the share text for an item. It takes the title, then in parentheses whichever of
	 * artist, album and year are non-empty, separated by commas, then the uri if it is shareable.
	 * For title Song, artist Band, no album, year 1999 and a shareable uri u, listening_to is
	 * formatted with "Song (Band, 1999) u". With no title only the uri is used. A null item
	 * formats listening_to with an empty string.
	 */
	private String describeItem(AudioItem item) {
		String describeText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of the three fields is present, so a
				// bare title is never followed by "()".
				if (hasArtist || hasAlbum || hasYear) {
					describeText = title + " (";
					if (hasArtist) {
						describeText += artist;
						if (hasAlbum) {
							describeText += ", " + album;
						}
						if (hasYear) {
							describeText += ", " + year;
						}
					}
					else if (hasAlbum) {
						describeText += album;
						if (hasYear) {
							describeText += ", " + year;
						}
					}
					else if (hasYear) {
						describeText += year;
					}
					describeText += ")";
				}
				else {
					describeText = title;
				}

				if (item.hasShareableUri()) {
		        	String url = item.uri;
		        	// The title is always in describeText here, so a space always separates it
		        	// from the url.
		        	if (describeText.length() > 0) {
		        		describeText += " ";
		        	}
		        	describeText += url;
		        }
			}
	        else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					describeText = item.uri;
				}
	        }
		}
		
		return getString(R.string.listening_to, describeText);		
	}
	
	/**
	 * Stores type and pos as pending, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
	 * already granted, applies the sound at once. Each permission request uses type as its request
	 * code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to a ringtone type.
	 */
	private void setAsSoundWithPermission(int type, int pos) {
		pendingRingtoneType = type;
		pendingTrackIndex = pos;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        // When the system says a rationale is due, the explanation dialog comes first and the
	        // request is sent only on OK. Any other button, or cancelling, clears the pending
	        // values.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	showPermissionDialog(
	        			getString(R.string.file_save_permission_request),
	        			new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int which) {
	        					switch (which) {
	        					case DialogInterface.BUTTON_POSITIVE:
	        						ActivityCompat.requestPermissions(Radio261485.this,
	        				                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
	        						break;
	        					case DialogInterface.BUTTON_NEGATIVE:
	        					default:
	        						pendingRingtoneType = -1;
	        						pendingTrackIndex = -1;
	        						break;
	        					}
	        				}
	        			},
	        			new DialogInterface.OnCancelListener() {
	        				@Override
	        				public void onCancel(DialogInterface dialog) {
	        					pendingRingtoneType = -1;
	        					pendingTrackIndex = -1;
	        				}
	        			}
	        	);
	        }
	        else {
	            // No rationale is due, so the system dialog is shown at once. The pending values
	            // stay set for onRequestPermissionsResult.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
	        }
		}
		else {
			// Menu groups 1, 2 and 3 map to ringtone, notification and alarm sounds.
			switch (type) {
			case 1:
				setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(pos, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared only after a direct set. While a request is outstanding they stay set for
			// the result callback.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the oldest saved copy to accept. The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that
	 * follow are handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261485.PlaylistManager.action.LOAD",
				null, this, Radio261485_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261485_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);			
	}

	/**
	 * On connect, this takes the service from the binder, refreshes the now-playing views and
	 * reconciles playlists. An empty service playlist receives this one; a service playlist that
	 * is the same as this one replaces the local copy; any other playlist is left playing. A
	 * pending auto play runs last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder binder) {
        	 // The later null checks cover a serviceRef that yields null.
        	 audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        	 serviceBound = true;

        	 updateNowPlaying();
        	 if (audioService != null) {
        		 boolean isActive = isPlaybackActive();
        		 if (isActive) {
        			 AudioService.PlaybackState state = audioService.getState();
        			 if (state == AudioService.PlaybackState.Paused) {
        				 // A paused service shows a blinking time label, so the blinker is
        				 // started.
        				 if (blinker != null) {
        					 blinker.start();
        				 }
        			 }
        		 }
        	 }
        	 
        	 if (playlist != null && audioService != null) {
        		 Playlist servicePlaylist = audioService.getPlaylist();
        		 // A service with no playlist, or an empty one, is given this activity's playlist,
        		 // with auto play off.
        		 if (servicePlaylist == null || servicePlaylist.size() == 0) {
        			 audioService.setPlaylist(playlist);
    				 audioService.playerType = 3;
    				 audioService.setAutoPlay(false);        			 
    			 }
        		 else if (playlist.isSameAs(servicePlaylist)) {
        			 // Taking the service's own instance means the adapter and the service point
        			 // at one Playlist object, so a current-index change in either shows in both.
        			 playlist = servicePlaylist;
        			 
        			 audioService.playerType = 3;
        			 audioService.setAutoPlay(false);

        			 PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        			 if (adapter != null) {
        				 adapter.setPlaylist(servicePlaylist);
        			 }
        		 }
        		 
        		 // A pending autoPlayTrack starts only if the service is stopped, or paused on a
        		 // different playlist. It is consumed either way, so a later reconnect does not
        		 // start it again.
        		 if (autoPlayTrack >= 0) {
        			 if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
        				 playTrack(autoPlayTrack);
        			 }
        			 autoPlayTrack = -1;
        			 autoPlayFirst = false;
        		 }
        		 else if (autoPlayFirst) {
        			 playTrack(0);
        			 autoPlayFirst = false;
        		 }
        	 }
         }
         
         @Override
         public void onServiceDisconnected(ComponentName name) {
        	 // audioService keeps its last reference; only the bound flag changes.
        	 serviceBound = false;
         }
	};
	
	/**
	 * The binder's service becomes cacheService. When present, the context menu's download, delete
	 * and progress actions call it directly instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder binder) {
        	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheConnected = true;

            cacheService.changeCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Radio261485_cache.dat");
         }
         
         @Override
         public void onServiceDisconnected(ComponentName name) {
			// cacheService is not cleared here, so later calls still reach the last instance.
			cacheConnected = false;
			cacheWatcher = null;
         }
	};
	
	/**
	 * Records the text in statusText even when there is no title view, so it can still be saved
	 * and restored.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Looks up time_current on first use and does nothing if the layout lacks it.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}
	
	/**
	 * Each tick flips the time label between visible and invisible, which makes it blink while
	 * playback is paused. Callers stop the blinker and force the label VISIBLE when playback
	 * resumes or stops.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				}
				else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});	
	
	/**
	 * Reads the service position once and, while the service plays, posts itself again after 1000
	 * ms, so the loop ends by itself when playback stops. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the view's queue runs the next tick on the UI thread.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Used when no seek bar was found; only the time label is updated.
						timeView.postDelayed(progressUpdater, 1000);
					}					
				}
			}
		}
	};
	
	/**
	 * Called with the stream status from the live-stream lookup. It clears the lookup state and
	 * posts to the UI thread, where the progress dialog is removed, the fields are filled, and
	 * dialog 2 is shown scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus status) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					canWriteSettingsOrIgnore(item.uri);
				}
			});
		}
	}
	
	/**
	 * With a stream status, the title gains two line breaks and the status description, for
	 * example "Radio" + sep + sep + "Live now". StreamStatus.empty() is treated like a null status.
	 * Artist, album and year are always blanked for streams.
	 */
	private void fillStreamInfo(AudioItem item, StreamStatus status) {
		String shoutcast;
		if (status != null && status != StreamStatus.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = status.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + status.getSongTitle()
					: item.title;
			// Five lines joined by the platform line separator: online or offline, current and
			// unique listeners, peak, maximum, then bitrate. A non-zero online value selects the
			// online text.
			shoutcast = 
				getString(status.online != 0
						? R.string.metadata_status_online
						: R.string.metadata_status_offline)
					+ lineSep
				+ getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
					+ lineSep
				+ getString(R.string.metadata_peak_listeners, status.peakListeners)
					+ lineSep
				+ getString(R.string.metadata_max_listeners, status.maxListeners)
					+ lineSep
				+ getString(R.string.metadata_bitrate, status.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Resolves the cached file name through the cache service. It returns false when the service
	 * is not connected or the name is null or empty, so no File is built from an empty path.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}
	
	/**
	 * Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was saved.
	 * getPreferences uses this activity's own file, separate from getAppPreferences.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}	

	/**
	 * Runs on pause and before a refresh. It stores the first fully visible row, plus the
	 * playlist's playback state and current index when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example in an empty list, and is
			// stored as row 0.
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}

			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be killed.
					editor.commit();
				}
			}
		}
	}

	/**
	 * -1 means no color was supplied. The accent then comes from the toolbar theme's text color,
	 * or keeps its old value when the theme attribute is missing. secondaryColor is derived from
	 * the accent through the same theme. The play, pause and stop icons and the title and time
	 * text are then recolored.
	 */
	private void applyColors(int newColor) {
		if (newColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme); 
			if (themeId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeId);
				accentColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else {
			accentColor = newColor;
		}
		secondaryColor = accentColor;

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getAccentColor(themedContext, accentColor);
		}		

		// Update UI elements
		ImageView image;
		TextView text;

		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			// SRC_IN keeps the icon's shape and fills it with the accent color.
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Gives the manager a playlist built without tracks, carrying this list's name and modes, then
	 * asks it to expand the track resources into it and save the result to the JSON file. The
	 * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.teldalio.musicradio.Radio261485.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio261485_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio261485/radio_playlist_11";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// Set as the manager's static current playlist before startService, so it is in place when
		// the EXPAND intent is handled.
		Radio261485_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261485_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261485_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261485_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261485_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261485_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
		showRefreshAction();		
	}	
	
	/**
	 * Creates the adapter on first use, or hands the current playlist to the existing one,
	 * restores the saved scroll row, then handles any pending auto play.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio261485));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			Playlist serviceList;
			boolean isActive;
			if (autoPlayTrack >= 0) {
				serviceList = audioService.getPlaylist();
				isActive = playlist.isSameAs(serviceList);
				// Starts the requested track only if the service is stopped, or paused on another
				// playlist. autoPlayTrack is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				serviceList = audioService.getPlaylist();
				isActive = playlist.isSameAs(serviceList);
				if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
					playTrack(0);
				}
			}
			else {
				// Without pending auto play, the method returns before autoPlayFirst is touched.
				return;
			}			
			autoPlayFirst = false;			
		}
	}

	/**
	 * Takes the mode from the local playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * A shared file named after AudioActivity. Shuffle and repeat choices are stored in it under
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		final SharedPreferences preferences = getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
		return preferences;	
	}
	
	/**
	 * Applies the mode to both the local and the service playlist, which may be separate objects,
	 * and stores the mode's name. shuffleMode must not be null, because name() is called on it. A
	 * null or empty toast shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * Goes through the service's setRepeatMode, but writes the local playlist's field directly.
	 * The mode's name is stored and the toast shown as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the local current index. Then, when the adapter has an item at that position and a
	 * service is present, it hands the playlist to the service and sends a play intent carrying
	 * TRACK_INDEX. Without a service nothing plays, but the index change stands.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		// trackList is set in onCreate, and this dereferences it without a check.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing titleView makes updateNowPlaying fetch the now-playing text again, since it
			// sets the title only when titleView is null.
			titleView = null;

			// The play intent also serves as the bind intent when no binding exists yet.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * True only when the service is playing the same playlist as this activity.
	 * AudioServiceReceiver ignores every broadcast otherwise.
	 */
	private boolean isPlaybackActive() {
		boolean isActive = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isActive = playlist.isSameAs(servicePlaylist);
		}
		
		return isActive;
	}
	
	/**
	 * Checks, in order, external storage, the item's validity, live streams and, for ringtones,
	 * telephony, showing a toast for any failure. It then passes the item, the playlist folder and
	 * the RingtoneManager type to SetRingtoneService.
	 */
	private void setAsSound(int pos, int type) {
		if (!isStorageMounted()) {
		    Toast.makeText(this,
		    		getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
		    		Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(pos)) {
				item = playlist.getItem(pos);
			}
			
			if (item != null) {
				if (item.type.isLiveStream()) {
				    Toast.makeText(this,
				    		getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
				    		Toast.LENGTH_LONG).show();
					return;
				}

				// Only TYPE_RINGTONE needs phone service; notification and alarm sounds skip this
				// check.
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having phone service, which keeps the ringtone option
	 * available.
	 */
	private boolean hasPhoneService() {
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}	
	
	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		final int[] res = new int[] {
				R.string.ringtone,
				R.string.notification_sound,
				R.string.alarm_sound
		};
	
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(res[0]);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(res[1]);
		case RingtoneManager.TYPE_ALARM:
			return getString(res[2]);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Exactly one of play and pause is shown: pause only when isVisible is true and the service is
	 * playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean isVisible) {
		boolean shouldShowPause = isVisible && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldShowPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}
	
	/**
	 * Expands the refresh action view when the menu exists. Before onCreateOptionsMenu it only
	 * sets refreshSpinning, so the menu starts the spinner when it is built.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}
	
	/**
	 * Clears refreshSpinning as well, so a rebuilt menu does not start the spinner again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Acts only when the service is playing this playlist. It sets the title only if titleView is
	 * null, shows the position (0:00 when there is no track or the position is -1), starts the
	 * 1000 ms progress loop while playing, and syncs the play and pause buttons.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			boolean isActive = isPlaybackActive();
			if (isActive) {				
				if (audioService.hasTrack()) {
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");						
					}
					// setTimeText has just looked up timeView, so it is null here only when the
					// layout lacks time_current.
					if (audioService.isPlaying() && timeView != null) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text, and later calls only change its text and
			// show it again.
			if (lastToast == null) {
				lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (lastToast != null) {
				lastToast.setText(message);
				lastToast.show();
			}
		}
	}
	
	/**
	 * Before API 23 (M) the WRITE_SETTINGS permission is granted at install. From M on it must be
	 * checked with Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk < Build.VERSION_CODES.M) {
			return true;
		}
		
		return Settings.System.canWrite(this);
	}
	
	/**
	 * True when message is not null and differs from lastBadHtml.
	 */
	private boolean canWriteSettingsOrIgnore(String message) {
		return message != null && !message.equals(lastBadHtml);
	}	
	
	/**
	 * Stores the pending request, then on OK opens the system write-settings screen for this app's
	 * package with request code 50. onActivityResult continues the set once the permission holds;
	 * any other button or cancel clears the pending values.
	 */
	private void requestWriteSettingsThenSet(int type, int pos) {
		pendingRingtoneType = type;
		pendingTrackIndex = pos;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
	    					switch (which) {
	    					case DialogInterface.BUTTON_POSITIVE:
									Intent manageIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						   		    manageIntent.setData(Uri.parse("package:com.teldalio.musicradio"));
			        		    	startActivityForResult(manageIntent, 50);
	    						break;
	    					case DialogInterface.BUTTON_NEGATIVE:
	    					default:
		        					pendingRingtoneType = -1;
		        					pendingTrackIndex = -1;
	    						break;
	    					}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}
	
	/**
	 * Both buttons share clickListener, which tells them apart by its which argument. Back or a
	 * touch outside goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
    /**
     * Request code 50 is the write-settings screen. On return, the pending sound is retried
     * through setAsSoundWithPermission, which may still ask for storage permission. Without the
     * permission the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
	        	if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
	        		setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
	        	}
			}
			else {
	        	pendingRingtoneType = -1;
	        	pendingTrackIndex = -1;
			}
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio261485_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport controls. prev and next move only the local playlist when the service
	 * is playing something else; otherwise they send the service's own prev or next action.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service first, so pressing play after
					// another playlist was playing switches to this one at its current index, or 0
					// without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When not active, only the local current index moves; the redraw shows the new
				// selection without starting playback.
				if (!isPlaybackActive()) {
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.next) {
				if (!isPlaybackActive()) {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist it
				// starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id and its group as the action, which
	 * onContextItemSelected reads back. An invalid position builds no menu at all.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs phone service, so it is hidden on devices without
		// telephony.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id with the row position taken from the item id. An id of -1, or an
	 * unknown group, goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		
		Intent intent;
		switch (item.getGroupId()) {
		// Stores the item and shows dialog 3; the lookup itself starts in onPrepareDialog.
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;			
		case 1:
			if (ringtoneEnabled) {
				// Without write-settings permission the system screen comes first, and the set
				// continues in onActivityResult.
				if (canWriteSettings()) {
					setAsSoundWithPermission(1, pos);
				}
				else {
					requestWriteSettingsThenSet(1, pos);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(2, pos);
				}
				else {
					requestWriteSettingsThenSet(2, pos);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(3, pos);
				}
				else {
					requestWriteSettingsThenSet(3, pos);
				}
			}
			break;
		case 4:
			// Share
			if (shareEnabled) {
				intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						String shout = describeItem(audioItem);
						if (shout.length() == 0) {
			        		shout = getString(R.string.listening_to, StationNames.getName(this, stationId));
			        	}
						// ACTION_SEND with text/plain lets the user choose any app that accepts
						// shared text.
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shout);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Builds a PendingIntent that plays position pos from this playlist, and attaches a second
		// PendingIntent that reloads the playlist file. It then asks the cache to download the
		// item and fire the play intent when the download is done.
		case 11:
			// Download, then play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// PendingIntent matching ignores extras, so each PendingIntent takes a fresh
					// request code from RequestCodes.next() and cannot reuse one made for another
					// track.
					int reqCode = RequestCodes.next();
					String title = audioItem.title;
					
					Intent playItemIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY",
							null, this, AudioService.class);
					playItemIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", pos);
					playItemIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						playItemIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlist.id);
					}
					playItemIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio261485_PlaylistManager.getPrefsName());
					if (title != null && !title.isEmpty()) {
						playItemIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
					}
					Intent loadIntent = Radio261485_PlaylistManager.createLoadIntent(this, "Radio261485_playlist.json");
					playItemIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					
					PendingIntent playIntent = PendingIntent.getService(this, reqCode, playItemIntent, 0);
					if (playIntent != null) {
						// With the cache service bound, the call goes to it directly. Otherwise a
						// DOWNLOAD intent carries the same uri and autoplay intent.
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, true, playIntent);
						}
						else {
							intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
							intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download in the background
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				// Live streams and items that are not downloadable are skipped without a message.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					}
					else {
						// This is the intent form of a background download, with AUTOPLAY set to
						// false.
						intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(pos);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isActive = playlist.isSameAs(servicePlaylist);
				if (isActive && playlist.isCurrentIndex(pos)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isActive = playlist.isSameAs(servicePlaylist);
				if (isActive && playlist.isCurrentIndex(pos)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case 18:
			// Reload from the beginning
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isActive = playlist.isSameAs(servicePlaylist);
				boolean changed = false;
				if (isActive && playlist.isCurrentIndex(pos)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(pos), 0);						
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(pos), 0);
					changed = true;
				}
				if (changed) {
					// Redraws the rows so the reset progress shows.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					// Deletes through the bound cache service, or sends a DELETE intent for the
					// same uri when none is bound.
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					}
					else {
						intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Returning true marks the selection as handled.
		return true;
	}

	/**
	 * Sets up the control stub and the list, restores the dialog and spinner state, reads auto
	 * play, then obtains the playlist. It is built from resources when not expandable, loaded
	 * through loadPlaylist when expandable, and left to the manager's broadcast when the manager
	 * is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio261485_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated layout keeps its own id instead of taking the stub's.
			stub.setInflatedId(android.view.View.NO_ID);
			View layout = stub.inflate();
			if (layout == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// audio_main must contain the recycler view, because the calls below dereference it
		// without a check.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Item changes never resize the RecyclerView itself, so it can skip relayout of its own
		// bounds.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}
		
		Intent intent;
		
		boolean restoredDialog = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a lookup was under way; restoredDialog then makes the load below
			// accept no cached age.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which means no auto play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// Skips starting another load while the manager is already loading or expanding, for
		// example after a rotation.
		if (!Radio261485_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio261485_track_types,
					R.array.Radio261485_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				
				// Reload at once when a track info dialog is being restored,
				// otherwise accept a cached playlist up to one day old.
				long maxAge = showingTrackInfo || restoredDialog
						? 0
						: 86400000L;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio261485/radio_playlist_11";
				// Builds the items from four parallel string arrays: files, titles, descriptions
				// and types.
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Radio261485_track_files,
						R.array.Radio261485_track_titles,
						R.array.Radio261485_track_descriptions,
						R.array.Radio261485_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				
				// The playlist is ready at once, so the list is filled now rather than on a
				// broadcast.
				refreshTrackList();
			}
		}
		else {
			// After recreation the saved flags are kept; on a fresh start they are derived from
			// the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio261485_track_types,
						R.array.Radio261485_track_files);

				refreshNeeded = playlistExpandable; 
			}

			// The refresh spinner keeps running while the playlist expands.
			if (Radio261485_PlaylistManager.isExpanding(this)) {
				// Keep the refresh spinner running while the playlist expands.
				showRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyColors(-1);
    }
	
    /**
     * Managed dialogs are created once per id and reused until removeDialog. Dialog 2 keeps its
     * content view in trackInfoView, so onPrepareDialog can refill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
        switch (id) {
        case 2: {
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder
    			.setTitle(R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so a recreated activity does
						// not reopen the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
    		dialog = builder.create();
        }
        	break;
    	case 3: {
			ProgressDialog pd = new ProgressDialog(this);
			
			// Set the message text for the progress dialog
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true); // progress can't be measured
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the lookup and removes the dialog, so the next
					// showDialog(3) builds it again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						
						removeDialog(3);
					}
				}
			});

			dialog = pd;
    	}
		break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shareVisible, share is forced into the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
				
		// The refresh item is kept only when refreshNeeded. A spinner asked for before the menu
		// existed starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));		
	}

    @Override
    public void onDestroy() {
    	
    	// The running lookup is cancelled so its listener does not post dialogs into a destroyed
    	// activity.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	trackInfoItem = null;
    	audioService = null;
    	
    	super.onDestroy();
    }    
	
	/**
	 * result true marks the item as handled. The base class is consulted only when no case handled
	 * it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.stop: {
			result = true;
			
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
			break;
		case R.id.goto_current_track: {
			result = true;			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
			break;
		// Saves the list position and state, then expands the playlist again from resources with
		// the spinner running.
		case R.id.refresh: {
			result = true;
			savePlaybackState();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
		}
			break;
		// Prefers the service's now-playing text, skipping the no_track text, and adds the current
		// item's shareable uri. With no track it describes the local current item. If the text is
		// still empty, it names the station.
		case R.id.share: {
			result = true;
			
        	String shout = "";
			if (audioService != null && audioService.hasTrack()) {
	        	String title = audioService.getNowPlayingText();
	        	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	        		shout = getString(R.string.listening_to, title);
	        	}
	        	
	        	AudioItem audioItem = audioService.getCurrentItem();
	        	if (audioItem != null && audioItem.hasShareableUri()) {
	        		if (shout.length() > 0) {
	        			shout += " ";
	        		}
	        		shout += audioItem.uri;
	        	}
	        }
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shout = describeItem(audioItem);
				}
			}
			
        	if (shout.length() == 0) {
        		shout = getString(R.string.listening_to, StationNames.getName(this, stationId));
        	}
        	
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shout);
			startActivity(intent);
		}
			break;
		case R.id.shuffle_mode_off:
			// The shuffle choices return false, so the base handler also receives them.
			result = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			result = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off: {
			// The repeat choices count as handled only when a playlist exists.
			result = false;
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				result = true;
			}
		}
			break;
		case R.id.repeat_mode_single: {
			result = false;
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				result = true;
			}
		}
			break;
		case R.id.repeat_mode_all: {
			result = false;
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				result = true;
			}		
		}
			break;
		default:
			result = false;
			break;
		}
		
		result = result || super.onOptionsItemSelected(item);
		return result;
	}

	@Override
    public void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll row and playback state current before the
		// activity can be stopped or killed.
		savePlaybackState();
		retainingInstance = false;
    }

	/**
	 * Dialog 2 is filled from the trackInfo fields, and each section's heading, line and text are
	 * hidden when its value is null or empty. Dialog 3 starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				View view;
				TextView text;
				
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty title shows track_has_no_title instead of hiding the row.
					text.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
							? getString(R.string.track_has_no_title)
							: trackInfoTitle);
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);					
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						// The scroll offset is applied only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits until the laid-out content can be scrolled, then
							// applies the offset captured in onSaveInstanceState.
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
		}
		break;
		case 3:
			// Live streams use StreamInfoTask2, whose status goes to showTrackInfo. Files use
			// AssetInfoTask for assets or StreamInfoTask otherwise, and both report through
			// TrackInfoTask.Listener.
			final AudioItem itemToInspect = trackInfoItem;
			if (itemToInspect != null) {							
	        	if (itemToInspect.type.isLiveStream()) {
	        		// When the uri equals lastBadHtml, the lookup is skipped and the dialog shows
	        		// the item with an empty status.
	        		if (canWriteSettingsOrIgnore(itemToInspect.uri)) {
	        			trackInfoItem = itemToInspect;
			        	
			        	StreamInfoTask2.Listener streamHandler = new StreamInfoTask2.Listener() {

							@Override
							public void onStreamStatus(StreamStatus status) {
								showTrackInfo(itemToInspect, status);
							}														
			        	};
			        	
						StreamInfoTask2 task = new StreamInfoTask2(streamHandler);
						trackInfoTask = task;
						task.execute(new String[] {itemToInspect.uri});
	        		}
	        		else {
	        			showTrackInfo(itemToInspect, StreamStatus.empty());
	        		}
	        	}
	        	else {
	        		trackInfoItem = itemToInspect;
					TrackInfoTask.Listener taskHandler = new TrackInfoTask.Listener() {
								
						@Override
						public void onTrackInfo(String title, String album, String artist,
										String year) {
							// The result ends the lookup; the display work is posted to the
							// handler so it runs on the UI thread.
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new TrackInfoDisplay(itemToInspect, title, artist, album, year));
							}
							else {
								removeDialog(3);
							}
						}
					};
						
					if (itemToInspect.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(taskHandler);
						trackInfoTask = task;
						try {
							String path = itemToInspect.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// example, folder music and uri a.mp3 give music/a.mp3.
							final String music_folder = playlist != null ? playlist.folder : null;
							if (music_folder != null && !"".equals(music_folder)) {
								path = music_folder + "/" + path;
							}
							// openFd throws IOException when the asset cannot be opened. The catch
							// then clears the lookup and replaces the progress dialog with an
							// error dialog.
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										removeDialog(3);
										
										AlertDialog.Builder builder = new AlertDialog.Builder(Radio261485.this);
										builder.setMessage(R.string.unable_to_get_track_info);
										builder.setPositiveButton(android.R.string.ok, null);
										AlertDialog dialog = builder.create();
										dialog.show();
									}
								});
							}
						}								
					}
					else {
						StreamInfoTask task = new StreamInfoTask(taskHandler);
						trackInfoTask = task;
						task.execute(new String[] {itemToInspect.uri});
					}
	        	}
	        }
			else {
				// Without an item to inspect, the progress dialog is replaced at once by the
				// unable_to_get_track_info message.
				if (handler != null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							removeDialog(3);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(Radio261485.this);
							builder.setMessage(R.string.unable_to_get_track_info);
							builder.setPositiveButton(android.R.string.ok, null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				}
			}
			break;
		}
	}
	
	/**
	 * Runs on the UI thread after a file lookup. It removes the progress dialog and copies the
	 * found tags into the dialog fields, using the item's own title when the found one is empty,
	 * then shows dialog 2 scrolled to the top.
	 */
	final class TrackInfoDisplay implements Runnable {
		AudioItem item;
		String title;
		String artist;
		String album;
		String year;
		
		TrackInfoDisplay(AudioItem item, String title, String artist, String album, String year) {
			this.item = item;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.year = year;
		}
					
		@Override
		public void run() {
			removeDialog(3);
			
			// title must not be null, because its length is read directly.
			trackInfoTitle = title.length() > 0 ? title : item.title;
			trackInfoArtist = artist;
			trackInfoAlbum = album;
			trackInfoYear = year;
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the type values passed by setAsSoundWithPermission. On a grant,
	 * the stored position is set as the matching sound; a denial or an empty result does nothing.
	 * The pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case 2:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case 3:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
	}

    /**
     * For an expandable playlist, acts on the manager's stored status. EXPANDED triggers a new
     * expansion; SAVED triggers a reload that accepts a copy up to one day old (86400000 ms);
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	if (playlistExpandable) {
			AdManager.refresh();
		
			PlaylistStatus status = Radio261485_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back. The scroll offset is read live from the open dialog,
	 * so a recreated dialog reopens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// The key must match the one onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);			
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start cycle. Each of the three local receivers is
	 * registered only if its field is null, so a repeated onStart does not register it twice;
	 * onStop sets the fields back to null.
	 */
	@Override
    public void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and PLAYER_TYPE 3. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent bindIntent = new Intent("com.teldalio.musicradio.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter;
			
			stateFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}			
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter;

			ringtoneFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter;

			playlistFilter = new IntentFilter("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}			
		}
		
		// Refreshes the views when the service is already bound; otherwise onServiceConnected does
		// it.
		updateNowPlaying();
    }

	@Override
    public void onStop() {
    	super.onStop();

    	// Saves an expandable playlist unless the manager is already saving or expanding, so a
    	// second save is not queued.
    	if (playlistExpandable && !Radio261485_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylistFile();
		}
    	
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	// Resetting bindRequested lets the next onStart bind again.
    	if (serviceBound) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		bindRequested = false;
    	}
    	
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;  // force title update next time we're started
    	progressBar = null;
    	
    	hideRefreshAction();
	}

    /**
     * A color of -1 leaves the controls' background unchanged. accent goes to applyColors, where
     * -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
		if (color != -1) {
			toolbarColor = color;
			
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(toolbarColor);
			}			
		}

		applyColors(accent);
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
	
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
    protected boolean isParentReachable() {
    	return navigationHelper.isReachable(this, "material");
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);					
	}

	/**
	 * Publishes the current playlist as the manager's static current playlist, then asks it to
	 * save to Radio261485_playlist.json.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261485.PlaylistManager.action.SAVE",
				null, this, Radio261485_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261485_playlist.json");
		Radio261485_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);						
	}	
	
	// Keeps the service's current track when it plays a matching playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist no longer matches the old local one but is the same as
		// newPlaylist, the current index is carried over. The service playlist's own index is used
		// if it still points at the service's current item; otherwise that item is looked up in
		// newPlaylist, first as an item, then by uri. For example, a service item now at row 2 of
		// the new list sets newPlaylist's index to 2.
		if (audioService != null && newPlaylist != null) {
			Playlist other = audioService.getPlaylist();
			if (other != null) {
				Playlist.ensureInitialized();
				if (!other.matches(playlist)) {
					if (!other.isSameAs(newPlaylist)) {
						// A service playing an unrelated playlist is left untouched.
						return;
					}
					int lastPlayedIndex = other.getCurrentIndex();
					if (lastPlayedIndex == -1
							|| !AudioItem.areSame(other.getItem(lastPlayedIndex), audioService.getCurrentItem())) {
						AudioItem otherCurrent = audioService.getCurrentItem();
						if (otherCurrent != null) {
							lastPlayedIndex = newPlaylist.indexOf(otherCurrent);
							if (lastPlayedIndex == -1) {
								lastPlayedIndex = newPlaylist.indexOfUri(otherCurrent.uri);
							}
						}
						else {
							lastPlayedIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves newPlaylist's index
					// unchanged.
					if (newPlaylist.isValidIndex(lastPlayedIndex)) {
						newPlaylist.setCurrentIndex(lastPlayedIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, even when no
				// index was carried over.
				newPlaylist.playbackState = audioService.getState(); 
			}
			// Apart from the early return, the service always ends up holding newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Installs the playlists the manager produces and keeps the list, the service and the refresh
	 * spinner in step with them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isActive is taken before the playlist is replaced. It is true when a service
				// exists and its playlist is null or the same as the old local list, and only then
				// does the service follow the new list below.
				boolean isActive = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio261485_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat is reset to OFF on every load, while shuffle keeps the mode read
					// before the swap.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					savePlaylistFile();

					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if (audioService != null && isPlaybackActive()) {
						AudioService.PlaybackState state = audioService.getState();
						// A paused service makes the time label blink again, as on connect.
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the list is expanded from resources instead.
				expandPlaylist();
			}
			else if ("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActive = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio261485_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when the manager supplied no playlist.
				hideRefreshAction();
			}
			else if ("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.teldalio.musicradio.Radio261485.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has handling, which stops the
					// spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
			
			return;
		}
		
	}	
	
	/**
	 * Mirrors the audio service's state, position, now-playing text and errors onto the controls,
	 * but only while the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				// Service is not associated with this activity
				return;
			}
			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be present and to name a PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// Preparing shows pause, stops the blinking, and resets the bar and the time to
				// zero.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && timeView != null) {
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (blinker != null && timeView != null) {
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				// Stopped resets the bar and time and shows play. It clears the title unless the
				// title already shows no_track.
				case Stopped:
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);						
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeView != null) {
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				}
				
				// Rows are redrawn after every state change so each row's play marker follows the
				// service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only when it has already been found; the time label is
				// updated either way.
				if (progressBar != null) {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));					
				}
			}
			else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. When the service is stopped and the title holds other
				// text, the title is cleared instead of taking the new text.
				String nowPlaying = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
	        	if (nowPlaying == null || nowPlaying.length() == 0) {
	        		nowPlaying = getString(R.string.no_track);
	        	}
	        	else {
	        		boolean isStopped = audioService != null
	        				&& audioService.getState() == AudioService.PlaybackState.Stopped;
	        		boolean hasOtherText = statusText != null && !statusText.equals(getString(R.string.no_track));
	        		if (isStopped && hasOtherText) {
	        			nowPlaying = "";
	        		}
	        	}
	        	setTitleText(nowPlaying);
			}
			else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			}
			else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
	        	// A null error message leaves the title unchanged.
	        	if (errorText != null) {
	        		setTitleText(errorText);
	        	}
			}
			
			return;
		}
		
	}	
	
	/**
	 * Receives the ringtone service's result broadcasts; both outcomes are accepted without any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			}
			else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
			
			return;
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Do nothing
		}
		
	}
	
}
