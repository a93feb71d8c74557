/*
 * Shows a playlist of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, taking player state back from local broadcasts. onCreate inflates the controls and
 * restores saved dialog state. It then either asks Radio261595_PlaylistManager to load or expand
 * the playlist, with the result arriving in PlaylistManagerReceiver, or builds the playlist
 * straight from resource arrays. onStart binds the player service and registers the receivers, and
 * onStop unbinds and unregisters them. The playlist field is shared with the service: on
 * connection and on every reload the two are reconciled, so that the service either adopts this
 * list or keeps its own. Context-menu actions set ringtones through a chain of permission requests
 * that park their state in pendingPermissionCode and pendingRingtoneType, and fetch track info
 * through progress dialog 3, which then opens result dialog 2.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the listener for the transport buttons and for playlist row clicks and row context
 * menus; setupRecyclerView passes this activity to PlaylistAdapter for all three listener roles.
 */
public class Radio261595 extends AndromoActivity
		implements 
			View.OnClickListener, 
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
		{
	
	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and the share actions
	 * pass it to StationNames.getName for their fallback text. onToolbarSwatchReady has a
	 * parameter of the same name that hides this field.
	 */
	int themeColorRes = -1;	
	
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable queries it with this
	 * activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	private int toolbarColor;
	/**
	 * Request code of a ringtone action waiting on a permission: 1 ringtone, 2 notification, 3
	 * alarm, -1 none. It survives a trip to the system settings screen so onActivityResult can
	 * continue the chain.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Holds the playlist position of the chosen row, not a RingtoneManager type; it is passed as
	 * the position argument of startSetRingtoneService. -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;
	
	/**
	 * Taken from the binder in playerConnection; every use null-checks it because it stays null
	 * until the first connection and is cleared in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Assigned in cacheConnection.onServiceConnected; the context-menu download actions fall back
	 * to startService intents when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	
	private int currentColor = 0xdfffffff;
	private int currentTint = 0xdfffffff;

	// true if audio connection started;
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while a bind is already in flight; onStop
	 * resets both flags after unbinding.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Each of these four flags gates its context-menu entry twice: when the menu is built and
	 * again when the selection is handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	boolean showingTrackInfo;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Set when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * replays it. It is saved under StartProgressWhenActionReady.
	 */
	private boolean refreshPending; 
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is true when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; onCreate clears it,
	 * and it is consumed by setupRecyclerView or onServiceConnected.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Created with the activity, so its posts run on the main thread; task callbacks use it to
	 * touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	
	private TextView trackTitleView;
	private View trackInfoView; // dialog view retained so it can be restored after e.g. rotation
	/**
	 * The fields from here to trackInfoDescription hold the content of track-info dialog 2.
	 * onPrepareDialog reads them, and onSaveInstanceState writes them out so the dialog can be
	 * refilled after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The info fetch that is running, if any. Cancelling progress dialog 3 or destroying the
	 * activity cancels it, and each result path sets it back to null.
	 */
	TrackInfoTask currentTask;
	private TrackInfoLoader infoTask;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity still
	 * knows which track the progress dialog was for.
	 */
	AudioItem pendingItem;
	private MenuItem refreshMenuItem;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * setupRecyclerView and onServiceConnected first sees both the playlist and the service
	 * consumes it once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * One toast is reused, so a quick run of messages replaces the shown text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Volatile because it may be read off the main thread. hasNewTrackInfo compares stream urls
	 * against it, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	
	private int lastRotation = -1;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Must be set in onCreate before onStart registers the receivers, because the registration
	 * calls do not null-check it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Each tick flips the time view between visible and invisible, so a paused position flashes;
	 * blinkVisible holds the visibility the next tick applies.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Every later step tests audioService for null before use, so a binder that yields no
			// service leaves the activity passive.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// A paused state starts the blinking time display, so a paused track shows that it is
			// not playing.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two playlists. If the service has none or an empty one, it takes this
			// list. If it holds the same list, this activity adopts the service's instance so that
			// both share one current index and state. If another list is loaded, the service keeps
			// it untouched.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(currentPlaylist)) {
					// From here on the adapter must show the service's instance, or its rows would
					// not reflect the index the service advances.
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
				}
				// Auto-play starts only when the service is stopped, or paused on a different
				// list, but the request is consumed either way. Example: AutoPlayTrack=2 with a
				// stopped service plays row 2 and resets autoPlayTrack to -1; the same request
				// while this list plays is just dropped.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					// Unlike the explicit track branch, this path plays track 0 without checking
					// the service's state.
					playTrack(0);
					pendingAutoPlay = false;					
				}
			}
		}

		// Only serviceBound is cleared here; bindRequested keeps its value until onStop.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// As soon as the cache service connects, it switches to the shared cache file and
			// preloads this activity's own file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.changeCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Radio261595_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoTask = null;
		}
	};
	
	/**
	 * Every second while the service is playing, this copies the position to the seek bar and time
	 * text. It reposts itself only while isPlaying is true, so a pause or stop ends the loop on
	 * its own; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
        public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// -1 means the service has no position; the seek bar still receives that
					// value.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					// Without a seek bar only the text updates, and the loop reposts on the time
					// view, which setTimeText has just looked up.
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261595_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Always yields radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds the share line for one item. Example: title Song, artist A, no album, year 1999 gives
	 * Song (A, 1999). When the item has a shareable uri, a space and the uri follow. A title-less
	 * item shows just its uri, and a null item gives empty text. The result is always formatted
	 * through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle == null || itemTitle.length() <= 0) {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
			else {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean haveArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean haveAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean haveYear = (itemYear != null && itemYear.length() > 0);
				// The parenthesis opens only when at least one of artist, album or year is
				// present, and its parts are joined by comma and space in that fixed order.
				if (haveArtist || haveAlbum || haveYear) {
					String artistText = " (";
					if (haveArtist) {
						artistText += itemArtist;
						if (haveAlbum) {
							artistText += (", " + itemAlbum);
						}
						if (haveYear) {
							artistText += (", " + itemYear);
						}
					}
					else if (haveAlbum) {
						artistText += itemAlbum;
						if (haveYear) {
							artistText += (", " + itemYear);
						}
					}
					else if (haveYear) {
						artistText += itemYear;
					}
					artistText += ")";
					itemTitle += artistText;
				}
				nowPlayingText = itemTitle;
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Records the code and position first so a later permission callback can resume the action. If
	 * storage permission is held, it maps code 1, 2 or 3 to the matching RingtoneManager type and
	 * starts the service at once. Otherwise it asks the system, showing a confirm dialog before
	 * the request when a rationale is due.
	 */
	private void requestStoragePermissionAndSet(int permissionCode, int type) {
        pendingPermissionCode = permissionCode;  // In case we return from a settings activity
        pendingRingtoneType = type;  // In case we return from a settings activity
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and Cancel share this listener, so the button id decides. Only OK
						// goes on to the system request, using the recorded code; any other choice
						// drops the pending action.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio261595.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;
							default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
					}
				});
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionCode);
            }
        }
        else {
			// A code outside 1 to 3 starts nothing, yet the pending state is still cleared below.
			switch (permissionCode) {
                case 1:
                    startSetRingtoneService(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(type, RingtoneManager.TYPE_ALARM);
                    break;
			}
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }
	
	/**
	 * Runs off the main thread to bring cache entries in line with the files on disk and with the
	 * player's state, returning a Boolean that says whether anything changed. Its activity field
	 * must be set before execute, because doInBackground uses it without a check. It reads the
	 * activity's fields directly while the main thread may be changing them.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio261595 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean filesChanged = false;
			// Nothing is checked unless both a playlist and a cache service exist; otherwise the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean online = NetworkState.isConnected();
				if (activity.audioService != null) {
					// When the service plays another list, the current track is an empty item, so
					// no row counts as current and none is marked as playing.
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentTrack);
							// Rules for a pinned entry: if its file is gone, it is unpinned. Rules
							// for an unpinned DOWNLOADED entry: it is pinned when the file exists
							// and reset to NONE when it does not. The second case always counts as
							// a change.
							if (activity.cacheService.isItemPresent(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean filePresent = false;
									// If the file is missing, filePresent
									// stays false, so pinned entries get unflagged and downloaded
									// entries reset to NONE.
									if (activity.cacheService != null && cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0) {
										String itemPath = activity.cacheService.getItemPath(cacheItem.fileName);
										File f = new File(itemPath);
										filePresent = f.exists();
									}
									if (!filePresent) {
										activity.cacheService.setItemFlag(url, false);
										filesChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean filePresent = false;
									if (activity.cacheService != null && cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0) {
										String itemPath = activity.cacheService.getItemPath(cacheItem.fileName);
										File f = new File(itemPath);
										filePresent = f.exists();
									}
									if (filePresent) {
										activity.cacheService.setItemFlag(url, true);
									}
									else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									filesChanged = true;
								}
								// This reads the state of the entry fetched before the updates
								// above, so a DOWNLOADED entry just reset to NONE falls into
								// neither branch below.
								CacheItem.CacheState state = cacheItem.state;
								// A queued entry starts downloading only when the network is up
								// and the item is a downloadable file rather than a live stream.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!playlistIsPlaying || !isCurrent)) {
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current track of this list is set to STOPPED.
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									filesChanged = true;
								}
							}
							if (playlistIsPlaying && isCurrent) {  // NOT else if; this runs even if the block above did
								// The current track's entry follows the player: STREAMING or
								// PLAYING while it plays, depending on isStreaming, and PAUSED
								// while paused.
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setItemState(url, activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									filesChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									filesChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service only the file checks run; rows whose file is
					// intact, or whose state needs no change, are skipped by continue and do not
					// set filesChanged.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isItemPresent(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean filePresent = false;
									if (activity.cacheService != null && cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0) {
										String itemPath = activity.cacheService.getItemPath(cacheItem.fileName);
										File f = new File(itemPath);
										filePresent = f.exists();
									}
									if (filePresent) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean filePresent = false;
									if (activity.cacheService != null && cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0) {
										String itemPath = activity.cacheService.getItemPath(cacheItem.fileName);
										File f = new File(itemPath);
										filePresent = f.exists();
									}
									if (filePresent) {
										activity.cacheService.setItemFlag(url, true);
									}
									else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								filesChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService acs = activity.cacheService;
			}
			return filesChanged;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean produced by doInBackground. The row refresh below needs the task not
			// cancelled, some change found and a list view present.
			boolean filesChanged = (Boolean) result;
			if (!isCancelled() && filesChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();						
				}
			}
		}	
	}
	
	/**
	 * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs telephony. Each failure shows its own toast.
	 * On success the item, the playlist folder and the type go to SetRingtoneService as extras.
	 */
	private void startSetRingtoneService(int position, int type) {
		boolean externalStorage = isExternalStorageMounted();
        if (!externalStorage) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);				
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				boolean telephony = hasTelephony();
				if (!telephony && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;					
				}
				
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);  
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);  
				intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				return;
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// Reached when the playlist exists but the position is out of range or holds no item.
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Accepts only the three RingtoneManager types named in the cases; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: break;
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}
	
    /**
     * True when the service holds this activity's playlist. Most UI updates from the service are
     * gated on it, so a different list playing elsewhere does not disturb this screen.
     */
    private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	 
	 /**
	  * Mirrors the player service's broadcasts in the controls. Every action is dropped unless
	  * this activity's playlist is the one loaded in the service.
	  */
	 public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; valueOf throws for null
				// or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing resets the seek bar and time to zero and shows the pause button
					// ahead of actual playback.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Blinking stops in Preparing, Playing and Stopped and starts only in
						// Paused.
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused is the only state that starts the blinker; each other case stops it
					// and makes the time view steady.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// The seek bar is looked up again here because onStop clears the cached
					// reference.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The rows show per-track state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
        			// The SEEK_POSITION extra defaults to 0 when absent.
        			int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(position);
            		setTimeText(TimeFormatter.format(position));
				}
				else {
        			int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
            		setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no_track string. While the player is
				// stopped, any other title is replaced by an empty string unless the status
				// already reads no_track; for example, status Song A plus new text Song B gives a
				// blank title.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				// A null message leaves the title untouched.
				String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device reporting
	 * PHONE_TYPE_NONE is refused a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void applyToolbarTheme(int color) {
		// -1 means derive the text color from the toolbar theme attribute; if that attribute does
		// not resolve, the previous currentColor is kept.
		if (color == -1) {
	    	int resTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resTheme != 0) {
				currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resTheme));
			}
		}
		else {
			currentColor = color;
		}
		// The tint starts from the chosen color and is replaced by the theme's accent color when
		// the toolbar theme resolves.
		currentTint = currentColor; 
		int resTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resTheme != 0) {
			currentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resTheme), currentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(currentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(currentColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	
	/**
	 * The playlist travels through a static slot in the manager, not through the intent, so it
	 * must be stored before startService. The manager's reply arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261595.PlaylistManager.action.SAVE",
				null, this, Radio261595_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261595_playlist.json");
		Radio261595_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);					
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes
	 * PlaylistManagerReceiver start an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261595.PlaylistManager.action.LOAD",
				null, this, Radio261595_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261595_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Can be reached from StreamInfoTask2's listener, so all dialog and view work is posted to the
	 * main-thread handler. It clears the fetch state, removes progress dialog 3, fills the info
	 * fields and opens dialog 2.
	 */
	private void showTrackInfo(AudioItem item, StreamStatus status) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String statusInfo;
					// An empty status leaves only the item title with no station summary.
					// Otherwise the song title is appended after a blank line, and a summary is
					// built of online state, listeners, peak, max and bitrate, one line each;
					// online == 0 reads as offline.
					if (status != null && status != StreamStatus.empty()) {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = status.getSongTitle().length() == 0 ? 
								item.title : item.title + newLine + newLine + status.getSongTitle();
						statusInfo =
								getString(status.online == 0 ?
									R.string.metadata_status_offline : R.string.metadata_status_online) +
								newLine +
								getString(R.string.metadata_current_listeners,
									Integer.valueOf(status.currentListeners),
									Integer.valueOf(status.uniqueListeners)) + 
								newLine +
								getString(R.string.metadata_peak_listeners, 
									Integer.valueOf(status.peakListeners)) +
								newLine +
								getString(R.string.metadata_max_listeners,
									Integer.valueOf(status.maxListeners)) +
								newLine +
								getString(R.string.metadata_bitrate, 
									Integer.valueOf(status.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						statusInfo = "";
					}
					trackInfoShoutcast = statusInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);					
					hasNewTrackInfo(item.uri);
				}
			});
		}
	}
	
	/**
	 * Gives the service a new instance of a playlist without losing the playing track. If the
	 * service holds a list that neither matches this.playlist nor is the same as the new one, it
	 * is left alone. If the service holds no list, it simply takes the new one.
	 */
	private void updateCurrentPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only when it points at the item that is
					// really playing. Otherwise the track is searched for in the new list, by item
					// first and then by uri. Example: playing track at 4 in the old list, found at
					// 2 in the new one, so the new list's current index becomes 2.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Locate the playing track in the new playlist, by item first and by url second
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state, so rows and saved state show
				// the same play, pause or stop status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Negative indices, which mean no row, are ignored.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Sets the current index on the local list first, so the list given to the service already
	 * points at the chosen track. Nothing plays until the service has connected, and the item must
	 * come from the adapter at that position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the updateNowPlaying below, or the one in
				// onServiceConnected, rewrite the title; updateNowPlaying sets the title only when
				// this view is null.
				trackTitleView = null;
				// The play intent also binds when no connection exists, so the service's
				// broadcasts and state reach this screen.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}
	
	/**
	 * Each entry's group id names the action, 6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share, and its item id carries the row position; onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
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
		// The ringtone entry also needs a device with telephony.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Stores an empty playlist shell carrying the name, shuffle, repeat and owner settings in the
	 * manager's static slot. It then asks the manager to fill that shell from the four track
	 * resource arrays and save the result. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261595.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio261595_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio261595/radio_playlist_62";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio261595_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio261595_track_files);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio261595_track_titles);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio261595_track_descriptions);  
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio261595_track_types);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261595_playlist.json");
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist,
	 * then restores the saved scroll position. Finally it consumes any pending auto-play once the
	 * service is known.
	 */
	private void setupRecyclerView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261595));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only while the service is stopped, or paused on a different
				// playlist, so a track the user is already playing is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {
				// The track-0 request is guarded the same way as the explicit one, and it is also
				// consumed either way.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * The private file that keeps PLAYLIST_MODE and REPEAT_MODE between launches.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns null if the playlist exists but has no shuffle mode set.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The mode comes from the playlist, then the service, and otherwise defaults to
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;				
			}
		}
		return mode;
	}
	
	/**
	 * Reads the row index written by saveListPosition from this activity's own preferences; it
	 * defaults to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}
	
	/**
	 * Records the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index. commit writes at once, before the activity may
	 * be stopped.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Below Android M writing system settings needs no grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Parks the action, then asks the user to open the system write-settings screen for this
	 * package. The screen is opened with request code 50, and onActivityResult continues the chain
	 * from there.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int type) {
		pendingPermissionCode = permissionCode;  // In case we return from a settings activity
        pendingRingtoneType = type;  // In case we return from a settings activity
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() { 
			@Override
				public final void onClick(DialogInterface dialog, int selection) {
					switch (selection) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.teldalio.musicradio"));
							startActivityForResult(intent, 50);
							break;
						default:
		                    pendingPermissionCode = -1;
		                    pendingRingtoneType = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
				}
			});
	}
	
	/**
	 * Request 50 returns from the write-settings screen: if the grant now holds and an action is
	 * parked, it goes on to the storage permission step; otherwise the action is dropped. super
	 * always runs afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Now we need storage
			        if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermissionAndSet(pendingPermissionCode, pendingRingtoneType);
			        }
				}
				else {
	                pendingPermissionCode = -1;
	                pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Applies the mode to the local list and to the service's list, which may be the same object,
	 * and persists it. A toast appears only when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// Repeat goes through the service's setter rather than straight onto its playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	@Override
	public void onBackPressed() {
    	super.onBackPressed();
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when this activity's own list is the one playing; otherwise
		// play is shown.
		playing = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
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
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the local list to the service and starts at its current index, or at 0
		// without a list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Prev and next drive the service only when it plays this list; otherwise they just
			// move the local current index and redraw the rows.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// A null or SHUFFLE mode both switch to SEQUENTIAL; only SEQUENTIAL switches to
			// SHUFFLE.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap moves to the next mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			Playlist.RepeatMode mode = 
					playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default: break;
			}
		}
	}
	
	/**
	 * OK and Cancel call the same listener, which must tell them apart by the button id; a back
	 * press or outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(text)
	            .setPositiveButton(android.R.string.ok, listener)
	            .setNegativeButton(android.R.string.cancel, listener)
	            .setOnCancelListener(cancelListener)
	            .create().show();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		// An item id of -1 carries no row position, so super handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int itemType = item.getGroupId();
		// The info fetch itself begins in onPrepareDialog when dialog 3 is shown, using the
		// pendingItem stored here.
		if (itemType == 6) { // Track Info
			if (playlist != null) {
				final AudioItem pendingItem_ = playlist.getItem(position);
				if (pendingItem_ != null) {
					pendingItem = pendingItem_;
					showDialog(3);
				}
			}
			return true;
		}
		AudioItem audioItem = null;
		Intent intent = null;
		switch (itemType) {
		case 1: // ringtone
			if (ringtoneAllowed) {
				// On Android M and later, the write-settings grant is obtained first; its result
				// leads on to the storage permission and then to the actual setting.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
					requestWriteSettingsPermission(1, position);
				}
				else {
					requestStoragePermissionAndSet(1, position);
				}
			}
			break;
		case 2: // notification
			if (notificationAllowed) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
					requestWriteSettingsPermission(2, position);
				}
				else {
					requestStoragePermissionAndSet(2, position);
				}
			}
			break;
		case 3: // alarm
			if (alarmAllowed) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
					requestWriteSettingsPermission(3, position);
				}
				else {
					requestStoragePermissionAndSet(3, position);
				}
			}
			break;
		case 4: // share
			if (shareAllowed) {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The row's own text is shared; an empty result falls back to the station
						// name.
						String nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, themeColorRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
		// Builds a play intent for this row and wraps it in a PendingIntent, so the cache service
		// can start playback once the download ends. A second PendingIntent lets the player load
		// the saved playlist file itself. Live streams and items that are not downloadable are
		// skipped.
		case 11: // download and play
			if (playlist != null) {
	            audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Separate request codes keep the two PendingIntents distinct, since
					// PendingIntents that differ only in extras would otherwise be matched as one.
					int requestCode = RequestCodes.next();
					Playlist currentList = playlist;
					String itemTitle = audioItem.title;
					intent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
					intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					if (currentList != null) {
						intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentList.id);
					}
					intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio261595_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						intent.putExtra("com.teldalio.musicradio.extra.TITLE", itemTitle);
					}

					// Allow the player to load the playlist itself
					Intent pmIntent = Radio261595_PlaylistManager.createOpenIntent(this, "Radio261595_playlist.json");
					int pmRequestCode = RequestCodes.next();
					PendingIntent pmPendingIntent = PendingIntent.getService(this, pmRequestCode, pmIntent, 0);
					intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", pmPendingIntent);
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent != null) {
						// With a bound cache service the call is direct; without one, the same
						// request travels as a DOWNLOAD intent carrying AUTOPLAY and the
						// PendingIntent.
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
						}
						else {
							intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
							intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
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
		// Queues a download with no playback afterwards, under the same item rules as
		// download-and-play.
		case 12: // download in background
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					}
					else {
						intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case 13: // cancel download
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15: // play
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the row is the current track of the list the service is
		// playing.
		case 16: // pause
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
                audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
                audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Reset stops playback if the row is the current track of the playing list, then sets its
		// saved progress to 0. Otherwise only the progress is reset, and only with a bound cache
		// service. Rows redraw when something changed.
		case 18: // reset
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
                    audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file, directly or by a DELETE intent when the cache service is not
		// bound.
		case 19: // delete downloaded file
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					}
					else {
						intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item); 
		}
		return true; 
	}
	
	/**
	 * The share item is pinned to the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is replayed now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}			
		}
		else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * refreshPending so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;			
		}
	}
	
	/**
	 * Always clears the deferred request, even when there is no menu item yet.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshPending = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled starts true, and any branch that sets it false passes the item on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int id = item.getItemId();
        switch (id) {
	        // Shuffle items change the mode but report unhandled, so super also receives them.
	        case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
	        case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
	        	break;
	        // Without a playlist the repeat items are left to super.
	        case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
	        	break;
	        case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
	        	break;
	        case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
	        	break;
	        // The scroll position is saved before expansion, since the adapter is refilled when
	        // PLAYLIST_EXPANDED arrives.
	        case R.id.refresh:
	        	saveListPosition();
	        	expandPlaylist();
	    		getEventName();
	    		getActivityTitleForAnalytics();
	        	break;
	        case R.id.share:
				String nowPlayingText = "";
        		// The share text comes from the service's now-playing text plus a shareable uri,
        		// or else from the local current item. If both give nothing, it falls back to the
        		// station name.
        		if (audioService != null && audioService.hasTrack()) {
            		String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
	        	else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
	        	}
	            if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, themeColorRes));
				}
				Intent	intent = new 
						Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
	    		break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));					
				}
				break;
			case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;  // So the super can handle it.
				break;
		}
		// Returns true when handled here, otherwise whatever super returns.
		return handled ? handled : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saving here means the list position and playback state are stored whenever the activity
	 * leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Continues a ringtone action after the system permission dialog. pendingRingtoneType supplies
	 * the row position, and a grant needs a non-empty result whose first entry is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
			case 1: // ringtone
				if (permissionGranted) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification
				if (permissionGranted) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm
				if (permissionGranted) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
        // The parked action is cleared on every path, including refusal and codes passed to super.
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's saved status decides the next step:
	 * EXPANDED runs the expansion again, and SAVED loads the file unless it is older than a day.
	 */
	@Override
	protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable) {
    		AdManager.refresh();
			PlaylistStatus status = Radio261595_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				final long IS_STALE_MILLISECONDS = 86400000L;  // One day
				loadPlaylist(IS_STALE_MILLISECONDS);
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
	
	/**
	 * Marks a configuration change, such as rotation, that retains this instance; onPause clears
	 * it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys written here mirror those read in onCreate. The track-info scroll offset is read
	 * from the live dialog view only while the dialog shows; otherwise the stored field is written
	 * unchanged.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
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
		// Kept so a spinner requested before the menu existed is not lost across recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // Reread on every start, so a change made elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this); 
		// Binds once per start cycle using a START action intent; onServiceConnected does the
		// playlist reconciliation.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when null; onStop unregisters and nulls them, so repeated
		// starts never register twice.
		if (audioServiceReceiver == null) {
	        IntentFilter audioFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED"); 
	        audioFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
		        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
	        }
		}
		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET"); 
	        filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
		        broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
		}
		if (playlistReceiver == null) {
	        IntentFilter playlistFilter = new IntentFilter(
	        		"com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
	        playlistFilter.addAction("com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
		        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
	        }
		}
		// While audioService is still null this does nothing; onServiceConnected calls it again.
		updateNowPlaying();
	}
	
	/**
	 * Refreshes the controls from the service, but only while it plays this activity's list.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is written only when the view has not been looked up yet, which
				// happens after onStop or playTrack clear it; at other times the broadcasts own
				// the title.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
            	int pos = audioService.getPosition();
            	if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
            	}
            	else {
                    setTimeText("0:00");
            	}
    			// The progress loop starts one second later, and only while playing.
    			if (audioService.isPlaying()) {
    				if (currentTimeView != null) {
    					currentTimeView.postDelayed(progressUpdater, 1000);
    				}
    			}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Looks up the time view on first use, so this works before and after onStop clears other
	 * cached views.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
    }

	/**
	 * statusText is recorded even when the view cannot be found, so the text still survives
	 * recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	/**
	 * Applies playlists delivered by the manager service. LOADED and EXPANDED replace the local
	 * list, NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when a service exists and either has
				// no playlist or holds one that is the same as the old local list. A service
				// playing some other list is left alone.
				boolean reload = !(audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getShuffleMode runs before the assignment below, so it reads the old local
				// list's mode, or the service's when there was none.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio261595_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded list replaces the local one. Repeat is forced to OFF and shuffle
					// comes from getShuffleMode.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Reconciles with the service first, so its current index carries over into
					// the new instance before the adapter shows it.
					updateCurrentPlaylist(playlist);
					setupRecyclerView();
					// The freshly loaded list is saved right back through the manager.
					savePlaylist();
					if (reload) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; 
					}
					updateNowPlaying();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as LOADED, except that no save is issued here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean reload = !(audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio261595_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateCurrentPlaylist(playlist);
					setupRecyclerView();
					if (reload) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; 
					}
				}
				// The spinner stops even when no playlist was delivered.
				hideRefreshAction();
			}
			else if ("com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("com.teldalio.musicradio.Radio261595.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default: break;							
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Saves the playlist unless the manager is already saving or expanding it. Then it cancels the
	 * cache sync, unbinds the player and unregisters all three receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
        if (playlistExpandable && !Radio261595_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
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
		// Cached views are dropped so they are looked up again; a null title view also makes the
		// next updateNowPlaying rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	/**
	 * The themeColorRes parameter hides the field of the same name; it is passed straight to
	 * applyToolbarTheme, where -1 means derive the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColorValue, int themeColorRes) {
		// A swatch of -1 leaves the controls bar its current background.
		if (swatchColorValue != -1) {
            toolbarColor = swatchColorValue;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(themeColorRes);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before onStart, which registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio261595_activity_title);
		// The controls bar is a ViewStub that is swapped for the radio_controls layout; NO_ID
		// keeps the id the inflated layout already has.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        // Keeps a value already set and otherwise falls back to the default station id.
        if (themeColorRes == -1) {
        	themeColorRes = StationNames.getDefaultId(this);
        }
        // True when the info dialog was open or an info fetch was in progress before recreation;
        // it shortens the playlist age limit below.
        boolean trackInfoRequested;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRequested = false;
		}
		final Intent intent = getIntent();
		if (intent != null) {
        	// -1 when the launching intent asks for no auto-play.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// While the manager is already loading, no second load starts; the list arrives by
		// broadcast.
		if (Radio261595_PlaylistManager.isLoading(this)) {
			// The expandable check runs only on a fresh start; after recreation the saved flags
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio261595_track_types, R.array.Radio261595_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion gets its spinner back.
			if (Radio261595_PlaylistManager.isExpanding(this)) {
				showRefreshAction();				
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio261595_track_types, R.array.Radio261595_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved list up to one day old is accepted; with track info pending, 0
				// is passed instead.
				long isStaleMilliseconds = !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L;
				loadPlaylist(isStaleMilliseconds);
			}
			else {
				// A list that needs no expansion is built straight from the resource arrays and
				// shown at once; onServiceConnected later hands it to the service.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Radio261595/radio_playlist_62";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio261595_track_files,
						R.array.Radio261595_track_titles,
						R.array.Radio261595_track_descriptions, R.array.Radio261595_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();
	    		playlist = playlistBuilder.build();
				setupRecyclerView();
			}
		}
		
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme derive the colors from the toolbar theme, until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info view
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = 
				new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so the dialog is not reopened
							// after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			// An indeterminate progress dialog shown while info is fetched.
			case 3: // "Getting track info" progress dialog 
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and clears its state; if no fetch is
						// running, the dialog is only dismissed.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Runs on each showDialog. Case 2 fills the info view from the stored fields. Case 3 starts
	 * the fetch for pendingItem, and every one of its paths ends by removing dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section below follows one rule: with text, its heading, divider and value
				// show; with null or empty text, all three are gone. A missing title shows
				// track_has_no_title instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View line = (View) trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = (View) trackInfoView.findViewById(R.id.album_heading);
					line = (View) trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = (View) trackInfoView.findViewById(R.id.year_heading);
					line = (View) trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = (View) trackInfoView.findViewById(R.id.description_heading);
					line = (View) trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it applies after layout, when the
							// description's height is known.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
								     public final void run() {
				                         scrollView.scrollTo(0, trackInfoScrollY);
								     } 
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem pendingItem_ = pendingItem;
				if (pendingItem_ != null) {
					// Live streams query the station status, unless the url equals lastBadHtml, in
					// which case the dialog opens at once with an empty status.
					if (pendingItem_.type.isLiveStream()) { 
	    				if (hasNewTrackInfo(pendingItem_.uri)) {
							pendingItem = pendingItem_;
							final StreamInfoTask2.Listener shoutcastCallback = new StreamInfoTask2.Listener() {
								@Override
								public final void onStreamStatus(StreamStatus status) {
									showTrackInfo(pendingItem_, status);
								}
							};
							StreamInfoTask2 streamTask = new StreamInfoTask2(shoutcastCallback);
							// Stored so that cancelling the progress dialog can cancel this task.
							currentTask = streamTask;
							streamTask.execute(new String[] { pendingItem_.uri });
						}
						else {
							showTrackInfo(pendingItem_, StreamStatus.empty());
						}
					}
					else { // not a stream; read the track's metadata
						// Files are read for tags: assets through AssetInfoTask, anything else
						// through StreamInfoTask. Both report to the same callback.
						pendingItem = pendingItem_;
						final TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(String title, String album, String artist, String year) {
								currentTask = null;
								pendingItem = null;
								// The callback hops to the main thread before touching dialogs. An
								// empty concatenation of the four fields means no metadata and
								// shows an error toast instead of the dialog.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											if ((title + album + artist + year).length() > 0) { // track has metadata (e.g., from ID3 tags)
												trackInfoTitle = title;
												trackInfoAlbum = album;
												trackInfoArtist = artist;
												trackInfoYear = year;
												trackInfoShoutcast = "";
												trackInfoDescription = pendingItem_.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
											else {
												Toast.makeText(Radio261595.this, R.string.error_track_has_no_info, Toast.LENGTH_LONG).show();
											}
										}		
									});
								}
							}
						};
						if (pendingItem_.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
							currentTask = assetTask;
							try {
								String assetPath = pendingItem_.uri;
								// An asset url is relative to the playlist folder when there is
								// one. Without a playlist the url is used as it is.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									// Example: folder radio with url a.mp3 opens the asset
									// radio/a.mp3.
									assetPath = playlist.folder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								// An asset that cannot be opened ends the fetch with the same
								// no-info toast the callback uses.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(Radio261595.this, R.string.error_track_has_no_info, Toast.LENGTH_LONG).show();
										}		
									});
								}
							}
						}
						else {
							StreamInfoTask metadataTask = new StreamInfoTask(trackInfoCallback);
							currentTask = metadataTask;
							metadataTask.execute(new String[] { pendingItem_.uri });
						}
					}
				}
				else {
					// A null pendingItem still closes the progress dialog and reports a missing
					// track.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								Toast.makeText(Radio261595.this, R.string.error_missing_current_track, Toast.LENGTH_LONG).show();
							}		
						});
					}
					
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * False for a null url and for the url recorded in lastBadHtml; any other url counts as new.
	 */
	private boolean hasNewTrackInfo(String audioFullUrl) {
		return audioFullUrl != null && !audioFullUrl.equals(lastBadHtml);
	}

	/**
	 * Loads the banner into the same layout that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The info task is cancelled and references dropped before super, so late callbacks find no
	 * pending item.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

}
