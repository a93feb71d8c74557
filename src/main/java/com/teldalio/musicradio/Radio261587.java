/*
 * An Android activity that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with play, pause, stop, previous and next buttons, shuffle and repeat
 * toggles, per-track context actions and a track-info dialog. The playlist is built straight from
 * string-array resources, or, when Playlist.isExpandable says those resources are expandable,
 * Radio261587_PlaylistManager is started with LOAD or EXPAND intents and answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters them, so service
 * updates arrive only between those two calls. When the service holds the same playlist, the
 * activity adopts the service's instance, and isPlayingPlaylist gates most UI updates. Setting a
 * ringtone stores pendingRequestCode and pendingRingtoneType, passes through the write-settings
 * and storage permission steps, and then starts SetRingtoneService.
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
 * Implements the click listener for the transport buttons and the PlaylistAdapter item-click and
 * context-menu callbacks, so the adapter reports list positions straight back to this activity.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "MismatchedReadAndWriteOfArray", "SameParameterValue", "FieldCanBeLocal"})
public class Radio261587 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //--------------------------------------------------------------------------------
    // Configuration

    private static boolean debugFlag = true;
    // Shared by every instance; isParentReachable asks it whether the parent screen can be reached
    // under the "material" setting.
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    //--------------------------------------------------------------------------------
    // Helper methods

    private String getListeningToText(final AudioItem item)
    {
        // Builds the share text for one item. Worked example: title "Song", album empty, artist
        // "Band", year "1999" gives "Song (Band, 1999)", then " " plus the uri if the item has a
        // shareable uri. A null item leaves the argument empty, and the result is then placed into
        // the listening_to string resource.
        String result = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one tag is present, in the
                // fixed order album, artist, year, separated by ", ".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The uri is appended even when no tags were added; the length check avoids a
                // leading space, although at this point the title is already non-empty.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                result = title;
            } else
            {
                // Without a title no tags are used at all; the uri alone becomes the text, and an
                // empty uri leaves the result empty.
                String fileName = item.uri;

                if (fileName != null && fileName.length() > 0)
                {
                    result = item.uri;
                }
            }
        }

        // The composed text, possibly empty, is substituted into the listening_to format, so
        // callers always receive the formatted resource text.
        result = getString(R.string.listening_to, result);
        return result;
    }

    // Callers pass a group code of 1, 2 or 3 and a playlist position as the second argument; the
    // position travels through pendingRingtoneType and is later used by setRingtoneFromItem as the
    // list index.
    private void setRingtoneWithPermission(int requestCode, int ringtoneType)
    {
        // Both values are stored first so the dialog listeners, onRequestPermissionsResult and
        // onActivityResult can resume or cancel the same request later.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean doPendingAction = false;

        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            doPendingAction = true;
        } else
        {
            // The rationale dialog comes up when the system says the user declined earlier; only
            // its positive button re-requests the permission with the stored code.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio261587.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                // Negative, unknown buttons and dismissal all clear the pending
                                // pair to -1, which is the value onActivityResult treats as
                                // nothing pending.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else
            {
                // Without a rationale the permission is requested at once; the answer arrives in
                // onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

        }

        // Only an already-granted permission acts here; in every other path the pending pair stays
        // set until a dialog or permission callback consumes it.
        if (doPendingAction)
        {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // code falls through without an action.
            switch (pendingRequestCode)
            {
                case 1:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after acting so a later permission callback cannot repeat the same ringtone
            // change.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    // Asks the playlist manager service to load the named JSON playlist; onCreate passes
    // 86,400,000 ms (24 hours) or 0 as the maximum age. The outcome arrives as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second triggers expandPlaylist.
    private void loadPlaylistFromCache(long maxAge)
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261587.PlaylistManager.action.LOAD", null, this, Radio261587_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261587_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Called from the lookup tasks' callbacks and from onPrepareDialog, so it clears the task and
    // pending track at once and defers all dialog work to the UI handler.
    private void showTrackInfo(final AudioItem track, final StreamStatus result)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not dismissed, so the next
                    // showDialog(DIALOG_GET_TRACK_INFO) recreates it and onPrepareDialog starts a
                    // fresh lookup.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // StreamStatus.empty() is compared by identity, so only that exact instance
                    // counts as no metadata.
                    if (result != null && result != StreamStatus.empty())
                    {
                        String br = System.getProperty("line.separator");

                        // Example: a track titled "Station" with song title "Artist - Tune" gives
                        // "Station", two line separators, then "Artist - Tune"; an empty song
                        // title leaves just the track title.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? track.title + br + br + result.getSongTitle() : track.title;

                        // The status uses online when result.online is not zero, and offline when
                        // it is zero.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + br
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + br
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are the track's tags; empty ones hide their rows.
                    trackInfoArtist = track.artist;
                    trackInfoAlbum = track.album;
                    trackInfoYear = track.year;
                    trackInfoDescription = track.description;
                    // A new dialog starts at the top; onSaveInstanceState later replaces this with
                    // the live scroll offset while the dialog is open.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the dialog views only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    // The mode is written to both the activity's playlist and the service's playlist, which can be
    // separate objects, so both agree whichever one drives the next advance.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences pref = getSettingsPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null)
            {
                // Stored by enum name with a synchronous commit in the shared settings file;
                // getPlaylistMode reads the live playlist rather than this stored value.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu options pass null so they change the mode silently; the shuffle indicator passes a
        // message and shows a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Unlike shuffle, the service receives the repeat mode through its setRepeatMode method, and
    // the local playlist field is set separately; the value is persisted under REPEAT_MODE.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences pref = getSettingsPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // One listener serves both buttons, so callers switch on the button id; back or outside-touch
    // dismissal goes only to the cancel listener.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(Radio261587.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        AlertDialog dlg = ad.create();
        dlg.show();
    }

    // Shows exactly one of play and pause. The flag is forced false when the service is on a
    // different playlist, so playback started elsewhere still shows play here.
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // False when the cache service is not connected or the name is null or empty; otherwise checks
    // the file at the path the cache service reports.
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // True for any non-null uri that differs from lastBadHtml, including every non-null uri while
    // lastBadHtml is null; a null uri gives false.
    private boolean isNewHtml(String html)
    {
        return html != null ? !html.equals(lastBadHtml) : false;
    }

    // On API 23 and later writing system settings needs the user's grant on a system screen; its
    // result returns to onActivityResult under MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST, which
    // then continues with setRingtoneWithPermission.
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the write-settings screen for this application
                            // instead of the general list.
                            intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST);
                        }

                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    // Give the loaded playlist the service's current track and state
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // When the service has a playlist that does not match the activity's field, the index is
        // carried over only if that playlist isSameAs newPlaylist; otherwise the method returns
        // before handing newPlaylist to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service index is trusted only when the item at that index is the
                    // service's current item; otherwise the current item is searched in
                    // newPlaylist, first with indexOf and then by uri, and a missing current item
                    // gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied so the list shows the right row as playing, paused
                // or stopped.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when no early return happened, including when the service had no playlist; 3
            // is the player type this activity sets whenever it hands the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // One Toast object is reused, so a new message replaces the text shown rather than queueing
    // another toast; null or empty messages are ignored.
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

    // A swatch of -1 means no colour was supplied: the text colour of the toolbar_theme attribute
    // is used instead, and if that attribute is missing themeColor keeps its previous value.
    private void applyToolbarTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = swatchColor;
            }
        } else
        {
            themeColor = swatchColor;
        }

        // The accent starts equal to the theme colour and is replaced by the themed accent only
        // when the toolbar theme resolves.
        accentColor = themeColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour; the title and time texts take the same colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(themeColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(themeColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    // The first argument is a playlist position. Checks run in order: mounted external storage, a
    // playlist, a valid item, not a live stream, and a phone radio for the ringtone type; each
    // failure shows its own long toast.
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can be set on devices without a phone radio.
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // Device has no phone radio

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else
                        {
                            // The item, the playlist's asset folder and the ringtone type are
                            // passed to SetRingtoneService, which does the file work away from
                            // this activity.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // The view is looked up once and cached; onStop does not reset this reference.
    private void setCurrentTime(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    // The playlist index is set first so the playlist handed to the service already points at the
    // chosen row. Nothing is played when the adapter has no item at that position or the service
    // is not yet bound.
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The play intent names the service's own class and action and carries
                // TRACK_INDEX, so the service starts and plays the chosen row.
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                startService(service);

                // Resetting the cached title view makes the next updateNowPlayingUi write the new
                // track's title, since it writes the title only while this reference is null.
                trackTitleView = null;

                // When not yet bound, binding is requested and onServiceConnected updates the UI;
                // otherwise the UI is refreshed at once.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    // The text is kept in statusText so it survives in the saved instance state and can be
    // compared with the no_track string.
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Ringtone type
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to its display name for toasts; any other value throws
        // IllegalArgumentException, and the callers in this class pass only the three constants.
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    // Produces "radio_event" by lower-casing the fixed word and appending "_event".
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // Starts a resource expansion: a playlist with the fixed name, AUTOMATIC source, current
    // shuffle mode and repeat OFF is handed to the manager before the EXPAND intent is sent,
    // together with the four array resource ids.
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261587.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio261587_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio261587/radio_playlist_48";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio261587_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261587_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261587_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261587_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261587_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261587_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded result to the JSON file,
        // which is why the PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshProgress();
    }

    // The adapter is created once; later calls only swap its playlist, then the saved scroll
    // position is restored.
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261587));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Auto-play requested by the launching intent plays only when the service is stopped,
            // or paused on a different playlist; because && binds tighter than ||, a stopped
            // service plays regardless of playlist. The index is then cleared so it runs once.
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            } else
            {
                // Without a pending load there is nothing to start, and the early return leaves
                // playlistLoadPending as it was.
                if (!playlistLoadPending)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }

            // Cleared only when both playlist and service exist, so with no service yet
            // onServiceConnected can still act on it.
            playlistLoadPending = false;
        }
    }

    // Mode 0 is MODE_PRIVATE; shuffle and repeat modes are stored in this named file rather than
    // in the activity's own preferences.
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    // Priority is the activity's playlist, then the service's shuffle mode, then SEQUENTIAL when
    // neither exists.
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    // Reads listIndex from the activity's own preferences, defaulting to the first row, and
    // scrolls there.
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    // Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
    // playlist's playback state and current index are saved alongside it.
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    // Means the service holds this screen's playlist, not that audio is currently playing.
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Settings.System.canWrite exists from API 23; on older versions the method reports true.
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Only MEDIA_MOUNTED passes; a read-only mount or removed storage counts as unavailable.
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Expanding the refresh item's action view shows the progress; before the menu exists the flag
    // asks onCreateOptionsMenu to call this again.
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
        {
            // Menu not created yet
            startProgressWhenReady = true;
        }
    }

    // The flag is cleared in both cases so a menu created later does not restart the progress.
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    // Acts only while the service holds this playlist. A position of -1 shows "0:00", and while
    // playing the progress updater is scheduled one second ahead.
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is written only when the cached view is null, which happens after
                // onStop or playTrack reset it; broadcasts update the title otherwise.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // The current playlist is handed to the manager before the SAVE intent is sent. PLAYLIST_SAVED
    // is received but no branch acts on it.
    private void savePlaylist()
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261587.PlaylistManager.action.SAVE", null, this,
            Radio261587_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261587_playlist.json");
        Radio261587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //--------------------------------------------------------------------------------
    // Activity methods

    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Each entry's item id is the list position and its group id selects the action, which
    // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
    // share.
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Determine which list item is context clicked

        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            // Set menu title
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                // A null item gets a generic header and no track-info entry, but the other enabled
                // actions are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add context menu actions

            if (ringtoneEnabled)
            {
                // The ringtone entry needs both the ringtoneEnabled flag and a phone radio,
                // matching the check in setRingtoneFromItem.
                if (hasPhoneRadio())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Radio261587_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Parent activity property
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared themeHelper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Only the write-settings request is handled here. When granted and both pending
            // values are set, the flow moves on to the storage-permission step; a refusal clears
            // them.
            case MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                } else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }

            break;
        }

        // Every result is also passed to the superclass, including the one handled above.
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
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play

                if (audioService != null)
                {
                    // Play hands this playlist to the service before starting, so the service
                    // plays from the playlist's current index, or index 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause)
            {
                // Pause

                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }

            } else if (id == R.id.stop)
            {
                // Stop

                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev)
            {
                // Previous

                if (isPlayingPlaylist())
                {
                    // When the service holds this playlist, previous and next are sent to it;
                    // otherwise only the local selection moves and the list redraws, without
                    // playing anything.
                    Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(service);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next)
            {
                // Next

                if (isPlayingPlaylist())
                {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle)
            {
                // Shuffle

                Playlist.ShuffleMode mode = getPlaylistMode();
                // The message is chosen before toggling: SEQUENTIAL is about to become SHUFFLE, so
                // the "shuffle is on" text applies, and any other mode returns to SEQUENTIAL.
                String message = getString(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    mode = Playlist.ShuffleMode.SHUFFLE;
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(mode, message);
            } else if (id == R.id.indicator_repeat)
            {
                // Repeat

                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // Handle item selection
        int position = item.getItemId();

        // The item id carries the list position set in onCreateContextMenu; -1 passes straight to
        // the superclass.
        if (position != -1)
        {
            boolean playing;
            Intent service;
            int requestCode;
            RecyclerView.Adapter adapter;
            AudioItem audioItem;

            switch (item.getGroupId())
            {
                case 1:

                    // Set ringtone

                    if (ringtoneEnabled)
                    {
                        // The group number doubles as the permission request code. The
                        // write-settings grant is checked first, then storage access inside
                        // setRingtoneWithPermission.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:

                    // Set notification sound

                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:

                    // Set alarm sound

                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:

                    // Share

                    if (shareEnabled)
                    {
                        audioItem = null;
                        String listeningTo = "";
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null)
                            {
                                listeningTo = getListeningToText(audioItem);
                                // Falls back to the station name when the composed text comes out
                                // empty.
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 6:

                    // Show track info

                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // of the progress dialog reads it to start the lookup.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case 14:
                case 15:

                    // Play single track

                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:

                    // Pause single track

                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when this playlist is in the service and the
                        // chosen row is its current track.
                        playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                case 17:

                    // Stop single track

                    if (audioService != null && playlist != null)
                    {
                        playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                case 18:

                    // Reset download of single track

                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;

                        // Resetting the current track restarts it in the service and sets its cache
                        // progress to 0; other tracks only get their progress reset.
                        playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            refresh = true;
                        } else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                refresh = true;
                            }
                        }

                        if (refresh)
                        {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 11:

                    // Download single track

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Only downloadable items that are not live streams can be downloaded.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Intent that plays the track after download

                                requestCode = RequestCodes.next();

                                // The local copy shadows the field for the rest of this case.
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;

                                service = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                                service.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                                service.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

                                if (playlist != null)
                                    service.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlist.id);

                                service.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261587_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                    service.putExtra("com.teldalio.musicradio.extra.TITLE", title);

                                // Pending intent that loads Radio261587_playlist.json

                                Intent loadInt = Radio261587_PlaylistManager.createLoadIntent(this, "Radio261587_playlist.json");
                                // The play intent carries a PendingIntent for loading the saved
                                // Radio261587 playlist file, along with the manager's action
                                // prefix and the playlist id.
                                service.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadInt, 0));

                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, service, 0);

                                if (playIntent != null)
                                {
                                    // A connected cache service is called directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true and the play
                                    // PendingIntent reaches the cache service.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadItem(audioItem.uri, false, true, playIntent);
                                    } else
                                    {
                                        service = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                        service.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                        service.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(service);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:

                    // Queue download single track

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    // Queueing differs from downloading only in that nothing is
                                    // played afterwards, which is why AUTOPLAY is false in the
                                    // intent fallback.
                                    audioCacheService.download(audioItem.uri);
                                } else
                                {
                                    service = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                    startService(service);
                                }
                            }
                        }
                    }
                    break;

                case 19:

                    // Delete single track

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Deleting falls back to a DELETE intent when the cache service is not
                            // connected.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else
                            {
                                service = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                startService(service);
                            }
                        }
                    }
                    break;

                case 13:

                    // Cancel download single track

                    if (playlist != null && audioCacheService != null)
                    {
                        // Cancelling needs a connected cache service; there is no intent fallback.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                default:
                    // Unknown groups go to the superclass; every listed group returns true even
                    // when its checks stopped it from doing anything.
                    return super.onContextItemSelected(item);
            }

            // Handled groups report the selection as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Radio261587_activity_title);

        // Inflate radio controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // from its own layout, and a failed inflation hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }


        // Play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);


        // Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);


        // Stop button
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size tells the RecyclerView that changes to item content do not change its own
        // size, so it skips relayout of the list container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // stationId starts at -1 and gets the default station here; share texts use it as a
        // fallback.
        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        // Local flags record whether a track-info dialog was showing or being fetched, which sets
        // the cache age passed below.
        boolean showingTrackInfo = false;
        boolean getTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(CURRENT_DIALOG_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // A restored pending track means a lookup was in progress when the state was saved.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK);
            getTrackInfo = pendingTrack != null;

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved status text is put back into the title view before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }


        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra names a row to play once the playlist and service are ready;
            // -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;

        // When the manager is not already loading, expandable resources go through the cached JSON
        // with a 24-hour age (1000*60*60*24 = 86,400,000 ms), or age 0 if a track-info dialog was
        // involved; otherwise the playlist is built from the arrays and shown at once.
        if (!Radio261587_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio261587_track_types,
                R.array.Radio261587_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                loadPlaylistFromCache(!showingTrackInfo && !getTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            } else
            {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio261587/radio_playlist_48";
                Playlist.PlaylistBuilder resourceExpander = expander.addTracks(this,
                    R.array.Radio261587_track_files,
                    R.array.Radio261587_track_titles,
                    R.array.Radio261587_track_descriptions,
                    R.array.Radio261587_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else
        {
            // While a load is running, only the refresh-action flags are derived on a fresh start;
            // the result arrives through the receiver registered in onStart.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio261587_track_types,
                    R.array.Radio261587_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio261587_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad support
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme take its colours from the toolbar theme until the swatch
        // callback supplies real ones.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // The layout is inflated once into trackInfoView, which onPrepareDialog fills; OK and
            // cancel both clear showingTrackInfo so a recreated activity does not reopen the
            // dialog.
            case DIALOG_SHOW_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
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
            }

            break;

            case DIALOG_GET_TRACK_INFO:
            {
                // An indeterminate progress dialog is shown while the lookup task runs.
                dialog = new ProgressDialog(this);

                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling interrupts the running task, drops the pending track and
                        // removes the dialog, so a later request builds it again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }

            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item always shows as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded, and progress postponed
        // by startRefreshProgress starts now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Ad support
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into the same layout used in onCreate.
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // The running lookup is cancelled so its callback does not post dialogs to a destroyed
        // activity; the service binding itself is released in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:

                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it when the new list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;


            // The shuffle options leave handled false, so the superclass is still consulted after
            // the mode changes.
            case R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:

                // Repeat options need a playlist; without one the item is left to the superclass.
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


            case R.id.goto_current_track:
            {
                // Always answers with the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }

            break;


            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }

            handled = true;
            break;


            case R.id.share:
            {
                // Share current playlist track

                String listeningTo = "";

                // Prefers the service's now-playing text unless it equals the no_track string,
                // then appends a shareable uri; without a service track it uses the playlist's
                // current item, and finally the station name.
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, text);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.hasShareableUri())
                        {
                            if (listeningTo.length() > 0)
                                listeningTo += " ";
                            listeningTo += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
            }

            handled = true;
            break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved every time the screen leaves the foreground.
        saveListPosition();

        // Reset here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change, which runs after onPause.
        retainingConfig = false;
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // Runs each time the dialog is shown. Each section's heading, divider and text are
                // shown together when its value is non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        CharSequence text = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted because the new text has not been laid out
                                // yet, and scrolling before layout would have no content height to
                                // move over.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }

            break;

            case DIALOG_GET_TRACK_INFO:
            {
                // Live streams ask StreamInfoTask2 for stream status unless the uri equals
                // lastBadHtml, in which case the empty status produces a dialog without the status
                // section. Other items read tags through AssetInfoTask for assets or
                // StreamInfoTask for other uris.
                final AudioItem item = pendingTrack;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Stream

                        if (isNewHtml(item.uri))
                        {
                            pendingTrack = item;

                            final StreamInfoTask2.Listener callback = new StreamInfoTask2.Listener()
                            {
                                @Override
                                public void onStreamStatus(StreamStatus result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            // The running task is kept so the progress dialog's cancel and
                            // onDestroy can stop it.
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else
                        {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else
                    {
                        // Not a stream

                        pendingTrack = item;

                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year)
                            {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                // A missing tag title keeps the playlist title; the description
                                // always comes from the playlist item.
                                tags.title = title != null && title.length() > 0 ? title : item.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = item.description;
                                showTrackInfo(tags, null);
                            }
                        };

                        if (item.isAsset())
                        {
                            // Asset

                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and file "a.mp3" open "radio/a.mp3"; a
                                // null or empty folder opens "a.mp3" at the asset root.
                                String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;

                                task.execute(getAssets().openFd(path));
                            } catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still appears with the
                                // item's own title and a status block showing offline and zero for
                                // every count.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);

                                            String br = System.getProperty("line.separator");

                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = getString(R.string.metadata_status_offline) + br
                                                + getString(R.string.metadata_current_listeners, 0, 0) + br
                                                + getString(R.string.metadata_peak_listeners, 0) + br
                                                + getString(R.string.metadata_max_listeners, 0) + br
                                                + getString(R.string.metadata_bitrate, 0);
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                        } else
                        {
                            // Not an asset

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else
                {
                    // Without a pending track, for example after an interrupted restore, the
                    // progress dialog is removed and an error toast is shown.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);

                                Toast.makeText(Radio261587.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        });
                    }

                }
            }

            break;

            default:
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 match the group numbers used in onContextItemSelected; pendingRingtoneType
        // holds the list position. An empty result array means the request was interrupted, and
        // nothing is set.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }

            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }

            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }

            break;

            default:
                // Unknown codes go to the superclass, and the pending pair is cleared in every
                // case after the switch.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh on restart: an EXPANDED status expands again, SAVED
        // reloads the cache with the 24-hour age, and other statuses change nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio261587_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromCache(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);

        // The pending track is written only when set, so a restore without it reads null and skips
        // restarting a lookup.
        if (pendingTrack != null)
            outstate.putParcelable(PENDING_TRACK, pendingTrack);

        outstate.putString(LAST_BAD_HTML, lastBadHtml);

        outstate.putBoolean(CURRENT_DIALOG_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outstate.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outstate.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outstate.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outstate.putString(TRACK_INFO_YEAR, trackInfoYear);
        outstate.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outstate.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outstate.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outstate.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outstate.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outstate.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type comes from the shared podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind between bindService and onServiceConnected;
        // onStop clears both flags so the next start binds again.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent service = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

            bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Create local receiver to get broadcasts from audio service

            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // Create local receiver to get broadcasts from set ringtone service

            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Create local receiver to get broadcasts from Radio261587_PlaylistManager

            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Does nothing until the service is connected; onServiceConnected calls it again once
        // binding completes.
        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Radio261587_PlaylistManager.isSaving(this))
            savePlaylist();


        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbinding resets both flags so onStart binds again; the audioService reference
            // itself is cleared only in onDestroy.
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            // Receivers are unregistered and nulled so onStart creates fresh ones and none is
            // registered twice.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the next updateNowPlayingUi rewrite the title, and the
        // progress updater falls back to the time view.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A real swatch colours the controls bar; the text colour, which may be -1, goes to
        // applyToolbarTheme, where -1 selects the theme fallback.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null)
                mediaControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout the base activity installs; audio_main holds the stub, recycler and
        // ad layout looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    //--------------------------------------------------------------------------------
    // Constants

    static final int MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Ids for managed dialogs shown with showDialog and rebuilt after removeDialog.
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // These are Bundle keys; the string values, not the constant names, are what persists, so
    // changing a value drops that item from state saved before the change.
    private static final String CURRENT_DIALOG_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String PENDING_TRACK = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATUS_TEXT = "StatusText";


    //--------------------------------------------------------------------------------
    // Private variables

    private int toolbarColor;
    // Last text written to the title view, compared with the no_track string in the receivers and
    // saved across recreation.
    private String statusText;


    //--------------------------------------------------------------------------------
    // Service references

    private LocalBroadcastManager localBroadcastManager;

    // Taken from the binder in onServiceConnected; null before the first connection and after
    // onDestroy.
    private AudioService audioService;
    private boolean serviceBound;
    // Filled by cacheConnection; null means cache actions fall back to intents sent to
    // AudioCacheService.
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // -1 until onCreate assigns the default station.
    int stationId = -1;


    //--------------------------------------------------------------------------------
    // Support for track info dialog

    private View trackInfoView;
    int trackInfoScrollY;

    // Dialog contents kept as fields so onPrepareDialog can rebuild the dialog after recreation
    // from the saved Bundle.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Non-null while a track-info lookup is requested or running.
    AudioItem pendingTrack;
    // Holds whichever of the three lookup tasks is running, so cancel works for any of them.
    TrackInfoTask trackInfoTask;

    // Volatile because it is read by isNewHtml on the UI thread and can be written from other
    // threads.
    volatile String lastBadHtml;

    // Playlist

    private boolean playlistExpandable;
    // When set, the next refreshPlaylistView or service connection starts playback from the first
    // row.
    private boolean playlistLoadPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Pending actions
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    // Refresh action
    private MenuItem refreshItem;

    // Records a progress request made before the options menu existed.
    private boolean startProgressWhenReady;
    // True only for expandable playlists; decides whether the refresh menu item is kept.
    private boolean needRefreshAction;

    boolean showingTrackInfo;


    //--------------------------------------------------------------------------------
    // UI

    private PlayerType playerType = PlayerType.STREAM;

    // May be replaced by the service's own instance in onServiceConnected or by the manager's
    // result in PlaylistManagerReceiver.
    private Playlist playlist;
    private Radio261587.CacheSyncTask cacheSyncTask;
    private TrackInfoLoader cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    private android.widget.ImageButton stopButton;

    private Toast toast = null;

    // Theme color and accent color
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    // True from bindService until onStop unbinds, preventing duplicate bind requests.
    private boolean serviceBindRequested = false;
    private boolean cacheConnected;

    // Menu options
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // The phase of the paused-time blink, toggled on each blinker tick.
    private boolean blinkVisible = false;

    // Created with the activity on the main thread, so posted runnables run on the UI thread where
    // dialogs and views may be touched.
    private final android.os.Handler uiHandler = new android.os.Handler();

    private int displayRotation = -1;

    // Set from the AutoPlayTrack extra and reset to -1 once the track is played.
    private int autoPlayTrackIndex = -1;

    //--------------------------------------------------------------------------------
    // ServiceConnection methods

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // After taking the service reference and refreshing the UI, the playlists are reconciled:
        // an empty or absent service playlist receives this one, and an equal one replaces this
        // field so both share index and state. A different non-empty playlist is left as it is.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            // Blink the time while paused
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }


            Playlist playlistService = null;

            if (playlist != null && audioService != null)
            {
                playlistService = audioService.getPlaylist();

                if (playlistService == null || playlistService.size() == 0)
                {
                    // The audio service playlist is not set yet, or is empty:
                    // give it the Radio261587 playlist.

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else
                {
                    if (playlist.isSameAs(playlistService))
                    {
                        // Same playlist: refer to the audio service's instance.

                        playlist = playlistService;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);


                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistService);
                    }
                }

                // Auto-play is repeated here because refreshPlaylistView may have run before the
                // service connected, with the same stopped-or-paused-elsewhere condition.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending)
                {
                    // A pending load starts the first row here without the stopped or paused check
                    // used in refreshPlaylistView.
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's process is lost, not on unbind; audioService keeps its
            // last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // After connecting, the cache service is pointed at its index files for this screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;

            audioCacheService.changeCurrentFile("audio_cache.dat");

            audioCacheService.preloadFile("Radio261587_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheConnected = false;
            cacheTask = null;
        }
    };


    //--------------------------------------------------------------------------------
    // Player indicators

    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time view between visible and invisible; the Preparing, Stopped
            // and Playing states stop it and force the view visible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself one second ahead while the service is playing, on the seek bar
            // when one exists and otherwise on the time view.
            if (audioService != null)
            {
                int position;

                if (seekBar == null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTime(TimeFormatter.format(position));
                    else
                        setCurrentTime("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                } else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        // A position of -1 is passed to the seek bar as well; ProgressBar clamps
                        // progress to its range, and the label shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    //--------------------------------------------------------------------------------
    // BroadcastReceiver methods

    // Audio Service

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback from
            // other screens leaves this UI alone.
            boolean playing = isPlayingPlaylist();

            if (!playing)
                return;

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name and is converted back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Set the track title to the new track info
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows pause, stops the blink and resets the time to 0:00 so
                        // the new track starts clean.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    break;

                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }

                    break;

                    case Playing:
                    {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    break;

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                    }

                    break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Radio track changed

                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; while stopped with a title other than
                // no_track, the incoming text is replaced with an empty one.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
                && "com.teldalio.musicradio.broadcast.ERROR".equals(action))
            {
                // Only ERROR shows a message, and the title view takes the error text.
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    // Audio Cache Service

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Set Ringtone Service

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Playlist Manager Service

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service with the
                // previous playlist; a service with no playlist also counts as current.
                boolean playlistIsCurrent = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the previous playlist here, so its shuffle mode
                // carries over to the loaded one, while repeat is reset to OFF.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio261587_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Writes the loaded playlist back to the JSON file with the repeat and shuffle
                    // modes just set.
                    savePlaylist();

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding from resources, which saves its own
                // result.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistIsCurrent = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio261587_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to return.
                stopRefreshProgress();
            } else if (!"com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.teldalio.musicradio.Radio261587.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is sent by enum name; only ERROR_EXPANDING stops the refresh
                // progress.
                String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    //--------------------------------------------------------------------------------
    // Cache synchronization

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the task reads the activity's playlist and both services
         * through it.
         */
        Radio261587 activity;

        /**
         * Reconciles each playlist entry's cache record with its file on disk and with the
         * service's playback state, returning whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // Queued downloads start only when the network is connected.
                boolean networkAvailable = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another playlist, AudioItem.empty() stands for the
                    // current item, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String fileName = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            if (activity.audioCacheService.isItemPresent(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.pinned)
                                {
                                    // A cache entry stays marked cached only while
                                    // its file still exists; otherwise it is cleared
                                    // so the row no longer shows it as downloaded.
                                    if (!activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    else
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);

                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading when possible, and rows marked
                                // playing or streaming that are not the service's current track
                                // are set to STOPPED.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        activity.audioCacheService.download(track.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves the record unchanged through the continue.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newStatus;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(fileName, newStatus);
                                updated = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only the file-existence checks run, and no row is treated
                    // as playing.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String fileName = track.uri;

                            if (activity.audioCacheService.isItemPresent(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.pinned)
                                {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(fileName, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    else
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground's boolean arrives boxed; the list redraws only when something changed
            // and the task was not cancelled.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
