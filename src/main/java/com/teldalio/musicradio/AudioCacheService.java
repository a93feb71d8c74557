/*
 * Runs as an Android service that holds the cache map for the currently selected cache file and
 * coordinates other services that download, load and save its entries. Requests arrive through
 * onStartCommand actions or the TrackInfoLoader methods, and the work is handed to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater by starting them with intents. Their
 * results come back as local broadcasts to the four inner receivers, which update currentCache and
 * re-broadcast AudioCache events. The receivers and request methods share currentFileName,
 * currentCache, the saving, loading and pending file names, pendingDownloads and foregroundCount.
 * Loaded maps are kept in a static registry keyed by file name, and a change timestamp compared
 * with a save timestamp decides whether a save is needed.
 */
package com.teldalio.musicradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService 
    extends Service
    implements TrackInfoLoader
{
	
	/**
	 * Size argument passed to each AudioCacheMap built in this class, at the field initialiser, in
	 * onCreate and in setCurrentFile.
	 */
	public static int getDefaultCacheSize()
	{
		return 1024;
	}
	
	/**
	 * Static registry from cache file name to its map, so it outlives any single service instance.
	 * putCache creates it lazily, so it stays null until the first non-empty name is stored. A
	 * ConcurrentHashMap rejects null values, which is why putCache removes the entry instead of
	 * storing null.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Name of the file whose map is currentCache, empty until setCurrentFile runs. SAVE_CACHE and
	 * LOAD_CACHE fall back to it, and downloadItem stamps it on download intents so the receivers
	 * can recognise their own file.
	 */
	private String currentFileName = "";
	/**
	 * Both timestamps are wall-clock milliseconds. isCacheChanged compares them, so any status
	 * change recorded after the last confirmed save makes the cache count as dirty.
	 */
	private long lastSaveTime;
	/**
	 * Updated on every status change from the current map, and after a successful load or merge.
	 */
	private long lastChangeTime;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of outstanding reasons to stay in the foreground. It is raised by
	 * showForegroundNotification and lowered when a counted download finishes, is cancelled, fails
	 * or is not started. It is clamped at zero, and at that point a dirty cache is saved and the
	 * notification removed.
	 */
	private int foregroundCount;
	/**
	 * Name of the save currently handed to AudioCacheSaver, empty when there is none. startSaving
	 * skips a second save of the same name, and the saver receiver ignores results for any other
	 * name.
	 */
	private String savingFileName;
	/**
	 * Name of the load currently handed to AudioCacheLoader. loadFile skips a repeat request for
	 * this name, and cancel and error results only count when they match it.
	 */
	private String loadingFileName;
	/**
	 * Read by the saver receiver: when it is non-empty after a save ends, that file is loaded and
	 * the field cleared.
	 */
	private String pendingFileName = "";
	
	/**
	 * Counts one more foreground holder. startForeground is called again with the same
	 * notification id, so repeated calls update a single notification instead of adding new ones.
	 */
	private void showForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Undoes one showForegroundNotification. The cache is saved and the foreground left only when
	 * the count falls to zero or below. For example, if two downloads were started and one is
	 * released, the count is 1 and the notification stays.
	 */
	private void releaseForeground()
	{
		foregroundCount--;
		if (foregroundCount <= 0)
		{
			foregroundCount = 0;
			saveCacheIfChanged();
			stopForeground(true);
		}
	}
	
	/**
	 * Registers a map under fileName, or unregisters it when cache is null. Null or empty names
	 * are ignored, so nothing is ever stored under an empty current file name.
	 */
	public static void putCache(String fileName, AudioCacheMap cache)
	{
		if (fileName != null &&
			fileName.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			
			if (caches != null)
			{
				if (cache != null)
				{
					caches.put(fileName, cache);
				}
				else
				{
					caches.remove(fileName);
				}
			}
		}			
	}
	
	/**
	 * Returns null for a null or empty name, before the first putCache, or when the name is not
	 * registered.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		AudioCacheMap cache = null;
		
		if (fileName != null &&
			fileName.length() > 0 &&
			caches != null)
		{
			cache = caches.get(fileName);
		}
		
		return cache;
	}
	
	/**
	 * Turns deletions reported by AudioCacheMap into DELETED broadcasts, or into ERROR broadcasts
	 * with a message when the file could not be removed. It is attached to each map this service
	 * constructs or makes current.
	 */
	private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener()
		{
			@Override
			public final void onFileDeleted(String fromUri, String toPath, boolean isDeleted)
			{
				if (isDeleted)
				{
					broadcastDeleted(fromUri, toPath);
				}
				else
				{
					broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
				}
			}
		};

	/**
	 * Starts with an empty map so the TrackInfoLoader methods have something to work on before a
	 * cache file is chosen. onCreate attaches the status listener.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheListener);

	/**
	 * Each state change in the current map marks the cache dirty, broadcasts STATUS_CHANGE with
	 * the state name and file, and then forwards the change to the optional statusListener.
	 */
	private TrackInfoLoader.CacheStatusListener cacheStatusListener = new TrackInfoLoader.CacheStatusListener()
		{
			@Override
			public final void onStatusChanged(String filename, CacheItem.CacheState state)
			{
				lastChangeTime = System.currentTimeMillis();
				
				Intent intent = new Intent();
				intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.teldalio.musicradio.extra.STATUS", state.name());
				intent.putExtra("com.teldalio.musicradio.extra.FILE", filename);
				localBroadcastManager.sendBroadcast(intent);
				
				if (statusListener != null)
				{
					statusListener.onStatusChanged(filename, state);
				}
			}
		};

	/**
	 * Stores a flag under "notfound_" plus the name in the private AudioCacheService preferences.
	 * preloadFile checks this flag to skip later merge loads of that file. apply writes
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null &&
			fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	
	}
	
	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Initialised first because deleteItem and downloadItem consult NetworkState.isConnected.
		NetworkState.init(this);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only on API 26 and later. This channel is silent,
		// low-importance and hidden on the lock screen, and its id matches the one used in
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel audioDownloadChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			audioDownloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioDownloadChannel.setShowBadge(false);
			audioDownloadChannel.enableLights(false);
			audioDownloadChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioDownloadChannel);				
		}

		// Guards against a null or EMPTY map, so the listener assignment below always has a real
		// map.
		if (currentCache == null ||
			currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheListener);
		}
		// Status changes reach listeners and mark the cache dirty only once this listener is
		// attached.
		currentCache.statusListener = cacheStatusListener;
		
		// One receiver takes all five FileDownloader actions and branches on the action. onDestroy
		// unregisters it and nulls the field.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.teldalio.musicradio.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.teldalio.musicradio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.teldalio.musicradio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.teldalio.musicradio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		// savingFileName starts empty, and startSaving rejects empty names, so the first real save
		// is never treated as a duplicate.
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.teldalio.musicradio.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.teldalio.musicradio.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		
		// loadingFileName starts empty for the same reason, so the first loadFile call always
		// proceeds.
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.teldalio.musicradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.teldalio.musicradio.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.teldalio.musicradio.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		
		// Receives AudioCacheUpdater results for downloads recorded into a cache file other than
		// the current one.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.teldalio.musicradio.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.teldalio.musicradio.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing here. START_NOT_STICKY tells
	 * the system not to recreate the service after killing it unless new start requests are
	 * pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.teldalio.musicradio.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.teldalio.musicradio.AudioCache.action.SAVE_CACHE"))
		{
			// An absent or empty FILENAME falls back to the current file. If both are empty,
			// startSaving rejects the name and nothing is saved.
			String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
			if ((fileName == null ||
				fileName.length() == 0) &&
				currentFileName != null &&
				currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			
			// ONLY_IF_CHANGED skips the save unless a status change came after the last confirmed
			// save.
			if (intent.getBooleanExtra("com.teldalio.musicradio.extra.ONLY_IF_CHANGED", false))
			{
				if (isCacheChanged())
				{
					saveCache(fileName);
				}
			}
			else
			{
				saveCache(fileName);
			}
		}
		else if (action.equals("com.teldalio.musicradio.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
			if ((fileName == null ||
				fileName.length() == 0) &&
				currentFileName != null &&
				currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			
			// loadFile itself drops null or empty names and repeats of the file already loading.
			loadFile(fileName);
		}
		else if (action.equals("com.teldalio.musicradio.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.teldalio.musicradio.AudioCache.action.DOWNLOAD"))
		{
			// The download extras go straight to downloadItem, which returns early if this URI is
			// already pending.
			String fromUri = intent.getStringExtra("com.teldalio.musicradio.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.teldalio.musicradio.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT");
			
			downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.teldalio.musicradio.AudioCache.action.DELETE"))
		{
			// deleteItem acts only when the item is cached and the network is connected.
			String fromUri = intent.getStringExtra("com.teldalio.musicradio.extra.FROM_URI");
			deleteItem(fromUri);
		}
		
		return START_NOT_STICKY;
	}

	/**
	 * Handles AudioCacheSaver results and acts only on those matching savingFileName. Each outcome
	 * clears savingFileName, which allows a later save of that name, and then starts any load
	 * waiting in pendingFileName.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.teldalio.musicradio.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
				if (fileName != null &&
					fileName.equals(savingFileName))
				{
					// Only a confirmed save advances lastSaveTime, which is what makes
					// isCacheChanged false again. Cancelled or failed saves leave the cache dirty.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
		            savingFileName = "";
		            
		            if (pendingFileName != null &&
		                pendingFileName.length() > 0)
		            {
		                loadFile(pendingFileName);
		                pendingFileName = "";
		            }
				}
			}
			else if ("com.teldalio.musicradio.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
				if (fileName != null &&
					fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
		            savingFileName = "";
		            
		            if (pendingFileName != null &&
		                pendingFileName.length() > 0)
		            {
		                loadFile(pendingFileName);
		                pendingFileName = "";
		            }
				}
			}
			else if ("com.teldalio.musicradio.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
				if (fileName != null &&
					fileName.equals(savingFileName))
				{
		            broadcastError();
		            savingFileName = "";
		            
		            if (pendingFileName != null &&
		                pendingFileName.length() > 0)
		            {
		                loadFile(pendingFileName);
		                pendingFileName = "";
		            }					
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load comes from preloadFile. The loaded
	 * map takes in the current entries, becomes current under the current name, and its own file
	 * is deleted and flagged not found. A plain load is applied only when it is for the current
	 * file.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.teldalio.musicradio.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
				if (fileName != null &&
					fileName.length() > 0)
				{
					if (intent.getBooleanExtra("com.teldalio.musicradio.extra.MERGE_AND_DELETE", false))
					{
						boolean ok = false;
						// A merge of the current file's own name, or of a name with no registered
						// map, leaves ok false, so no LOADED broadcast is sent.
						if (fileName.length() > 0 &&
							!fileName.equals(currentFileName))
						{
							AudioCacheMap cache = getCache(fileName);
							if (cache != null)
							{
								// Coalesce the current file
								cache.deleteListener = cacheListener;
								cache.statusListener = cacheStatusListener;
								// If the cache is different from the 
								// current cache then copy the current
								// cache into the new cache map and then
								// set that as the current cache.
								if (cache != currentCache &&
									currentCache != null)
								{
									// merge is called on the loaded map with the current map as
									// its argument, so the combined entries live in the loaded map
									// object, which then becomes current.
									cache.merge(currentCache);
								}
								
								currentCache = cache;
								
								// Register the current cache under the current file name
								AudioCacheService.putCache(currentFileName, currentCache);
								
								// Delete the merged cache file
								File f = getFileStreamPath(fileName);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs through FileDeleteTask and its
								// result is not used.
								String fileToDelete = f.getAbsolutePath();
								if (f.exists())
								{
									new FileDeleteTask(
										new FileDeleteTask.DeleteCallback() 
										{
											@Override
											public final void onDeleted(boolean ok) 
											{
											}
										}).execute(fileToDelete);
								}
								
								// Flagging the file as not found keeps preloadFile from starting
								// another merge of the same, now deleted, file.
								markNotFound(AudioCacheService.this, fileName);
								
								if (fileName.length() > 0 &&
									caches != null)
								{
									// Once the entry is removed, getCache for this name returns
									// null, so a later setCurrentFile with it would register a
									// fresh map and load it.
									caches.remove(fileName);
								}
								
								ok = true;
							}
						}

						if (ok)
						{
							// Merged entries count as a change, so the next save-if-changed writes
							// them into the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else
					{
						// A plain load result for any file other than the current one is ignored,
						// and loadingFileName is left as it was.
						if (fileName.equals(currentFileName))
				        {
			    			// With coalesce true, the entries held in memory are merged into the
			    			// map registered for this name, or a fresh map is registered if there
			    			// is none. While loadingFileName still holds this name, the loadFile
			    			// call inside does not restart the load.
			    			setCurrentFile(fileName, true);

					        if (fileName.equals(pendingFileName))
					        {
					            pendingFileName = "";
					        }
					        
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
				        }				        
					}
				}
			}
			else if ("com.teldalio.musicradio.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Cancel results for a load other than the tracked one are dropped.
				String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
				if (fileName != null &&
					fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";									
				}
			}
			else if ("com.teldalio.musicradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
				// For a merge preload, a missing file is only recorded, so later preloads skip it
				// and no error is broadcast. For a plain load, a missing file is reported as a
				// generic error.
				if (intent.getBooleanExtra("com.teldalio.musicradio.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);					
				}
				else
				{
					if (fileName != null &&
						fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}				
				}
			}
			else if ("com.teldalio.musicradio.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.teldalio.musicradio.extra.FILENAME");
				// Errors from merge preloads are ignored entirely.
				if (!intent.getBooleanExtra("com.teldalio.musicradio.extra.MERGE_AND_DELETE", false))
				{
					if (fileName != null &&
						fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}				
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader progress and results. A broadcast is relevant when it carries the
	 * current cache file name or its URI is already in the current map. Relevant results update
	 * the item state, and downloads counted in foregroundCount release one foreground hold.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// isCurrentFile relies on the AUDIO_CACHE_FILENAME that downloadItem stamps. A
			// download started before changeCurrentFile carries the old name and fails this test.
			String intentFileName = intent.getStringExtra("com.teldalio.musicradio.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = (intentFileName != null &&
				intentFileName.equals(currentFileName));
			
			if ("com.teldalio.musicradio.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.teldalio.musicradio.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0 &&
					(isCurrentFile ||
					currentCache.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("com.teldalio.musicradio.extra.TO_PATH");
	
					// A DOWNLOADING report also marks the URI pending, so downloadItem returns
					// early for it and its final result is treated as finished.
					currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
	
		            markPending(fromUri);
	
		            broadcastDownloading(fromUri, toPath);
				}
			}
	        // This is a plain if rather than an else-if, but the actions differ, so at most one
	        // branch handles a given broadcast.
	        if ("com.teldalio.musicradio.FileDownloader.broadcast.DOWNLOADED".equals(action))
	        {
				String fromUri = intent.getStringExtra("com.teldalio.musicradio.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (isCurrentFile ||
						currentCache.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.teldalio.musicradio.extra.TO_PATH");
		
				        currentCache.setCached(fromUri, true);
				        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
	
						// The autoplay PendingIntent travels with the download intent and is fired
						// here. A PendingIntent cancelled in the meantime is skipped silently.
						if (intent.getBooleanExtra("com.teldalio.musicradio.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ignored){}
							}							
						}
	
						// finished is computed before the URI is removed from pendingDownloads
						// below, because removing it first would make isPendingDownload false.
						boolean finished = isCurrentFile ||
							isPendingDownload(fromUri);
			            
						// The set is dropped when it empties, so the null check in
						// isPendingDownload covers the case of no downloads.
						if (pendingDownloads != null)
			            {
			                pendingDownloads.remove(fromUri);
			                if (pendingDownloads.isEmpty())
			                {
			                    pendingDownloads = null;
			                }
			            }
			
			            broadcastDownloaded(fromUri, toPath);
			
			            // Only counted downloads release a hold. For example, with two pending
			            // downloads the count goes from 2 to 1 here, and the notification stays
			            // until the second finishes.
			            if (finished)
			            {
			                foregroundCount--;
			                if (foregroundCount <= 0)
			                {
			                    foregroundCount = 0;
								saveCacheIfChanged();
			                    stopForeground(true);
			                }
			            }			            
					}
					
					// Downloads for another cache file are recorded by the updater
					if (!isCurrentFile)
					{
						// The updater needs the cache file name, the URI as KEY and the saved
						// path. If any of these is missing, the download is not recorded in that
						// file.
						String pathToDownloadedFile = intent.getStringExtra("com.teldalio.musicradio.extra.TO_PATH");
						if (intentFileName != null &&
							!intentFileName.isEmpty() &&
							fromUri != null &&
							!fromUri.isEmpty() &&
							pathToDownloadedFile != null &&
							!pathToDownloadedFile.isEmpty())
						{
			                // The original extras are copied first so that AUTOPLAY and
			                // AUTOPLAY_INTENT go along. The explicit extras put afterwards
			                // override any copied keys with the same name.
			                Intent intentUpdate = new Intent("com.teldalio.musicradio.AudioCacheUpdater.action.SET_DOWNLOADED");
			            	intentUpdate.setClass(getApplicationContext(), AudioCacheUpdater.class);
				            if (intent != null)
				            {
					            Bundle extras = intent.getExtras();
				            	intentUpdate.putExtras(extras);
				            }
			            	intentUpdate.putExtra("com.teldalio.musicradio.extra.AUDIO_CACHE_FILENAME", intentFileName);
			            	intentUpdate.putExtra("com.teldalio.musicradio.extra.KEY", fromUri);
			            	intentUpdate.putExtra("com.teldalio.musicradio.extra.PATH", pathToDownloadedFile);
			            	// Started as a foreground service, which on API 26 and later obliges
			            	// the updater to call startForeground promptly.
			            	ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);							
			            }							
					}
				}
	        }
	        else if ("com.teldalio.musicradio.FileDownloader.broadcast.PROGRESS".equals(action))
	        {
				String fromUri = intent.getStringExtra("com.teldalio.musicradio.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (isCurrentFile ||
						currentCache.contains(fromUri))
					{
						// Missing progress extras default to 0.
						long progressBytes = intent.getLongExtra("com.teldalio.musicradio.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.teldalio.musicradio.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.teldalio.musicradio.extra.TO_PATH");
	
						// Same extraction as fileNameOf: the text after the last '/', or failing
						// that the last '\', or else the whole path. For example, "/cache/a.mp3"
						// gives "a.mp3".
						String fileName = "";
						if (toPath != null)
						{
							int lastSlash = toPath.lastIndexOf('/');
							if (lastSlash < 0)
							{
								lastSlash = toPath.lastIndexOf('\\');
							}
							
							if (lastSlash >= 0)
							{
								fileName = toPath.substring(lastSlash + 1);
							}
							else
							{
								fileName = toPath;
							}
						}
						
						// Reuses the single builder and notification id, so each progress report
						// replaces the foreground notification instead of adding one.
						Notification notification = 
							getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
			
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
	        }
	        else if ("com.teldalio.musicradio.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
				String fromUri = intent.getStringExtra("com.teldalio.musicradio.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (isCurrentFile ||
						currentCache.contains(fromUri))
					{
				        // The CANCELLED state is set even for downloads that were not counted;
				        // only counted ones release a hold.
				        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
	
				        boolean finished = isCurrentFile ||
						    isPendingDownload(fromUri);
				            
						if (finished)
				        {
			                // Unlike the DOWNLOADED branch, the pending entry is removed only
			                // inside the finished block. The effect is the same, because finished
			                // is always true when the URI is pending.
			                if (pendingDownloads != null)
			                {
				                pendingDownloads.remove(fromUri);
				                if (pendingDownloads.isEmpty())
				                {
				                    pendingDownloads = null;
				                }
			                }
			                
			                foregroundCount--;
			                if (foregroundCount <= 0)
			                {
			                    foregroundCount = 0;
								saveCacheIfChanged();
			                    stopForeground(true);
			                }
				        }					
					}
				}
	        }
	        else if ("com.teldalio.musicradio.FileDownloader.broadcast.ERROR".equals(action))
	        {
				String fromUri = intent.getStringExtra("com.teldalio.musicradio.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (isCurrentFile ||
						currentCache.contains(fromUri))
					{
				        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
				        
				        // A non-empty ERROR_MESSAGE is forwarded as the error text. Otherwise a
				        // generic ERROR broadcast with an empty FILE extra is sent.
				        String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				        if (errorMessage != null &&
				        	errorMessage.length() > 0)
				        {
				        	broadcastErrorMessage(errorMessage);
				        }
				        else
				        {
				        	broadcastError();
				        }
	
				        boolean finished = isCurrentFile ||
						    isPendingDownload(fromUri);
				            
						if (finished)
				        {
			                if (pendingDownloads != null)
			                {
				                pendingDownloads.remove(fromUri);
				                if (pendingDownloads.isEmpty())
				                {
				                    pendingDownloads = null;
				                }
			                }
			                
			                foregroundCount--;
			                if (foregroundCount <= 0)
			                {
			                    foregroundCount = 0;
								saveCacheIfChanged();
			                    stopForeground(true);
			                }
				        }					
					}
				}
	        }
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded into another cache file, without
	 * looking the keys up in currentCache. A pending key releases one foreground hold. SAVED is
	 * re-broadcast as DOWNLOADED whether or not the key was pending.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.teldalio.musicradio.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
    			String key = intent.getStringExtra("com.teldalio.musicradio.extra.KEY");
    			if (key != null &&
    				key.length() > 0)
    			{
    				String path = intent.getStringExtra("com.teldalio.musicradio.extra.PATH");

    				// Fires the autoplay PendingIntent when the updater's result asks for it,
    				// ignoring one that was cancelled.
    				if (intent.getBooleanExtra("com.teldalio.musicradio.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignored){}
						}							
					}
					
				    // Read before the removal below, for the same reason as in the downloader
				    // receiver.
				    boolean finished = isPendingDownload(key);
				    if (finished)
			        {
		                if (pendingDownloads != null)
		                {
			                pendingDownloads.remove(key);
			                if (pendingDownloads.isEmpty())
			                {
			                    pendingDownloads = null;
			                }
		                }
		                
		                broadcastDownloaded(key, path);
		                
		                foregroundCount--;
		                if (foregroundCount <= 0)
		                {
		                    foregroundCount = 0;
							saveCacheIfChanged();
		                    stopForeground(true);
		                }
				    }
					else
					{
		                broadcastDownloaded(key, path);
					}
    			}				
			}
			else if ("com.teldalio.musicradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
    			String key = intent.getStringExtra("com.teldalio.musicradio.extra.KEY");
    			if (key != null &&
    				key.length() > 0)
    			{
    			    boolean finished = isPendingDownload(key);
    			    if (finished)
    		        {
		                if (pendingDownloads != null)
		                {
			                pendingDownloads.remove(key);
			                if (pendingDownloads.isEmpty())
			                {
			                    pendingDownloads = null;
			                }
		                }

	                	foregroundCount--;
		                if (foregroundCount <= 0)
		                {
		                    foregroundCount = 0;
							saveCacheIfChanged();
		                    stopForeground(true);
		                }
    		        }
    			}
			}
			else if ("com.teldalio.musicradio.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
    			String key = intent.getStringExtra("com.teldalio.musicradio.extra.KEY");
    			if (key != null &&
    				key.length() > 0)
    			{
    			    boolean finished = isPendingDownload(key);
    			    if (finished)
    		        {
		                if (pendingDownloads != null)
		                {
			                pendingDownloads.remove(key);
			                if (pendingDownloads.isEmpty())
			                {
			                    pendingDownloads = null;
			                }
		                }

	                	foregroundCount--;
		                if (foregroundCount <= 0)
		                {
		                    foregroundCount = 0;
							saveCacheIfChanged();
		                    stopForeground(true);
		                }
    		        }
    			}
			}
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true asks the system to call onRebind, not onBind, when a client binds again after
	 * all clients have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Unregisters the receivers first, so no late result can change state during shutdown. It then
	 * starts a save if the cache is dirty and finally detaches the listeners from the map.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// The save is only started here. Its result broadcast is no longer received, because the
		// saver receiver was unregistered above.
		saveCacheIfChanged();
		if (currentCache != null)
		{
			// The static caches registry can outlive this service, and the listeners are inner
			// objects that refer back to it, so they are cleared before the map is dropped.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	/**
	 * Makes fileName's registered map current. If there is none, it registers a new empty map and
	 * asks the loader to fill it. With coalesce, the previous current map's entries are merged
	 * into the registered map first.
	 */
	private void setCurrentFile(String fileName, boolean coalesce)
	{
		AudioCacheMap cache = getCache(fileName);
		if (cache == null)
		{
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheListener);
			currentCache.statusListener = cacheStatusListener;
			
			AudioCacheService.putCache(fileName, currentCache);
			
			loadFile(fileName);
		}
		else
		{
			cache.deleteListener = cacheListener;
			cache.statusListener = cacheStatusListener;
			if (coalesce &&
				currentCache != null)
			{
				// Merge statuses from existing cache items
				if (cache != currentCache)
				{
					cache.merge(currentCache);
				}
			}
			currentCache = cache;
		}
		
		// Set last, after the map switch; the loader receiver compares LOADED names with this
		// field.
		currentFileName = fileName;
	}
	
	/**
	 * Switching to the current name does nothing. With a named current file, the old map is
	 * re-registered and saved, and then the new file's map replaces it without merging. With no
	 * current name, the in-memory entries are merged into the new file's map.
	 */
	public void changeCurrentFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (currentCache != null)
			{
				if (fileName.equals(currentFileName))
				{
					return;
				}
				else
				{
					if (currentFileName != null &&
						currentFileName.length() > 0)
					{
						AudioCacheService.putCache(currentFileName, currentCache);
						// The save is asynchronous and the switch below does not wait for it. The
						// map is registered under the old name, so the saver can still reach it
						// after currentCache changes.
						saveCache(currentFileName);					
					}
					else
					{
						setCurrentFile(fileName, true);
						return;
					}
				}
			}
			setCurrentFile(fileName, false);
		}				
	}
	
	/**
	 * Starts a merge load of another cache file unless it is the current file or has been flagged
	 * not found. The result goes to the MERGE_AND_DELETE path of AudioCacheLoaderReceiver. Unlike
	 * loadFile, it does not set loadingFileName.
	 */
	public void preloadFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			if (fileName.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + fileName, false);				
				}				
			}
			if (!notFound)
			{
				if (!fileName.equals(currentFileName))
				{
			        Intent intent = new Intent(this, AudioCacheLoader.class);
			        intent.putExtra("com.teldalio.musicradio.extra.FILENAME", fileName);
			        intent.putExtra("com.teldalio.musicradio.extra.MERGE_AND_DELETE", true);
				    // Started with startService, whereas the saver and updater are started with
				    // startForegroundService.
				    startService(intent);
				}
			}			
		}
	}
	
	/**
	 * Starts AudioCacheLoader for a non-empty name unless that name is already loading. The
	 * request is recorded in loadingFileName before the service is started, and a matching
	 * pendingFileName is cleared.
	 */
	void loadFile(String fileName)
	{
		if (fileName != null &&
			fileName.length() > 0)
		{
		    if (!fileName.equals(loadingFileName))
		    {
		        Intent intent = new Intent(this, AudioCacheLoader.class);
		        intent.putExtra("com.teldalio.musicradio.extra.FILENAME", fileName);
		        loadingFileName = fileName;
			    startService(intent);
		
				if (fileName.equals(pendingFileName))
				{
					pendingFileName = "";
				}
		    }
		}
	}
	
	/**
	 * Saves currentCache under fileName, which may differ from currentFileName when SAVE_CACHE
	 * names another file.
	 */
	private void saveCache(String fileName)
	{
		startSaving(fileName, currentCache);			
	}

	/**
	 * Called when the last foreground hold is released and on destroy, so those points only write
	 * the cache when something changed.
	 */
	private void saveCacheIfChanged()
	{
		if (isCacheChanged())
		{
			saveCache(currentFileName);
		}			
	}

	/**
	 * Registers the map under fileName before starting the saver, so it can be reached through
	 * getCache by that name. A save of the name already being saved is skipped, not queued.
	 */
	private void startSaving(String fileName, AudioCacheMap saver)
	{
	    if (fileName != null &&
	    	fileName.length() > 0 &&
	    	saver != null &&
	    	!fileName.equals(savingFileName))
	    {
	        Intent intent = new Intent(this, AudioCacheSaver.class);
	        AudioCacheService.putCache(fileName, saver);
	        intent.putExtra("com.teldalio.musicradio.extra.FILENAME", fileName);
	        savingFileName = fileName;
	        ContextCompat.startForegroundService(this, intent);
	    }
	}
	
	/**
	 * For example, a change at 1000 ms after a save at 900 ms gives true. A save confirmed at 1200
	 * ms makes it false until the next change.
	 */
	private boolean isCacheChanged()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * URIs whose download result this service is waiting for; null whenever empty. The receivers
	 * use membership to decide whether a result releases a foreground hold.
	 */
	private Set<String> pendingDownloads;

	private void markPending(String fromUri)
	{
	    if (pendingDownloads == null)
	    {
	        pendingDownloads = new ArraySet<String>();
	    }

	    pendingDownloads.add(fromUri);
	}

	boolean isPendingDownload(String fromUri)
	{
	    return pendingDownloads != null &&
	    	fromUri != null &&
	        pendingDownloads.contains(fromUri);
	}

	/**
	 * TrackInfoLoader entry point: downloads without overwrite or autoplay.
	 */
	@Override public boolean download(String fromUri)
	{
		return downloadItem(fromUri, false, false, null);
	}
	
	/**
	 * Only QUEUED or DOWNLOADING items get a CANCEL request. The outcome comes back as a CANCELLED
	 * broadcast to FileDownloaderReceiver.
	 */
	@Override public void cancelDownload(String fromUri)
	{
		if (currentCache != null &&
			fromUri != null &&
			fromUri.length() > 0)
		{
			CacheItem.CacheState state = currentCache.getState(fromUri);
			if (state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.teldalio.musicradio.FileDownloader.action.CANCEL", null, 
					getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", fromUri);
				intent.putExtra("com.teldalio.musicradio.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.teldalio.musicradio.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}		
	}
	
	/**
	 * Returns true once the item passes the checks, before the asynchronous delete finishes; the
	 * outcome is reported by DELETED or ERROR broadcasts. An item with a null or empty path also
	 * returns true, with nothing changed.
	 */
	@Override public boolean deleteItem(String fromUri)
	{
		boolean ok = false;
		
		if (currentCache != null &&
			fromUri != null &&
			fromUri.length() > 0 &&
			NetworkState.isConnected() &&
			currentCache.isCached(fromUri))
		{
			// Copied into final locals so the anonymous callback can use them.
			final String fileName = fromUri;
			final String path = currentCache.getPath(fromUri);
			if (path != null &&
				path.length() > 0)
			{
				// Make sure the file exists
				File file = new File(path);
				if (file.exists())
				{
					new FileDeleteTask(
						new FileDeleteTask.DeleteCallback() 
						{
							@Override
							public final void onDeleted(boolean ok) 
							{
								// On success the item reverts to READY and uncached, so a later
								// downloadItem fetches it again.
								if (ok)
								{
									currentCache.setCached(fileName, false);
									currentCache.setState(fileName, CacheItem.CacheState.READY);									
									broadcastDeleted(fileName, path);									
								}
								else
								{
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
				}
				else
				{
					// If the file does for some reason not exist then just 
					// set the cache uri to false and continue on.
					currentCache.setCached(fileName, false);
					currentCache.setState(fileName, CacheItem.CacheState.READY);					
				}
			}			
			
			ok = true;
		}

		return ok;
	}
	
	/**
	 * Queues a download of fromUri into the current cache file. It returns true when the URI is
	 * already pending, already on disk (unless overwriteOld is set) or handed to FileDownloader.
	 * It returns false when the URI is null or empty, there is no map, or the network is down.
	 */
	@Override public boolean downloadItem(String fromUri, boolean overwriteOld, boolean autoplay, PendingIntent autoplayIntent)
	{
	    if (isPendingDownload(fromUri))
        {
            return true;
        }

        // Every call that gets past the pending check raises foregroundCount by one. The receivers
        // lower it once per finished download and call stopForeground when it reaches zero. A
        // call that starts no download lowers it again before returning.
        showForegroundNotification(
            getNotificationBuilder()
                .setContentText("")
                .build());
        
        if (currentCache != null &&
        	fromUri != null &&
        	fromUri.length() > 0)
        {
        	// The cached flag alone is not enough: the file must also exist, otherwise the
        	// download proceeds.
        	if (!overwriteOld &&
        		currentCache.isCached(fromUri))
        	{
	            String path = currentCache.getPath(fromUri);
	            File file = new File(path);
	            if (file.exists())
	            {
	                currentCache.setState(fromUri, CacheItem.CacheState.READY);
	                broadcastAlreadyInCache(fromUri, path);
	                releaseForeground();
	                return true;
	            }
        	}
        	
            if (NetworkState.isConnected())
            {
	            // QUEUED is set before the downloader starts, so cancelDownload can already cancel
	            // the item.
	            currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
	
	            String dir = currentCache.getDirectory();
			    File d = new File(dir);
			    d.mkdirs();            
			    
			    // A fresh key is generated and stored for each queued download, including
			    // overwrites.
			    String key = currentCache.generateKey(fromUri);
	            currentCache.setKey(fromUri, key);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", fromUri);
                intent.putExtra("com.teldalio.musicradio.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.teldalio.musicradio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", autoplay);
                // Stamping the current file name lets FileDownloaderReceiver tell whether the
                // result belongs to the current cache or must be passed to AudioCacheUpdater.
                intent.putExtra("com.teldalio.musicradio.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.teldalio.musicradio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                	intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                
                intent.putExtra("com.teldalio.musicradio.extra.OVERWRITE", overwriteOld);
                // text/html is the one MIME type passed to FileDownloader as unacceptable.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.teldalio.musicradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
		        
		        // Marked pending after the start request. The receivers release the hold taken
		        // above when this URI's result arrives.
		        markPending(fromUri);            
	            
	            return true;
            }
        }
        
        // No download was started, so the hold taken above is given back.
        releaseForeground();
        return false;
	}
	
	/**
	 * Returns an empty string when there is no map, as after onDestroy.
	 */
	@Override public String getCacheDirectory()
	{
		if (currentCache != null)
		{
			return currentCache.getDirectory();
		}
	
		return "";
	}
	
	/**
	 * Optional listener that receives each status change after the STATUS_CHANGE broadcast; while
	 * it is null, no forwarding happens.
	 */
	private TrackInfoLoader.CacheStatusListener statusListener;

	/**
	 * The item methods from here on delegate to currentCache. When the map is null, they do
	 * nothing or return an empty or false value.
	 */
	@Override public void setItemProgress(String fromUri, int progress)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(fromUri, progress);
		}
	}

	@Override public void setItemProgress(String fromUri, int progress, CacheItem.CacheState status)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(fromUri, progress, status);
		}		
	}

	@Override public void setItemState(String fromUri, CacheItem.CacheState status)
	{
		if (currentCache != null)
		{
			currentCache.setState(fromUri, status);
		}		
	}

	@Override public void setItemFlag(String fromUri, boolean isCached)
	{
		if (currentCache != null)
		{
			currentCache.setCached(fromUri, isCached);
		}		
	}
	
	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	@Override public CacheItem getItem(String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(fromUri);
		}
		
		return CacheItem.empty();
	}
	
	@Override public boolean isItemPresent(String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.contains(fromUri);
		}
		
		return false;
	}
	
	@Override public boolean isItemCached(String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.isCached(fromUri);
		}
		
		return false;
	}
	
	@Override public String getItemPath(String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.getPath(fromUri);
		}
		
		return "";
	}
	
	@Override public String getItemFileName(String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.getFileName(fromUri);
		}

		return "";
	}

	/**
	 * Builds one shared builder lazily on the audio_cache channel. The progress handler changes
	 * its text and progress on each update instead of building a new one.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing
            // keeps the user from swiping the notification away.
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }

        return notificationBuilder;
    }
	
	/**
	 * Returns the text after the last '/' or, if there is none, after the last '\'. For example,
	 * "music/a.mp3" gives "a.mp3". A path without separators is returned unchanged, and null gives
	 * an empty string.
	 */
	static String fileNameOf(String path)
	{
		if (path == null)
		{
			return "";
		}
		else
		{
	    	int lastSlash = path.lastIndexOf('/');
	    	if (lastSlash < 0)
	    	{
	    		lastSlash = path.lastIndexOf('\\');
	    	}

	    	if (lastSlash >= 0)
	    	{
	    		path = path.substring(lastSlash + 1);
	    	}
		}
		
		return path;
	}
	
	/**
	 * These helpers send local broadcasts with CATEGORY_DEFAULT, the same category this service's
	 * receivers filter on; only receivers inside this app process see them.
	 */
	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", fromUri);
		intent.putExtra("com.teldalio.musicradio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);		
	}
	
	void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", fromUri);
		intent.putExtra("com.teldalio.musicradio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);		
	}
	
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", fromUri);
		intent.putExtra("com.teldalio.musicradio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);		
	}

	void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);		
	}

	void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);		
	}
	
	void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldalio.musicradio.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * A generic error with an empty FILE extra and no message.
	 */
	void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldalio.musicradio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);        
    }

	/**
	 * An error tied to an item: FILE carries the item URI passed by the callers, and ERROR_MESSAGE
	 * carries the text.
	 */
	void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.teldalio.musicradio.extra.FILE", fileName);            
        localBroadcastManager.sendBroadcast(intent);        
    }

	void broadcastErrorMessage(String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldalio.musicradio.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);        
    }

	/**
	 * FROM_URI carries the item URI, which the callers pass as fileName.
	 */
	void broadcastDeleted(String fileName, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.teldalio.musicradio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", fileName);
        intent.putExtra("com.teldalio.musicradio.extra.TO_PATH", toPath);            
        localBroadcastManager.sendBroadcast(intent);        
    }
}
