/*
 * Runs a radio playlist screen: it builds or loads a track list from resource arrays, binds to a
 * playback service and relays taps on the control buttons, list rows and context menu to it as
 * service intents. When the list is expandable, a playlist manager service loads, expands and
 * saves it and reports back through local broadcasts that PlaylistManagerReceiver merges into the
 * shared playlist and the service. AudioServiceReceiver turns playback broadcasts into title,
 * time, button and blink updates. Ringtone requests carry pendingType and pendingIndex across
 * permission screens, and track info is fetched by background tasks into a managed dialog that
 * survives recreation.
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
 * The activity is its own listener three ways: the control buttons call onClick, and updateList
 * passes this three times to PlaylistAdapter so row taps reach onItemClick and long presses reach
 * onCreateContextMenu.
 */
public class Radio261581 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The mode is written to the activity's playlist and, separately, to the service's playlist,
     * because the two are distinct objects until onServiceConnected or playTrack hands the same
     * instance to both. The mode name is committed under PLAYLIST_MODE in the file from getPrefs.
     * The options menu passes null text, so it changes mode with no toast, while the shuffle
     * indicator passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously and returns only after the preference file is
                // updated, so the stored mode is on disk before any toast appears.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than
     * through a field on its playlist, then is stored on the activity's playlist and committed as
     * REPEAT_MODE. A later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast sets the new playlist's
     * repeatMode back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Checks run in a fixed order and each failure shows a long toast and returns: external
     * storage must be mounted, a playlist must exist, the index must be valid, the item must not
     * be a live stream, and a ringtone (but not a notification or alarm sound) needs a telephony
     * device. Only then is SetRingtoneService started with the item, the playlist folder and the
     * type. type must be a RingtoneManager type constant, since getRingtoneLabel throws for
     * anything else.
     */
    private void setRingtone(int listIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            // An out-of-range index leaves item null, which falls to the
            // could-not-get-selected-item toast rather than throwing.
            if (playlist.isValidIndex(listIndex)) {
                item = playlist.getItem(listIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only TYPE_RINGTONE is refused on a device without a phone; notification and
                // alarm sounds are still set there.
                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The work is done by SetRingtoneService; this activity only packs the item, the
                // playlist folder used to locate asset files and the type into extras.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * One listener gets both the OK and the Cancel button, so callers switch on the which
     * argument; dismissing with back or an outside tap goes to cancelListener instead, and callers
     * use it to clear pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps a RingtoneManager type constant to its display label. Any other int throws
     * IllegalArgumentException, so callers holding the menu codes 1 to 3 must convert them to
     * RingtoneManager types first, as requestRingtone and onRequestPermissionsResult do.
     */
    private String getRingtoneLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId=R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId=R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId=R.string.ringtone;
                break;
            default: throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(resId);
    }

    // Global variables
    private String statusText;
    /**
     * Set when audioConnection connects and cleared only in onDestroy; nearly every control and
     * menu path checks it for null before sending the service an intent.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, then unregistered and nulled in onStop, so one start registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the cacheConnection callbacks; audioCacheService is read directly by the cache sync
     * task and the download and delete menu actions.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop so a background sync does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * background task callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A null TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE reports no
     * phone, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager==null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * pendingType holds the menu code 1 to 3 and pendingIndex the list index of a ringtone request
     * while the user is away on the write-settings screen or a permission dialog; -1 in either
     * means nothing is pending, and each outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Only MEDIA_MOUNTED passes, so storage mounted read-only, shared or absent all count as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Resolves a cache file name to a full path through the cache service and checks that the file
     * exists; a null or empty name, or no cache service yet, gives false without touching the file
     * system.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and with the live
     * playback state, off the main thread, and returns whether any entry changed so onPostExecute
     * can redraw the rows. It reads the playlist and both services through the activity field
     * rather than a snapshot.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio261581 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean isChanged = false;

            // Without both a playlist and a cache service there is nothing to reconcile and the
            // result stays false.
            if (list != null && activity.audioCacheService != null) {
                boolean isConnected = NetworkState.isConnected();

                // With a playback service the loop also rewrites PLAYING, STREAMING and PAUSED
                // states; without one it only checks pinned and downloaded entries against their
                // files.
                if (activity.audioService != null) {
                    // When the service is playing some other playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item, and
                    // isPlayingCurrent also blocks the state rewrite after the cache checks.
                    boolean isPlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop rechecks isCancelled on each item, so cancelling from onStop ends
                    // it part way through a long list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A kept entry stays kept only while its file exists;
                            // otherwise the flag is cleared.
                            if (cacheItem.pinned) {
                                if (!activity.hasCachedFile(cacheItem.fileName)) {
                                    // If you are missing your cache file, this cache item is not to be trusted.
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    isChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                isChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are downloaded only with a connection and only for
                            // downloadable, non-live items; this starts a download but does not
                            // mark the list as changed.
                            if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Download file silently if we have an Internet connection and the file is queued.
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingCurrent || !isCurrent) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                        }

                        // The current item's state is then taken from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped service leaves
                        // whatever the cache checks above set.
                        if (isPlayingCurrent && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                isChanged = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                isChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Same pinned and downloaded checks as above, written with early continue: a
                    // pinned entry with its file and an unpinned entry not DOWNLOADED are skipped,
                    // every other present entry is updated and counts as a change.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if(activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (activity.hasCachedFile(cacheItem.fileName))
                                    continue;
                                // If you are missing your cache file, this cache item is not to be trusted.
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            isChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The raw AsyncTask type returns Object, so the flag is boxed here and unboxed by the
            // cast in onPostExecute.
            return Boolean.valueOf(isChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // AsyncTask calls onCancelled rather than this method after cancellation; the adapter
            // is refreshed only when at least one entry changed and the list view exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Records the request, then asks the user to allow system settings writes. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult matches
     * to retry; Cancel, any other button or dismissal clears the pending request.
     */
    private void requestWriteSettings(final int type, final int listIndex) {
        pendingType = type;
        pendingIndex = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry
                        // rather than on a list of apps.
                        goToSettings.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(goToSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Before API level M there is no per-app write-settings grant, so the check reports true; the
     * TargetApi annotation allows the canWrite call to compile inside the version guard.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * type is the menu code 1 (ringtone), 2 (notification) or 3 (alarm) and doubles as the
     * permission request code, which onRequestPermissionsResult maps back the same way. Without
     * the storage permission it asks for it, first explaining why when the platform says a
     * rationale is due; with it, the code is mapped to a RingtoneManager type at once. Example:
     * type 2 and index 5 with permission granted calls setRingtone(5, TYPE_NOTIFICATION) and
     * clears the pending pair.
     */
    private void requestRingtone(int type, int listIndex) {
        pendingType = type;
        pendingIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog answers later, so the request code is read
                                        // from pendingType, which was set to type on entry to this
                                        // method.
                                        ActivityCompat.requestPermissions(Radio261581.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // A code outside 1 to 3 matches no case and sets nothing, but the pending pair is
            // still cleared below.
            switch (type) {
                case 1:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType=-1;
            pendingIndex=-1;
        }
    }

    /**
     * Both colors keep this initial value until applyTheme assigns them; onCreate calls
     * applyTheme(-1) after the views exist.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * defaultColor of -1 asks for the text color of the toolbar theme; any other value is used as
     * the color directly. If the toolbar theme attribute does not resolve, a -1 call leaves
     * themeColor unchanged. The chosen color tints the play, pause and stop icons and colors the
     * title and time text.
     */
    private void applyTheme(int defaultColor) {
        if (defaultColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = defaultColor;
            }
        }
        else {
            this.themeColor = defaultColor;
        }

        int color = themeColor;
        // accentColor falls back to themeColor and is replaced only when the toolbar theme
        // attribute resolves, with themeColor passed as the default for getAccentColor.
        accentColor = themeColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                    themeColor);

        ImageView button;

        button = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's alpha shape and paints it in the single chosen color.
        if (button != null)
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(color);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(color);

        ImageView imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Called from track info task callbacks, so it clears the task references at once and does the
     * dialog work in a runnable posted to the main-thread handler. A stream status adds the song
     * title to the item title and builds an online, listeners and bitrate summary. Example: item
     * title Morning Show with song title Blue gives Morning Show, two line separators, then Blue.
     * The progress dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // StreamStatus.empty() is compared by identity, so only that exact instance is
                    // treated as "no metadata".
                    if (result != null && result != StreamStatus.empty()) {
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle += crlf + crlf + result.getSongTitle();
                        StringBuilder sb = new StringBuilder();
                        // Any non-zero online value selects the online label; only zero selects
                        // offline.
                        String status = getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        sb.append(status).append(crlf);
                        sb.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)).append(crlf);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(crlf);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(crlf);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        shoutcastText = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The dialog fields are filled before showDialog so that onPrepareDialog,
                    // which runs inside showDialog, reads the new values.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing behind it; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * On connect it takes the service from the binder, shows the current track and resumes pause
     * blinking, then reconciles playlists: an empty service list receives this screen's playlist,
     * while an equal one replaces the activity's instance so that both sides share one object.
     * Finally it acts once on any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            updateTrackDisplay();

            if (audioService != null && isPlayingCurrent()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's list without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's instance means index and state changes the service
                    // makes show up directly in the rows the adapter draws.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // recyclerView is set in onCreate, which always runs before onStart requests
                    // the bind.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // autoPlayTrack comes from the launching intent. The track is played only when the
                // service is stopped, or paused on a different playlist, so playback already under
                // way is left alone; the request is cleared either way so it acts only once.
                if (autoPlayTrack >= 0) {
                    // We were called from somewhere and need to play a particular track
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at audio_cache.dat and preloads this screen's own
     * cache file; on disconnect it drops the track info loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261581_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private boolean serviceBound = false;

    /**
     * Set when bindService is called and cleared in onStop after unbinding, so onStart and
     * playTrack do not issue a second bind while the first connection is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Shows the current position on the seek bar, when one exists, and in the time text; -1 from
     * getPosition means no position and shows 0:00. It reschedules itself every 1000 ms only while
     * the service reports playing, so the ticking stops by itself after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The text is also kept in statusText, which onSaveInstanceState stores and the Stopped state
     * handler compares with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        if(timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if(timeCurrentView!=null)
            timeCurrentView.setText(text);
    }

    /**
     * True only when the service's playlist is the same list as this screen's by isSameAs;
     * receivers, updateTrackDisplay and the prev and next buttons use it to ignore playback
     * belonging to another playlist.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the playlist to the index, then hands the whole playlist to the service and sends a
     * play intent carrying the index. Nothing is sent when the adapter has no item there or the
     * service is not connected, although the playlist index has already moved. If the service is
     * not bound the same intent is used to bind, and onServiceConnected refreshes the display.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Tell the service we are changing the list
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio261581.this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes updateTrackDisplay, which sets the title only
            // while this field is null, fetch the new now-playing text.
            trackTitleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackDisplay();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, which must be
     * filled before the save intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261581.PlaylistManager.action.SAVE",
                null, Radio261581.this,
                Radio261581_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261581_playlist.json");
        Radio261581_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise
     * progressOnActionReady makes onCreateOptionsMenu start the progress once the menu is built.
     */
    private void startRefreshing() {
        boolean needShow;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needShow = false;
        }
        else {
            needShow = true;
        }
        progressOnActionReady =  needShow;
    }

    /**
     * Also clears the deferred flag so a menu built later does not start the progress again.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressOnActionReady =  false;
    }

    private boolean progressOnActionReady;
    
    private MenuItem refreshItem;

    private ImageButton playButton, pauseButton;

    private ImageButton stopButton;

    private TextView trackTitleView;

    private TextView timeCurrentView;

    private boolean blinkVisible = false;

    /**
     * Each tick flips the time text between visible and invisible, making the position blink while
     * paused; every stop() call site sets the view back to VISIBLE because the timer may stop on
     * the invisible phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Acts only when the service is playing this screen's list: it shows the position, or 0:00
     * without a track, starts the one-second progress updates while playing and sets which of play
     * or pause is shown. The title is refreshed only when trackTitleView is null, which playTrack
     * and onStop arrange.
     */
    private void updateTrackDisplay() {
        if(audioService != null && isPlayingCurrent()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();

                if(pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            setPlayPauseVisible(audioService.isPlaying());

        }
    }

    /**
     * Exactly one of play and pause is visible; pause is shown only while playing and while the
     * service's list is this screen's, so playback of another list still shows play here.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean isPlaying2 = isPlaying && isPlayingCurrent();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying2 ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase()+"_event";
    }

    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * -1 until onCreate assigns the default station, whose name is the share text fallback.
     */
    int stationId =-1;

    // Track info implementation
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private TrackInfoLoader trackInfoLoader;

    /**
     * False for a null uri and for the uri stored in lastBadHtml, true otherwise; a false result
     * makes a live stream skip the network status fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * volatile because it may be read from task callbacks on other threads; it is saved and
     * restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * When autoPlayTrack is -1 and this is true, the first track is played once the list and the
     * service are both ready; onCreate starts it false.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261581_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    protected LinearLayoutManager layoutManager;

    /**
     * Builds the playlist synchronously from four parallel resource arrays of files, titles,
     * descriptions and types, used when the list is not expandable. Shuffle comes from
     * getShuffleMode, which with no playlist yet means the service's mode or SEQUENTIAL; repeat
     * always starts OFF. The result also replaces the playlist field.
     */
    private Playlist setUnshuffledPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261581/radio_playlist_52";

        builder = builder.addTracks(this, R.array.Radio261581_track_files,
                R.array.Radio261581_track_titles,
                R.array.Radio261581_track_descriptions,
                R.array.Radio261581_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();
        
        return playlist;
    }
    
    /**
     * Sends the manager an empty playlist with this screen's name and modes plus the four resource
     * array ids, asking it to build the full list and save it afterwards. The manager answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh progress started here is stopped by
     * either.
     */
    private void expandPlaylist() {
        // Fire off an intent to expand the track list
        Intent intent = new Intent("com.teldalio.musicradio.Radio261581.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio261581_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261581/radio_playlist_52";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        
        // The empty shell must be placed in the manager's static slot before the intent is
        // started, since the service reads it from there.
        Radio261581_PlaylistManager.setCurrentPlaylist(builder.build());
        int filesResId = R.array.Radio261581_track_files;
        int titlesResId = R.array.Radio261581_track_titles;
        int descriptionsResId = R.array.Radio261581_track_descriptions;
        int trackTypesResId = R.array.Radio261581_track_types;

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261581_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    /**
     * The first call creates the adapter with this screen's row layout; later calls only swap in
     * the new playlist so existing views are rebound. It then restores the saved scroll position
     * and runs the same one-time auto-play check as onServiceConnected, so a track is started by
     * whichever of the two happens last.
     */
    private void updateList() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261581));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if(playlist != null && audioService != null) {
            // We were called from somewhere and need to play a particular track
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !(isSame)))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !(isSame)))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed preference file shared across activities holds the shuffle and repeat modes, while
     * restoreListPosition and saveState use this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL; the saved
     * PLAYLIST_MODE is not read back here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, defaulting to the top when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if( prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. When no row is fully visible the layout manager returns -1, which is stored as 0;
     * with row 7 the topmost fully shown, 7 is saved. Nothing is stored before onCreate has
     * created the layout manager.
     */
    private void saveState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the track info dialog contents and the refresh flags so onCreate can redraw the same
     * dialog after recreation; the scroll offset is read from the dialog's scroll view only while
     * it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressOnActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * playlistExpandable selects the manager-based load, save and expand path; needRefreshAction
     * keeps the refresh menu item. Both are saved so recreation during an expansion keeps the
     * menu.
     */
    private boolean playlistExpandable, needRefreshAction;
    
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private int rotation = -1;

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list and
     * layout manager exist before any playlist is shown, saved state is restored before the load
     * decision, and the theme is applied last when every tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261581_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it skips relayout of itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationNames.getDefaultId(this);

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A showing dialog or an interrupted fetch both count as getting track info, which
            // below selects a max age of 0 for the playlist load.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no particular track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will still reach the receiver registered in onStart.
        boolean expanding = Radio261581_PlaylistManager.isLoadingOrExpanding(this);
        if (! expanding) {
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Radio261581_track_types, R.array.Radio261581_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The normal max age is 86,400,000 ms, which is 24 hours; 0 is passed while track
                // info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        86400000L :
                        0L);
            }
            else {
                setUnshuffledPlaylist();
                updateList();
            }
        }
        else {
            // On a fresh start the expandable flags are recomputed; after recreation they were
            // restored from saved state above.
            if (savedInstanceState==null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio261581_track_types, R.array.Radio261581_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio261581_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adFrame);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyTheme derive the color from the toolbar theme; onToolbarSwatchReady may
        // apply a different one later.
        applyTheme(-1);
    }

    /**
     * The share item is kept and forced into the app bar only while showShareAction is set. The
     * refresh item is kept only for expandable playlists, and a progress request made before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressOnActionReady)
                startRefreshing();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text prefers the service's now-playing text, skipped when it equals the no_track
     * string, followed by the current item's URI if shareable; without a service track it
     * describes the playlist's current item; if still empty it names the station. Items returning
     * false also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            ! currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                if (text.length()==0)
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                success = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list returns to the same row once the
                // expanded playlist is shown.
                saveState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;
            case R.id.shuffle_mode_on:
                // Returning false lets the superclass also see the shuffle items.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    success = true;
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    success = true;
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    success = true;
                } else {
                    success = false;
                }
                break;
            case R.id.goto_current_track:
                success = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                success = true;
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Radio261581.this, audioService.getClass()));
                }
                break;
            default:
                success = false;
                break;
        }
        // Handled items return true; unhandled ones, and those that returned false, go to the
        // superclass.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveState();
        retainingInstance = false;
    }
    
    @Override
    public void onResume() {
        super.onResume(); 
    }
    
    /**
     * Only expandable playlists are reloaded on return: a status of EXPANDED asks for a fresh
     * expansion and SAVED reloads the file with the 24-hour max age; any other status does nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio261581_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
    
    /**
     * Binding starts here and is undone in onStop, so the connection only lives while the screen
     * is visible. The three receivers use the local broadcast manager, which only delivers
     * broadcasts sent inside this app process. The closing display update does nothing until the
     * service connects.
     */
    @Override
    public void onStart() {
        super.onStart();  
        
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            // The extra travels with the bind intent; playTrack and the play button set the same
            // value on the service directly.
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver==null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateTrackDisplay();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A toolbarColor of -1 leaves the controls background unchanged; visibleColor goes to
     * applyTheme, where -1 again means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int visibleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyTheme(visibleColor);
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding, since those runs
     * save it themselves. After that the sync task is cancelled, the service unbound and
     * bindRequested reset so onStart can bind again, the receivers unregistered, cached view
     * references dropped and the refresh progress stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio261581_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        // Dropping the cached views makes later updates look them up again in the current layout.
        seekBar = null;
        stopRefreshing();
    }
    
    /**
     * A running track info task is cancelled with interruption so its callback does not show a
     * dialog on a destroyed activity; the service reference is dropped before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs are created once per id and reused: the track info dialog gets an empty view
     * here that onPrepareDialog fills on every show, and its OK and cancel both clear
     * showingTrackInfo. Cancelling the progress dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Asks the manager to read the saved playlist file with the given maximum age in milliseconds;
     * it replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent intent = new Intent("com.teldalio.musicradio.Radio261581.PlaylistManager.action.LOAD",
                null, Radio261581.this,
                Radio261581_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261581_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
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
     * Formats an item as title, then album, artist and year in parentheses separated by commas
     * with empty parts left out, then the URI when shareable. Example: title Jazz Hour, no album,
     * artist Trio and year 1999 gives Jazz Hour (Trio, 1999). Without a title only the URI is
     * used, and a null item gives an empty string. The result is always wrapped in the
     * listening_to template.
     */
    private String describeItem(AudioItem item) {
        String playText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album, artist = item.artist, year = item.year;
                boolean includeAlbum = album != null && album.length() > 0,
                        includeArtist = artist != null && artist.length() > 0,
                        includeYear = year != null && year.length() > 0;
                boolean includeMetadata = includeAlbum || includeArtist || includeYear;
                if (includeMetadata) {
                    playText = title + " (";
                    if (includeAlbum) {
                        playText += album;
                        if (includeArtist)
                            playText += ", " + artist;
                        if (includeYear)
                            playText += ", " + year;
                    } else if (includeArtist) {
                        playText += artist;
                        if (includeYear)
                            playText += ", " + year;
                    } else if (includeYear) {
                        playText += year;
                    }
                    playText += ")";
                } else {
                    playText = title;
                }
                if (item.hasShareableUri()) {
                    if (playText.length() > 0)
                        playText += " ";
                    playText += item.uri;
                }
            } else {
                String uri = item.uri;
                playText = uri != null && uri.length() > 0 ? item.uri : "";
            }
        }
        playText = getString(R.string.listening_to, playText);
        return playText;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant is
     * now in place the pending ringtone request is retried, which may go on to ask for the storage
     * permission; otherwise it is dropped.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Re-request ringtone saving now that we have permission
                    if (pendingType != -1 && pendingIndex != -1)
                        requestRingtone(pendingType, pendingIndex);
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm menu codes that
     * requestRingtone used; on a grant each is mapped to its RingtoneManager type for the pending
     * index. The pending pair is cleared after every result, granted or not, and other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The empty override means the superclass's version of this callback is not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the banner again into the same frame once the superclass signals the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adFrame);

    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * For the track info dialog, the title falls back to track_has_no_title, and each of artist,
     * album, year, stream status and description shows its heading, divider and text only when
     * non-empty and hides all three otherwise. Preparing the progress dialog starts the matching
     * background fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the text; scrolling before layout has no content height to move
                                // into.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A live stream whose URI passes isNewHtml gets its status from StreamInfoTask2; one
            // that fails shows the dialog at once with StreamStatus.empty(). Other items read
            // their tags, asset files through AssetInfoTask and anything else through
            // StreamInfoTask, and a failure to open the asset shows the dialog with the item's own
            // title and description and blank tags. Without an item the progress dialog is removed
            // and an error toast shown.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoTask2.Listener handler2 = new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus result) {
                                    showTrackInfo(item, result);
                                }
                            };

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(handler2);
                            // Holding the task lets onDestroy and the progress dialog's cancel
                            // listener stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener resultHandler = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                // An empty tag title falls back to the playlist title, while empty
                                // album, artist and year stay empty and are hidden by
                                // onPrepareDialog.
                                tags.title = title.length() > 0 ? title : item.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = item.description;
                                showTrackInfo(tags, null);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder music
                                // and uri a.mp3 open music/a.mp3; a null or empty folder opens the
                                // uri as given.
                                if(folder != null && ! "".equals(folder))
                                    uri = folder+"/"+uri;

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clearing the references first keeps a later cancel from acting
                                // on a task that never started.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(resultHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showToast(getString(R.string.error_could_not_get_track_info));
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's list. For state changes
     * the state name is parsed with valueOf, which throws on an unknown or missing name. Preparing
     * and Playing show pause and stop blinking, Paused shows play and starts blinking, and Stopped
     * resets position and title; the rows are then redrawn so their state icons follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrent())
                return;

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause is shown already while preparing so the user can stop a stream
                        // that is still buffering.
                        setPlayPauseVisible(true);
                        if (blinkTimer !=null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText( "0:00");

                        break;
                    case Playing:
                        updateTrackDisplay();
                        setPlayPauseVisible(true);
                        if (blinkTimer !=null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer !=null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText( "0:00");
                        setPlayPauseVisible(false);
                        if (blinkTimer !=null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stopped service clears the title unless it already shows the no_track
                        // text, which is kept.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and is shown as the start of the track.
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekText = TimeFormatter.format(seekPosition);
                    setTimeText( seekText);
                }
                else {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    String seekText = TimeFormatter.format(seekPosition);
                    setTimeText( seekText);
                }
            }
            else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track, so a late text
                // broadcast does not revive a stopped track's title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped) &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";

                }
                setTrackTitle(text);
            }
            else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private int toolbarColor;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * When the service already holds a list, a fresh copy of the same playlist gets its current
     * index re-pointed at the service's current item, found first by item and then by URI, and
     * takes over the service's playback state. A service list that is a different playlist makes
     * this return without touching the service. Example: service index 4 no longer holds the
     * service's current item, which the reloaded list has at index 6, so the list's index becomes
     * 6.
     */
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {

                Playlist.ensureInitialized();

                // Callers set the playlist field to list before calling, so this tests whether the
                // service already holds the reloaded object itself.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(list))
                        return;

                    // Seems to be the same playlist,
                    // but we've reloaded it
                    // Set its current index accordingly
                    int serviceListIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept only when it is set and still points at the
                    // item the service is playing.
                    if (serviceListIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(serviceListIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceListIndex = list.indexOf(currentItem);
                            if (serviceListIndex == -1)
                                serviceListIndex = list.indexOfUri(currentItem.uri);
                        } else {
                            serviceListIndex = -1;
                        }
                    }

                    // A -1 from both lookups fails isValidIndex and leaves the list's index as it
                    // was.
                    if (list.isValidIndex(serviceListIndex))
                        list.setCurrentIndex(serviceListIndex);
                }
                list.playbackState = audioService.getState();
            }

            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded list replaces this screen's playlist
     * with repeat OFF and the current shuffle mode, is synced into the service and shown. A loaded
     * list is also saved and redraws playback state; an expanded one stops the refresh progress. A
     * list that could not be loaded triggers an expansion, and an ERROR whose status is
     * ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist field is replaced, so it compares the
                // service against the old list; a service with no playlist also counts as current.
                boolean isPlayingCurrent = audioService != null &&
                        (audioService.getPlaylist()==null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read from the old playlist before replacement, so the user's shuffle choice
                // carries over to the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio261581_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    // Saving writes the merged list back through the manager, now holding the
                    // current index the sync restored.
                    savePlaylist();

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateTrackDisplay();

                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrent = audioService != null &&
                        (audioService.getPlaylist()==null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio261581_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                stopRefreshing();
            }
            else if (!"com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.teldalio.musicradio.Radio261581.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status !=null) {
                    // valueOf throws for a status name this enum does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Play hands the whole playlist to the service and starts the current index, or 0 without a
     * playlist. Prev and next go to the service while it plays this list; otherwise they only move
     * the local index and redraw the rows. Shuffle toggles and repeat cycles through OFF,
     * ONE_TRACK and ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.play: {
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.stop: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    if (isPlayingCurrent()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isPlayingCurrent()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;
                    shuffleMode = getShuffleMode();

                    // Any mode other than SEQUENTIAL counts as shuffle on, so a tap from it always
                    // returns to SEQUENTIAL.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode=Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:
                    // repeatMode starts from the playlist's current mode, so each tap moves to the next one.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions, which a row can report when it is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * onCreateContextMenu adds each entry with the action as group id and the list index as item
     * id, so the group selects the action and the item id is the row. Groups 1 to 3 set sounds
     * through the permission flows, 4 shares and 6 fetches track info; the download, cancel, play,
     * pause, stop and delete groups act on the row's item through the cache or audio service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            boolean success;

            switch (item.getGroupId()) {
                // Each sound type acts only when its show flag is set and goes through the
                // write-settings request first when that grant is missing.
                case 1: // Ringtone (audio menu)
                    if (showRingtoneMenu) {
                        if (canWriteSettings())
                            requestRingtone(1, index);
                        else
                            requestWriteSettings(1, index);
                    }
                    success = true;
                    break;
                case 2: // Notification (audio menu)
                    if (showNotificationMenu) {
                        if (canWriteSettings())
                            requestRingtone(2, index);
                        else
                            requestWriteSettings(2, index);
                    }
                    success = true;
                    break;
                case 3: // Alarm (audio menu)
                    if (showAlarmMenu) {
                        if (canWriteSettings())
                            requestRingtone(3, index);
                        else
                            requestWriteSettings(3, index);
                    }
                    success = true;
                    break;
                case 4: // Share (audio menu)
                {
                    if (showShareMenu) {
                        Intent intent = null;
                        int messageId = 0;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String text = describeItem(shareItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (messageId != 0) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                }
                success = true;
                break;
                case 6: // Track Info (audio menu)
                {
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null) {
                            trackInfoItem = trackInfo;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                success = true;
                break;
                case 11: // Download (audio menu)
                {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                // Define the Intent for getting results
                                int requestCode = RequestCodes.next();
                                Playlist currentList = playlist;
                                String trackTitle = downloadItem.title;

                                Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null,
                                        Radio261581.this, AudioService.class);
                                playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                                if (currentList != null)
                                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentList.id);
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio261581_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                    playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", trackTitle);

                                // The reload intent lets the service reload this screen's saved
                                // playlist file when it needs the list before playing.
                                Intent reloadIntent = Radio261581_PlaylistManager.createLoadIntent(this,
                                        "Radio261581_playlist.json");
                                PendingIntent reloadPendingIntent =
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                reloadIntent, 0);

                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                        reloadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                            audioCacheService.downloadItem(downloadItem.uri, false, true, pendingIntent);
                                    } else {
                                        // Without a bound cache service the download is requested
                                        // by intent, with auto-play on and the play pending intent
                                        // for when it finishes.
                                        Intent i = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        i.putExtra("com.teldalio.musicradio.extra.FROM_URI", downloadItem.uri);
                                        i.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                        i.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(i);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                success = true;
                break;
                case 12: // Download (audio menu)
                {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                // Download without auto-play, by intent when the cache service is
                                // not bound and by direct call when it is.
                                if (audioCacheService == null) {
                                    Intent i = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    i.putExtra("com.teldalio.musicradio.extra.FROM_URI", downloadItem.uri);
                                    i.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                    startService(i);
                                } else {
                                    audioCacheService.download(downloadItem.uri);
                                }
                            }
                        }
                    }
                }
                success = true;
                break;
                case 13: // Cancel Download (audio menu)
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                }
                success = true;
                break;
                case 14: // Play (audio menu) -- Same as click
                case 15: // Play (audio menu) -- Same as click
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;
                case 16: // Pause (audio menu)
                {
                    // Pause and stop act only on the row the service is currently playing from
                    // this screen's list.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                success = true;
                break;
                case 17: // Stop (audio menu)
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                success = true;
                break;
                case 18: // Cancel (audio menu)
                {
                    // If the row is the service's current item in this list, playback stops and
                    // its cache progress resets to 0; otherwise only the progress is reset, and
                    // only with a cache service. Rows are redrawn only when one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean isControlled = false;
                        boolean isControllable =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);

                        if (isControllable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if(audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            isControlled = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            isControlled = true;
                        }
                        if (isControlled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                success = true;
                break;
                case 19: // Delete (audio menu)
                {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            // Deletion is requested by intent when the cache service is not bound,
                            // by direct call otherwise.
                            if (audioCacheService == null) {
                                Intent i = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.teldalio.musicradio.extra.FROM_URI", downloadItem.uri);
                                startService(i);
                            }
                            else {
                                audioCacheService.deleteItem(downloadItem.uri);
                            }
                        }
                    }
                }
                success = true;
                break;
                default:
                    success = false;
                    break;
            }
            if (success)
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Entries are offered only for a valid index. Track info needs an item at that index; the
     * ringtone entry also needs a phone; each sound and the share entry follow their show flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && isPhoneAvailable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    private SeekBar seekBar;

    protected RecyclerView recyclerView;

    /**
     * These flags have no other assignment in this class, so the ringtone, notification and alarm
     * entries are neither added to the context menu nor acted on, while the share entry and share
     * action stay on.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;


}
