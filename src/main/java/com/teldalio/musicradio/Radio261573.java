/*
 * Drives a radio playlist screen: a RecyclerView lists the tracks and a strip of play, pause and
 * stop buttons controls playback, which is carried out by a bound AudioService reached through
 * audioConnection. The playlist either comes from resource arrays built in place, or arrives
 * asynchronously from Radio261573_PlaylistManager (load, expand, save), whose results come back as
 * local broadcasts to PlaylistManagerReceiver. The shared state is the playlist field and the
 * audioService reference; both are swapped as broadcasts and service callbacks arrive, and the
 * list adapter is re-pointed each time. The lifecycle order matters: onCreate decides how to
 * obtain the playlist, onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters. Context-menu actions that set a ringtone, notification or alarm sound
 * first pass through a two-step permission flow (write settings, then storage) before
 * SetRingtoneService is started.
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
 * Registers itself as the click listener for the control buttons in onCreate and hands itself to
 * PlaylistAdapter in refreshList, so taps on rows and long presses on rows both come back here.
 */
public class Radio261573 extends AndromoActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Reads the activity_000_classes string array from resources on every call; nothing is cached,
     * so a change to the resource is picked up without touching this code.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The views that onCreate looks up by id right after super.onCreate (the music_controls stub,
     * the recycler and contentAdLayout) are expected to come from the audio_main layout set here.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio261573_activity_title);
    }

    /**
     * A bgColor of -1 means no swatch colour was found, so the music controls keep their layout
     * background and toolbarColor is left as it was. textColor is forwarded as is, and
     * applyToolbarColor treats -1 there as "resolve from the theme".
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            // onCreate inflates the stub with setInflatedId(View.NO_ID), so the view found under
            // this id depends on what the radio_controls layout carries; the lookup can come back
            // null and is checked.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Builds share text as "title (album, artist, year) uri", leaving out empty parts and the
     * brackets when all three are empty, then wraps the result in the listening_to string. For
     * example, title "Song", no album, artist "Band", year "1999" and a shareable uri gives "Song
     * (Band, 1999) " followed by the uri.
     */
    private String listeningText(AudioItem item)
    {
        String listening = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean addAlbum = ((album != null) && (album.length() > 0));
                boolean addArtist = ((artist != null) && (artist.length() > 0));
                boolean addYear = ((year != null) && (year.length() > 0));
                // The brackets are added only when at least one of album, artist or year is
                // present, so a bare title stays without "()".
                if (addAlbum || addArtist || addYear)
                {
                    title += " (";
                    if (addAlbum)
                    {
                        title += album;
                        if (addArtist)
                        {
                            title += ", " + artist;
                        }
                        if (addYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (addArtist)
                    {
                        title +=  artist;
                        if (addYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (addYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended only when the item reports it as shareable, so local or
                // asset tracks share just their text.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                listening = title;
            }
            else
            {
                // Without a title the raw uri is used on its own, and its shareability is not
                // checked here. When both title and uri are empty, an empty string is passed into
                // the listening_to format.
                String urlString = item.uri;
                if ((urlString != null) && (urlString.length() > 0))
                {
                    listening = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listening);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or a removed card
     * both return false, and setAsRingtone then refuses with a toast.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. If no
     * TelephonyManager is returned at all, the device is still treated as having telephony. The
     * result decides whether the ringtone menu entry is offered and whether setAsRingtone accepts
     * TYPE_RINGTONE.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (tm != null)
        {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = true;
            }
        }
        else
        {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Maps the three RingtoneManager types to their user-facing labels for the error toasts. Any
     * other value throws IllegalArgumentException; setAsRingtone is only ever called here with
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeName(int type)
    {
        String typeName = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw(new IllegalArgumentException("Invalid type: " + type));
        }
        return typeName;
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so true is returned
     * without asking. From API 23 onward the user must toggle it in system settings, which
     * Settings.System.canWrite reports.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * One listener serves both OK and Cancel, so each caller switches on the button id. Dismissing
     * with back or outside touch fires only the cancel listener, and that is why callers pass a
     * separate one to clear their pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the action group (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * before the dialog opens. The system settings screen returns through onActivityResult with
     * request code 50, which needs both values to resume with requestStoragePermission. Declining
     * or cancelling resets both to -1, the "nothing pending" marker.
     */
    private void requestWriteSettings(int permissionGroup, int obj)
    {
        pendingPermissionRequest = permissionGroup;
        pendingPermissionCode = obj;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens the write-settings toggle for the package
                        // named in this URI.
                        writeSettings.setData(Uri.parse("package:com.teldalio.musicradio"));
                        // Request code 50 is the only one onActivityResult matches to resume the
                        // pending ringtone action.
                        startActivityForResult(writeSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                }
            }

        },
        new DialogInterface.OnCancelListener()
        {
            public void onCancel(final DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * The second step of the permission chain. When storage permission is already held, the
     * pending action runs at once and the pending pair is cleared. Otherwise the pair stays set,
     * and the group number doubles as the permission request code, so onRequestPermissionsResult
     * cases 1, 2 and 3 map straight back to ringtone, notification and alarm.
     */
    private void requestStoragePermission(int permissionGroup, int obj)
    {
        pendingPermissionRequest = permissionGroup;
        pendingPermissionCode = obj;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has denied before, a rationale dialog is shown first, and the system
            // prompt is only requested if they press OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the group from the field set at the top of this method
                                // rather than from the parameter; the two are equal unless
                                // something resets the field while the dialog is open.
                                ActivityCompat.requestPermissions(Radio261573.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                        }
                    }

                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup);
            }
        }
        else
        {
            // The permission is already granted, so the group maps directly to a RingtoneManager
            // type. A group outside 1 to 3 does nothing but still clears the pending pair.
            switch (permissionGroup)
            {
                case 1:
                    setAsRingtone(obj, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(obj, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(obj, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the position is
     * valid, that the item is not a live stream and, for TYPE_RINGTONE only, that the device has
     * telephony, and shows a toast for the first check that fails. For example, position 5 on a
     * three-item playlist fails isValidIndex, leaves item null and shows
     * error_could_not_get_selected_item. When all checks pass, the work goes to
     * SetRingtoneService, whose broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String unable = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist folder and the ringtone type go to the service as
                        // extras under its own key names.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            String unable = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The int parameter is a playlist position, and it becomes the item id of each added entry, so
     * onContextItemSelected reads the position back from getItemId and the action from getGroupId.
     * An invalid position produces an empty menu. A null item gets the generic header and no
     * track-info entry. With the default flags only track info and share are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int view)
    {
        if ((playlist != null) && playlist.isValidIndex(view))
        {
            AudioItem item = playlist.getItem(view);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GroupId.TRACK_INFO, view, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the enabled flag and telephony, which matches the
            // check that setAsRingtone repeats later.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(GroupId.SET_RINGTONE, view, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(GroupId.SET_NOTIFICATION_SOUND, view, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(GroupId.SET_ALARM_SOUND, view, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(GroupId.SHARE, view, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateContextMenu, and -1 skips all handling.
     * Every recognised group sets success to true even when its guard fails and nothing happens,
     * so the base class only sees items from groups not listed here.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean success = false;
        int id = item.getItemId();
        if (id != -1)
        {
            switch (item.getGroupId())
            {
                case GroupId.TRACK_INFO:
                    // pendingTrackItem must be set before showDialog, because onPrepareDialog for
                    // DIALOG_ID_GET_TRACK_INFO reads it to choose and start the background lookup.
                    if (playlist != null)
                    {
                        AudioItem clickedItem = playlist.getItem(id);
                        if (clickedItem != null)
                        {
                            pendingTrackItem = clickedItem;
                            showDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                    success = true;
                    break;
                case GroupId.SET_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked first and storage second; the group
                        // number 1 travels through both steps and selects TYPE_RINGTONE at the
                        // end.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, id);
                        }
                        else
                        {
                            requestWriteSettings(1, id);
                        }
                    }
                    success = true;
                    break;
                case GroupId.SET_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        // The same two-step chain as for the ringtone, with group 2 ending in
                        // TYPE_NOTIFICATION.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, id);
                        }
                        else
                        {
                            requestWriteSettings(2, id);
                        }
                    }
                    success = true;
                    break;
                case GroupId.SET_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        // The same two-step chain, with group 3 ending in TYPE_ALARM.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, id);
                        }
                        else
                        {
                            requestWriteSettings(3, id);
                        }
                    }
                    success = true;
                    break;
                case GroupId.SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem clickedItem = playlist.getItem(id);
                            if (clickedItem != null)
                            {
                                String listening = listeningText(clickedItem);
                                // If listeningText gives an empty string, the share text falls
                                // back to "listening to" plus the station name for stationId.
                                if (listening.length() == 0)
                                {
                                    listening = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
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
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    success = true;
                    break;
                // Plays the track after it is downloaded. The play request is wrapped in a
                // PendingIntent that the cache service fires when done, and a second PendingIntent
                // that loads Radio261573_playlist.json is attached so the audio service can
                // rebuild the playlist. Each PendingIntent gets its own RequestCodes.next() value;
                // with flags 0, the system would otherwise reuse an existing matching
                // PendingIntent and keep its old extras.
                case GroupId.DOWNLOAD_PLAY:
                    if (playlist != null)
                    {
                        AudioItem listedItem = playlist.getItem(id);
                        if ((listedItem != null) && listedItem.isDownloadable())
                        {
                            if (!listedItem.type.isLiveStream())
                            {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String customTitle = listedItem.title;
                                // The play intent carries the track position, player type 3, the
                                // playlist id when available, the manager's action prefix and,
                                // when non-empty, the item title to show.
                                Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261573_PlaylistManager.getActionPrefix());
                                if ((customTitle != null) && !customTitle.isEmpty())
                                {
                                    playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", customTitle);
                                }
                                String playlistFilename = "Radio261573_playlist.json";
                                Intent loadIntent = Radio261573_PlaylistManager.createLoadIntent(this, playlistFilename);
                                int loadRequestCode = RequestCodes.next();
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise the same
                                    // request is sent as a DOWNLOAD start command with AUTOPLAY
                                    // true and the play PendingIntent, so the download still
                                    // starts when no binding exists.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadItem(listedItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        String uri = listedItem.uri;
                                        Intent cacheServiceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheServiceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", uri);
                                        cacheServiceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                        cacheServiceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheServiceIntent);
                                    }
                                    sendAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    success = true;
                    break;
                // Starts a plain download with AUTOPLAY false. Items that are not downloadable, or
                // that are live streams, are skipped with no message.
                case GroupId.DOWNLOAD_START:
                    if (playlist != null)
                    {
                        AudioItem listedItem = playlist.getItem(id);
                        if (listedItem != null)
                        {
                            if (listedItem.isDownloadable())
                            {
                                if (!listedItem.type.isLiveStream())
                                {
                                    if (audioCacheService == null)
                                    {
                                        String uri = listedItem.uri;
                                        Intent cacheServiceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheServiceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", uri);
                                        cacheServiceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                        startService(cacheServiceIntent);
                                    }
                                    else
                                    {
                                        audioCacheService.download(listedItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    success = true;
                    break;
                // Cancelling needs a bound cache service; without one the request is dropped, but
                // success is still true.
                case GroupId.DOWNLOAD_CANCEL:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem listedItem = playlist.getItem(id);
                        if (listedItem != null)
                        {
                            audioCacheService.cancelDownload(listedItem.uri);
                        }
                    }
                    success = true;
                    break;
                // Start and play both go through playTrack, which sets the playlist cursor and
                // asks the audio service to play that position.
                case GroupId.PLAYBACK_START:
                case GroupId.PLAYBACK_PLAY:
                    playTrack(id);
                    success = true;
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the service is playing this playlist and the chosen row is its
                // current track, so long-pressing another row cannot pause the track that is
                // sounding. Player type 3 and autoplay false are set on the service before the
                // pause command goes out.
                case GroupId.PLAYBACK_PAUSE:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(id))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    success = true;
                    break;
                // The same guard as pause: only the current track of this playlist, when the
                // service holds it, can be stopped from the menu.
                case GroupId.PLAYBACK_STOP:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(id))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    success = true;
                    break;
                // Restarting the current track stops playback and resets its saved progress to 0.
                // For any other row only the stored progress is reset, and that needs the cache
                // service. needsUpdate redraws the list only when something changed.
                case GroupId.PLAYBACK_RESTART:
                    boolean needsUpdate = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            needsUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            needsUpdate = true;
                        }
                    }
                    if (needsUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    success = true;
                    break;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // start command when none is bound.
                case GroupId.DOWNLOAD_DELETE:
                    if (playlist != null)
                    {
                        AudioItem listedItem = playlist.getItem(id);
                        if (listedItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                String uri = listedItem.uri;
                                Intent cacheServiceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", uri);
                                startService(cacheServiceIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(listedItem.uri);
                            }
                        }
                    }
                    success = true;
                    break;
                default:
                    break;
            }
        }
        if (!success)
        {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    /**
     * Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1) from a row that
     * is already being removed.
     */
    @Override
    public void onItemClick(int view)
    {
        if (view >= 0)
        {
            playTrack(view);
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
     * is kept only for expandable playlists; it is stored in refreshMenuItem so showRefreshItem
     * can expand its action view, and a refresh that began before the menu existed
     * (startProgressWhenReady) has its progress shown now.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean retVal;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater, the already-prepared menu and false, and its
        // result is returned unchanged.
        retVal = super.onCreateOptionsMenu(inflater, menu, false);
        return retVal;
    }

    /**
     * Shuffle choices leave success false, so those items are also passed to the base class.
     * Repeat choices count as handled only when a playlist exists. goto_current_track always
     * answers with the no_current_track toast.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the list can return to the
                // same row once the expanded playlist arrives and refreshList calls
                // restoreListScroll.
                saveListState();
                expandPlaylist();
                success = true;
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
                success = true;
                break;
            // Share text is chosen in this order: the service's now-playing text plus its current
            // item's shareable uri; otherwise the playlist's current item through listeningText;
            // otherwise the station name.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    nowPlaying = audioService.getNowPlayingText();
                    // A missing now-playing text, or text equal to the no_track label, counts as
                    // nothing playing, so only the uri, if any, is shared.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0) || nowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                    else
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasShareableUri())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlaying = listeningText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                success = true;
                break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Reports whether the bound service holds a playlist isSameAs this one; it does not check
     * whether audio is actually playing or paused.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = false;
        if ((audioService != null) && (playlist != null))
        {
            if (playlist.isSameAs(audioService.getPlaylist()))
            {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Play hands the playlist to the service and asks it to play the current index, using 0 when
     * there is no playlist. Prev and next are delegated to the service only while it holds this
     * playlist; otherwise just the local cursor moves and the list is redrawn, so the highlighted
     * row changes without sound. The shuffle and repeat indicators cycle the modes and show a
     * toast.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    notificationIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                    notificationIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(notificationIntent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent notificationIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL,
                // so the indicator acts as a two-way toggle.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A null
                // playlist counts as OFF, so the first tap then selects ONE_TRACK for the service
                // and the preferences.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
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
     * Writes the mode to the local playlist, to the service's playlist (which can be a different
     * object) and to the shared preferences under PLAYLIST_MODE as the enum name. commit writes
     * synchronously. A null or empty message skips the toast, and that is how the options menu
     * changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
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
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service is updated through its own setRepeatMode call rather
     * than by writing its playlist's field. The mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, the
     * recycler and its layout manager exist before refreshList can run, and saved state is read
     * before the playlist decision because the load age depends on the restored track-info flags.
     * The playlist is either requested from the manager (expandable) or built at once from
     * resources; if the manager is already busy, no new request is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261573_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id that the radio_controls root carries in its own layout
            // instead of giving it the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        boolean pendingTrackInfo = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changes do not resize the RecyclerView itself, which lets it skip a full
        // relayout when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId -1 means unset; the default station is used for the share fallback text.
        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track-info lookup that was in progress before recreation is resumed: its item is
            // kept here and pendingTrackInfo shortens the playlist load age below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status text is restored and written to the title view at once, so the title
            // survives rotation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track is asked to auto-play; a value of zero or more is used later by
            // refreshList or onServiceConnected, whichever runs with both the playlist and the
            // service available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding (for example, after a rotation
        // mid-refresh), no second request is sent; the result still arrives through the receiver
        // registered in onStart.
        if (!Radio261573_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261573_track_types, R.array.Radio261573_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Asks for a maximum playlist age of 0 ms while the track-info dialog is shown or
                // pending, and 86400000 ms (24 hours) otherwise.
                long maxAge = ((showingTrackInfo || pendingTrackInfo) ? 0L : 86400000L);
                loadPlaylist(maxAge);
            }
            else
            {
                // For a non-expandable playlist the tracks come straight from the four resource
                // arrays and the list is filled at once. The name matches the one expandPlaylist
                // uses. On a fresh instance both playlist and service are still null, so
                // getPlaylistMode gives SEQUENTIAL.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio261573/radio_playlist_43";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.
                        addTracks(this, R.array.Radio261573_track_files, R.array.Radio261573_track_titles, R.array.Radio261573_track_descriptions, R.array.Radio261573_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // With saved state these flags already came from the bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio261573_track_types, R.array.Radio261573_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh progress is shown; if the menu does not exist yet,
            // showRefreshItem defers it through startProgressWhenReady.
            if (Radio261573_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The display rotation is read once here; it stays -1 if no display is returned.
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text colour from the toolbar theme before any swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both OK and
     * cancel clear showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_ID_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup with interruption and removes
                // the dialog, so the next showDialog builds a new one and onPrepareDialog starts a
                // new task. If no task is set, the cancel only dismisses the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The banner is reloaded into the same container that onCreate used once the delayed ad load
     * fires.
     */
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    /**
     * The running track-info task is cancelled with interruption before the activity goes, and the
     * service reference is dropped; unbinding has already happened in onStop.
     */
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    protected boolean isParentReachable()
    {
        // The string "material" is passed to the shared parentChecker as is.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Only request code 50, the write-settings screen, is handled. If the permission is now
     * granted, the flow continues to the storage step with the saved group and position; otherwise
     * the pending pair is cleared. The base class is always called as well.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
// can now check for WRITE_EXTERNAL_STORAGE
                    if ((pendingPermissionRequest != -1) &&
                            (pendingPermissionCode != -1))
                    {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Request codes 1, 2 and 3 are the action groups from requestStoragePermission, and the
     * playlist position comes from pendingPermissionCode. A denial, or the empty grantResults
     * array of an interrupted request, does nothing. The pending pair is cleared after every
     * result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Runs on every showDialog. For the track-info dialog, each of the five sections (artist,
     * album, year, stream status, description) shows its heading, divider and text only when its
     * value is non-empty, so an empty album hides all three album views. For the progress dialog
     * it starts the lookup that fills those values.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_ID_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView headingView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (headingView != null)
                {
                    // A missing or empty title falls back to the track_has_no_title text, so the
                    // heading is never blank.
                    String trackTitle = (((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    headingView.setText(trackTitle);
                }
                View labelTextView = trackInfoView.findViewById(R.id.artist_heading);
                View lineTextView = trackInfoView.findViewById(R.id.artist_line);
                TextView contentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setText(trackInfoArtist);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                labelTextView = trackInfoView.findViewById(R.id.album_heading);
                lineTextView = trackInfoView.findViewById(R.id.album_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setText(trackInfoAlbum);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                labelTextView = trackInfoView.findViewById(R.id.year_heading);
                lineTextView = trackInfoView.findViewById(R.id.year_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setText(trackInfoYear);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                labelTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setText(trackInfoShoutcast);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                labelTextView = trackInfoView.findViewById(R.id.description_heading);
                lineTextView = trackInfoView.findViewById(R.id.description_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setText(trackInfoDescription);
                        contentTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the layout pass triggered by
                            // setText and the visibility changes; then the saved trackInfoScrollY
                            // falls within the new content height.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (labelTextView != null)
                    {
                        labelTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null)
                    {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null)
                    {
                        contentTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_ID_GET_TRACK_INFO)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // For a live stream, the stream info task runs only when the uri differs from
                // lastBadHtml; otherwise the dialog opens at once with StreamStatus.empty(), and
                // only the title and description are shown.
                if (item.type.isLiveStream())
                {
                    boolean gotNewHtml = hasNewHtml(item.uri);
                    if (gotNewHtml)
                    {
                        pendingTrackItem = item;
                        StreamTrackCallback callback = new StreamTrackCallback(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        startTrackInfo(item, StreamStatus.empty());
                    }
                }
                else
                {
                    // For a non-stream item, an asset is read through its file descriptor with
                    // AssetInfoTask, and anything else is fetched by uri with StreamInfoTask; both
                    // report to TrackInfoHandler.
                    pendingTrackItem = item;
                    TrackInfoHandler callback = new TrackInfoHandler(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try
                        {
                            String assetPath = item.uri;
                            String folder = ((playlist != null) ? playlist.folder : null);
                            if ((folder != null) && !"".equals(folder))
                            {
                                // A playlist folder is prefixed to asset uris: folder "music" and
                                // uri "a.mp3" open "music/a.mp3". A null or empty folder leaves
                                // the uri as is.
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex)
                        {
                            // When the asset cannot be opened, the pending task and item are
                            // cleared, and the failure is reported through a runnable posted to
                            // the main handler instead of being run inside this callback.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            Handler h = handler;
                            if (h != null)
                            {
                                h.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, a runnable is posted to handle the empty case outside
                // onPrepareDialog.
                Handler h = handler;
                if (h != null)
                {
                    h.post(new NoPendingRunnable(this));
                }
            }
        }
    }

    /**
     * Completes a track-info lookup. The pending task and item are cleared at once, so a later
     * cancel or save sees nothing pending; the dialog swap then runs on the main thread through
     * handler. A null status, or the StreamStatus.empty() instance (compared by reference), shows
     * just the title; otherwise the song title follows two line separators and the stream figures
     * fill the status section.
     */
    void startTrackInfo(final AudioItem item, final StreamStatus status)
    {
        pendingTask = null;
        pendingTrackItem = null;
        Handler h = handler;
        if (h != null)
        {
            h.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    if ((status == null) || (status == StreamStatus.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = ((status.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title);
                        // Builds five lines joined by the platform line separator: online or
                        // offline, current and unique listeners, peak, maximum, and bitrate, each
                        // from its own format string.
                        String shoutcast = getString((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, status.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Album, artist and year are always cleared here, so those sections stay
                    // hidden in onPrepareDialog; the scroll starts at the top.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Reuses one Toast instance, so rapid taps on the shuffle or repeat indicator replace the text
     * on screen instead of queueing one toast per tap.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast =  Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in a shared file named after the audio activity, separate from
     * getPreferences, which restoreListScroll and saveListState use and which belongs to this
     * activity only.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asynchronous: the manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * makes the receiver call expandPlaylist instead.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent loadIntent = new Intent("com.teldalio.musicradio.Radio261573.PlaylistManager.action.LOAD", null, this, Radio261573_PlaylistManager.class);
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261573_playlist.json");
        loadIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(loadIntent);
    }

    /**
     * If the menu has not been created yet, the request is remembered in startProgressWhenReady
     * and onCreateOptionsMenu shows the progress once the refresh item exists.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when no menu item exists, so a later onCreateOptionsMenu
     * does not start a progress that has already finished.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Lowercases the activity type and appends "_event", giving "radio_event".
     */
    private static String sendAnalyticsEvent()
    {
        String eventAction = ("Radio".toLowerCase() + "_event");
        return eventAction;
    }

    /**
     * The shuffle mode is taken from the local playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Refreshes the player strip only while the service holds this playlist. The title is
     * rewritten only after trackTitleView has been reset (by playTrack or onStop). A position of
     * -1 shows "0:00". While playing, progressRunnable is scheduled one second ahead, and it keeps
     * rescheduling itself until playback stops.
     */
    private void syncPlayerUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setTimeText("0:00");
                }
                if ((audioService.isPlaying()) && (timeCurrentView != null))
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The local variable shadows the playlist field: the field is not replaced here, only once
     * PLAYLIST_EXPANDED arrives. The empty playlist built here is handed to the manager as its
     * current playlist before the EXPAND request, which carries the four resource ids and asks for
     * a save after expanding. The refresh progress stays until the receiver calls hideRefreshItem
     * on success or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.teldalio.musicradio.Radio261573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261573_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio261573/radio_playlist_43";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        Playlist playlist = playlistBuilder.build();
        Radio261573_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261573_track_files);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261573_track_titles);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261573_track_descriptions);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261573_track_types);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261573_playlist.json");
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * The manager's current playlist is set to this one before SAVE is sent, because the request
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.teldalio.musicradio.Radio261573.PlaylistManager.action.SAVE", null, this, Radio261573_PlaylistManager.class);
        saveIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261573_playlist.json");
        Radio261573_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist, so the RecyclerView
     * keeps the same adapter instance. Auto-play needs both the playlist and the service; without
     * the service, the flags stay set for onServiceConnected. The requested track plays only if
     * the service is stopped, or paused on another playlist, so a track already sounding is not
     * interrupted; the flags are cleared either way.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261573);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean serviceIsDifferent = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && serviceIsDifferent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean serviceIsDifferent = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && serviceIsDifferent))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The cursor is set first, so the adapter highlights the chosen row even when no service is
     * bound and nothing plays. The item is taken from the adapter, and playing needs both an item
     * and the service. trackTitleView is cleared so syncPlayerUi rewrites the title for the new
     * track. If the service is not yet bound, the same play intent is used to bind, and the UI
     * catches up in onServiceConnected.
     */
    private void playTrack(int n)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(n);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(n) : null);
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            notificationIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", n);
            startService(notificationIntent);
            trackTitleView = null;

            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(notificationIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * bindRequested keeps the bind from being requested twice before onServiceConnected sets
     * serviceBound. Each receiver is registered only while its field is null, and onStop
     * unregisters and nulls all three, so they pair one-to-one across start and stop. The final
     * syncPlayerUi has effect only if the service was already connected.
     */
    public void onStart()
    {
        super.onStart();

        // The player type preference is read on every start.
        sourceType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false)
        {
            if (bindRequested == false)
            {
                bindRequested = true;

                Intent notificationIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
                notificationIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                bindService(notificationIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver,intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver,intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver,intentFilter);
            }
        }
        syncPlayerUi();
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position is stored on every pause, so it survives the process being killed while
     * the screen is in the background.
     */
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are re-requested when the activity comes back. The manager's
     * stored status decides: EXPANDED leads to a new expand, SAVED to a load with a 24-hour
     * maximum age, and any other status to nothing.
     */
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio261573_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * Scrolls to the row stored under "listIndex", or to the first row when none is stored.
     */
    private void restoreListScroll()
    {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, mapping NO_POSITION (-1) to 0, together with the
     * playlist's playback state name and current index. Nothing is written if the layout manager
     * does not exist yet.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Both bind flags are
     * reset so onStart binds again; audioService keeps its reference until onDestroy. The cached
     * view references for the title and seek bar are dropped so they are looked up again on the
     * next start, and the refresh progress is hidden.
     */
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio261573_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set only while a configuration change retains the instance; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the reads in onCreate. The track-info scroll offset is read from the live
     * dialog only while it is showing; otherwise the last stored value is saved. A pending lookup
     * is saved only when one exists.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Connection order: take the service from the binder, mark it bound, refresh the strip and
     * start blinking if it is paused on this playlist. Then reconcile playlists: an empty service
     * gets ours, and a service holding an equivalent playlist keeps its own instance, which this
     * activity and its adapter adopt. Finally any requested auto-play is performed.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                // Starts the blinking timer when the service is already paused on connect.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkRunnable != null)
                    {
                        blinkRunnable.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or one of size 0, is given this one with player type
                // 3 and autoplay off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's instance makes the activity, the adapter and the
                    // service share one object, so index and state changes made by the service
                    // show in the list directly.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0)
                {
                    // The requested track plays only when the service is stopped, or paused on a
                    // different playlist, matching the rule in refreshList.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // This path plays track 0 without checking the service's state first, unlike
                    // refreshList.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps pointing at the old service object until
        // onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to audio_cache.dat and Radio261573_cache.dat is
     * preloaded; the menu handlers use audioCacheService directly once it is set. On disconnect
     * the bound flag and pendingLoader are cleared, but the service reference is kept.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261573_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * statusText keeps the last title so it survives recreation and so the Stopped and now-playing
     * handlers can compare it with the no_track text. The view lookup is cached after the first
     * hit.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the time view on first lookup; progressRunnable and the blink timer use the same
     * field.
     */
    private void setTimeText(String timeCurrent)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * With -1 the text colour comes from the toolbar_theme attribute; if that attribute is not
     * set, the previous defaultColor stays. tintColor is the theme accent, falling back to
     * defaultColor. Each lookup here is fresh rather than cached, so it works before or after the
     * fields are filled. SRC_IN recolours the button icons while keeping their shapes.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0)
            {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        }
        else
        {
            defaultColor = textColor;
        }
        tintColor = defaultColor;
        int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyle), defaultColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(defaultColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(defaultColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist, so while another playlist plays this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showingPauseButton = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showingPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showingPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass that reconciles the cache records with the files on disk and with the
     * service's playback state, returning whether anything changed so onPostExecute can redraw the
     * list. The loop checks isCancelled on every item and stops early after onStop cancels the
     * task.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio261573 activity;

        protected final void onCancelled()
        {
        }

        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // against instead of the service's current item.
                    AudioItem item = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int n = 0; (n < size) && !isCancelled(); ++n)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(n);
                        if (playlistItem != null)
                        {
                            String urlString = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(item);
                            if (activity.audioCacheService.isItemPresent(urlString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(urlString);
                                // A flagged item loses its flag when its file is
                                // missing. A downloaded, unflagged item is flagged if its file
                                // exists and reset to NONE if it does not.
                                if (cacheItem.pinned)
                                {
                                    boolean exists = (((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(urlString, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = (((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(urlString, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(urlString, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items are downloaded only while connected and only when
                                // downloadable and not a live stream; otherwise they stay queued
                                // for a later pass.
                                if (connected && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    if (playlistItem.isDownloadable())
                                    {
                                        if (!playlistItem.type.isLiveStream())
                                        {
                                            activity.audioCacheService.download(playlistItem.uri);
                                        }
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playingThisPlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemState(urlString, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it sounds, PAUSED when paused, and left as is when stopped.
                            if (playingThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(urlString, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(urlString, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(urlString, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file-existence part of the reconciliation runs.
                    int size = activity.playlist.size();
                    for (int n = 0; (n < size) && !isCancelled(); ++n)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(n);
                        if (playlistItem != null)
                        {
                            String urlString = playlistItem.uri;
                            if (activity.audioCacheService.isItemPresent(urlString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(urlString);
                                if (cacheItem.pinned)
                                {
                                    boolean exists = (((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(urlString, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = (((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(urlString, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(urlString, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return modified;
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;

            if (!isCancelled() && modified)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so a second radio screen
     * does not update this one. For STATE_CHANGED, Enum.valueOf throws IllegalArgumentException on
     * an unknown state name and NullPointerException when the extra is missing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing already shows the pause button and a visible, steady "0:00" time,
                    // so the strip reacts before any audio plays.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // While paused, the time text blinks through blinkRunnable; every other state
                    // stops the blink and forces the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null)
                        {
                            blinkRunnable.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here if it is not cached, so Stopped can reset
                        // it to 0 even after onStop has cleared the field.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared on stop unless it already shows the no_track text,
                        // so a message such as no_track stays visible.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list, so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes from SEEK_POSITION, defaulting to 0, and is shown whether
                    // or not a seek bar exists.
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track label. Non-empty text arriving while the service
                // is stopped clears the title unless it already reads no_track; for example, a
                // late stream-title update after Stop leaves an empty title instead of the old
                // song.
                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action))
            {
                // Service error messages replace the track title; a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED swap in the manager's current playlist,
     * keep repeat OFF and the current shuffle mode, reconcile it with the service, refresh the
     * list and hide or start the progress indicators as needed. NOT_LOADED falls back to an
     * expansion. ERROR hides the refresh progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked against the old playlist, before the field is replaced: true when the
                // service has no playlist or holds one equivalent to the old one.
                boolean playlistIsLoaded = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
                {
                    playlistIsLoaded = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the shuffle mode carries over from the old
                // playlist (or from the service, or SEQUENTIAL).
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio261573_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service keeps its own playlist unless it matches ours. The first test
                    // goes through matches (the same object) and the second through isSameAs
                    // (the same list). When only the second one matches, the service's current
                    // track is carried over to the new playlist and the service is re-pointed at
                    // it. When neither matches, syncService turns false and the service's playlist
                    // is left untouched.
                    if ((audioService != null) && (playlist != null))
                    {
                        // The service keeps its own playlist unless it is the same one as ours.
                        boolean syncService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.ensureInitialized();
                            if (!servicePlaylist.matches(playlist))
                            {
                                if (servicePlaylist.isSameAs(playlist))
                                {
                                    // Keeps the service's track index when it still points at the
                                    // service's current item. Otherwise the current item is
                                    // searched in the new playlist, first by identity and then by
                                    // uri; for example, a current item whose uri sits at row 4 of
                                    // the new list gives 4. An index that stays -1 leaves the new
                                    // playlist's cursor untouched.
                                    int trackIndex = servicePlaylist.getCurrentIndex();
                                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            trackIndex = playlist.indexOf(item);
                                            if (trackIndex == -1)
                                            {
                                                trackIndex = playlist.indexOfUri(item.uri);
                                            }
                                        }
                                        else
                                        {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(trackIndex))
                                    {
                                        playlist.setCurrentIndex(trackIndex);
                                    }
                                }
                                else
                                {
                                    syncService = false;
                                }
                            }
                            if (syncService)
                            {
                                // The playback state is copied so the rows show whether the
                                // matched track is playing or paused.
                                playlist.playbackState = audioService.getState();
                            }
                        }
                        if (syncService)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    refreshList();
                    // The loaded playlist is written back to the JSON file at once, with the
                    // repeat and shuffle modes applied above.
                    savePlaylist();
                    if (playlistIsLoaded)
                    {
                        // Runs on the flag computed before the swap, so a service that had no
                        // playlist, or an equivalent one, is pointed at the new playlist even when
                        // syncService came out false.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // After a load, a service paused on this playlist restarts the blinking time,
                    // as onServiceConnected does.
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkRunnable != null)
                                {
                                    blinkRunnable.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, a full expansion from the resource
                // arrays is requested instead.
                expandPlaylist();
            }
            else if ("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same swap and service reconciliation as for PLAYLIST_LOADED, but without
                // saving or refreshing the player strip; the manager was asked to save after
                // expanding. The refresh progress is hidden even if no playlist was returned.
                boolean playlistIsLoaded = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
                {
                    playlistIsLoaded = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio261573_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if ((audioService != null) && (playlist != null))
                    {
                        // The service keeps its own playlist unless it is the same one as ours.
                        boolean syncService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.ensureInitialized();
                            if (!servicePlaylist.matches(playlist))
                            {
                                if (servicePlaylist.isSameAs(playlist))
                                {
                                    int trackIndex = servicePlaylist.getCurrentIndex();
                                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            trackIndex = playlist.indexOf(item);
                                            if (trackIndex == -1)
                                            {
                                                trackIndex = playlist.indexOfUri(item.uri);
                                            }
                                        }
                                        else
                                        {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(trackIndex))
                                    {
                                        playlist.setCurrentIndex(trackIndex);
                                    }
                                }
                                else
                                {
                                    syncService = false;
                                }
                            }
                            if (syncService)
                            {
                                playlist.playbackState = audioService.getState();
                            }
                        }
                        if (syncService)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    refreshList();
                    if (playlistIsLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.teldalio.musicradio.Radio261573.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws on a status name it does not know; a missing extra
                // skips the switch.
                String statusName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs: 3 is the progress dialog shown while track info loads, and 2 is
     * the finished track-info dialog that replaces it.
     */
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;
    private static final int DIALOG_ID_TRACK_INFO = 2;

    /**
     * -1 means no station chosen; onCreate swaps it for the default id, and the share fallback
     * uses it to look up the station name.
     */
    int stationId = -1;

    /**
     * Context-menu group ids; the action is carried in the group and the playlist position in the
     * item id. onCreateContextMenu here adds only groups 1, 2, 3, 4 and 6; the others are handled
     * in onContextItemSelected when menu items carrying them are selected.
     */
    private static class GroupId
    {
        private static final int SET_RINGTONE = 1;
        private static final int SET_NOTIFICATION_SOUND = 2;
        private static final int SET_ALARM_SOUND = 3;
        private static final int SHARE = 4;
        private static final int TRACK_INFO = 6;
        private static final int DOWNLOAD_PLAY = 11;
        private static final int DOWNLOAD_START = 12;
        private static final int DOWNLOAD_CANCEL = 13;
        private static final int PLAYBACK_START = 14;
        private static final int PLAYBACK_PLAY = 15;
        private static final int PLAYBACK_PAUSE = 16;
        private static final int PLAYBACK_STOP = 17;
        private static final int PLAYBACK_RESTART = 18;
        private static final int DOWNLOAD_DELETE = 19;
    }

    /**
     * The action group (1 to 3) and playlist position waiting on a permission answer; -1 in both
     * means nothing is pending. They are set before any permission UI and cleared on every
     * decline, cancel or result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    private int toolbarColor;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    private int rotation = -1;
    private Toast toast = null;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested covers the gap between
     * bindService and that callback. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again for playlists that
     * cannot be expanded.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu shows the progress
     * once the item is available.
     */
    private boolean startProgressWhenReady;
    private View trackInfoView;
    /**
     * The track-info fields are filled by startTrackInfo, shown by onPrepareDialog and saved and
     * restored across recreation under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; it is non-null only between
     * showDialog(DIALOG_ID_GET_TRACK_INFO) and the completion, cancel or failure of the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Volatile, so a write from a background thread is seen by hasNewHtml on the main thread.
     */
    volatile String lastBadHtml;
    TrackInfoTask pendingTask;
    private TrackInfoLoader pendingLoader;
    /**
     * Position to auto-play once both the playlist and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean playlistExpandable;

    private Playlist playlist;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them; by default only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Both start at the same fixed colour value, and applyToolbarColor replaces them in onCreate.
     */
    private int defaultColor = -536870913;
    private int tintColor = -536870913;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheTask;

    /**
     * One blink step: the time text is made visible or invisible by the current blinkVisible
     * value, which is then flipped. Nothing happens until the time view has been looked up.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms on whichever view
     * exists while the service keeps playing, so the loop ends on its own when playback pauses or
     * stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The last title written by setTrackTitle, saved under "StatusText".
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * View caches filled on first lookup; onStop clears seekBar and trackTitleView so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
}
