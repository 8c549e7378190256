/*
 * Shows one audio playlist and drives playback through a bound AudioService and downloads through
 * a bound AudioCacheService; onStart binds both and registers three local broadcast receivers, and
 * onStop releases all of them. The playlist is either built at once from resource arrays or
 * obtained from Audio480384_PlaylistManager, whose LOADED and EXPANDED broadcasts hand it over.
 * refreshPlaylistView then binds the playlist to the RecyclerView adapter, restores the scroll
 * position, starts CacheSyncTask and handles autoplay. The activity's playlist and the service's
 * playlist are reconciled on connect and on reload, and isPlayingThisPlaylist gates most player UI
 * updates. Item context menus set ringtone, notification or alarm sounds after permission steps,
 * share, manage downloads and fetch track info through a progress dialog and async tasks.
 */
package com.belvotor.lagupadiband;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements View.OnClickListener for the player control buttons and PlaylistAdapter's item click
 * and context menu callbacks. refreshPlaylistView creates the adapter with this activity passed as
 * those listeners, and the handlers use the positions they receive directly as playlist indexes.
 */
@SuppressWarnings("unused")
public class Audio480384 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys for state written in onSaveInstanceState and read back in onCreate. Both methods
     * must use the same key for each value, or the restored field silently falls back to null,
     * false or 0.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Bundle key for lastBadHtml, saved and restored with the other instance state so
     * isNewTrackInfoHtml gives the same answer after the activity is recreated.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Context menu group ids. onContextItemSelected switches on the group id and treats the item
     * id as the playlist position, so every group needs a distinct value. onCreateItemContextMenu
     * adds only the track info, ringtone, notification, alarm and share groups; the remaining
     * groups are still handled when a menu item carries them.
     */
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_NOW_PLAYING_PAUSE = 16;
    private static final int MENU_GROUP_NOW_PLAYING_PLAY = 14;
    private static final int MENU_GROUP_NOW_PLAYING_PLAY_OTHER = 15;
    private static final int MENU_GROUP_NOW_PLAYING_STOP = 17;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 18;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_SHARE = 4;
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Saved playlist file name shared by the load, save and expand requests and by
     * createLoadIntent, so every request refers to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio480384_playlist.json";
    /**
     * Key in the activity's own getPreferences file for the first fully visible list row, written
     * by saveListPosition and read by restoreListPosition.
     */
    private static final String PREF_LIST_POSITION = "listIndex";
    /**
     * Repeat and shuffle modes are stored under these keys in the getPrefs file as enum names and
     * parsed back with valueOf, so renaming a RepeatMode or ShuffleMode constant makes reading an
     * older saved value throw IllegalArgumentException.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Written by saveListPosition next to the list position whenever a playlist exists.
     */
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_PLAYER_STATE = "playerState";
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the progress
     * dialog is what starts a track info fetch in onPrepareDialog; the fetch result then shows the
     * track info dialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * A playlist folder equal to this constant is treated as having no folder, so onPrepareDialog
     * opens the asset by its uri alone instead of prefixing the folder.
     */
    private static final String URI_OF_PARENT_FOLDER = "";
    private static boolean startupFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the current theme is the material
     * one.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Background color of the music controls bar, set only when onToolbarSwatchReady receives a
     * color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and updatePlayerUi and
     * AudioServiceReceiver compare it with the no_track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds only while
     * it is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null before the first connection. startCacheSync and
     * isCachedFileAvailable need it; the download and delete menu actions fall back to service
     * intents when it is null.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running or finished cache sync. While it is non-null startCacheSync starts nothing, so the
     * sync runs once per start; onStop cancels it and sets it back to null.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track info content view, inflated anew in onCreateDialog and read by onPrepareDialog to fill
     * the sections and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents. fillTrackInfo sets them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog hides each section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before the progress dialog is shown,
     * cleared when the result arrives or the fetch is cancelled, and saved in the bundle; a
     * restored non-null item makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running track info fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTaskBase infoTask;
    /**
     * An item uri equal to this value makes isNewTrackInfoHtml return false, and onPrepareDialog
     * then shows empty stream info instead of fetching. The field is volatile, so a write from one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded, expanded and saved through Audio480384_PlaylistManager;
     * false when onCreate builds it directly from the resource arrays. onRestart and onStop act on
     * the manager only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track may be started as soon as both a playlist and the player service
     * are present, in refreshPlaylistView or the player connection, after which the flag is
     * cleared. onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainingInstance;
    /**
     * Recycler list and its linear layout manager, both set up in onCreate before any method that
     * calls getAdapter on the list.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu refresh item, or null when the menu has not been created or the refresh action was
     * removed. showRefreshItem replaces its action view with a progress bar.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshItem call made before refreshItem existed, so onCreateOptionsMenu can
     * show the progress bar once the item is found; it is also kept across recreation in the
     * bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the track info dialog's OK button or cancel; onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the player service connects or a manager broadcast arrives it
     * may be replaced by the service's own instance if isSameAs matches, so the adapter and the
     * service then share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this activity's class name in the activity_000_classes array, resolved in onCreate
     * and -1 when unresolved. The share actions pass it to ActivityNames.getTitle when no track
     * text is available.
     */
    int activityIndex = -1;
    /**
     * Sound request waiting for a permission answer: request code 1, 2 or 3 and the playlist
     * position, or -1 for none. The negative, cancel and result paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast; each message replaces the previous text on the same
     * instance.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive control icons; both start equal and applyThemeColors replaces
     * them from the toolbar theme or swatch.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is true from the player connection callback until onStop unbinds.
     * serviceBinding marks a bind already requested, so onStart does not bind a second time while
     * its own bind or playTrack's is pending; onStop clears it only when bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu. onCreateItemContextMenu adds an item only when its
     * switch is on, and onContextItemSelected checks the same switch again for the sound and share
     * items before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = true;
    /**
     * Blink phase of the current time text, flipped by each blinker run.
     */
    private boolean progressVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from track info callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played once the playlist and
     * service are both available and then reset to -1, and it takes precedence over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. On connect it stores the service, refreshes the player UI
     * and reconciles the service's playlist with this activity's one before any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            // The binder carries a reference to the service; the checks below allow the result to
            // be null.
            Audio480384.this.audioService = (AudioService) ((ServiceBinder) paramAnonymousIBinder).serviceRef.get();
            Audio480384.this.serviceBound = true;
            Audio480384.this.updatePlayerUi();
            // A paused service that plays this playlist starts the blinking current time.
            if ((Audio480384.this.audioService != null) && (Audio480384.this.isPlayingThisPlaylist()) && (Audio480384.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                Audio480384.this.startBlink();
            }
            if ((Audio480384.this.playlist != null) && (Audio480384.this.audioService != null)) {
                Playlist localPlaylist = Audio480384.this.audioService.getPlaylist();
                // A service without tracks takes this playlist without auto resume. A service
                // already holding the same playlist keeps its instance, which this activity and
                // the adapter then adopt so current index and state are shared. A service on a
                // different playlist is left alone.
                if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
                    Audio480384.this.audioService.setPlaylist(Audio480384.this.playlist);
                    Audio480384.this.audioService.playlistCounter = 0;
                    Audio480384.this.audioService.setAutoResume(false);
                } else {
                    if (Audio480384.this.playlist.isSameAs(localPlaylist)) {
                        Audio480384.this.playlist = localPlaylist;
                        Audio480384.this.audioService.playlistCounter = 0;
                        Audio480384.this.audioService.setAutoResume(false);
                        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) Audio480384.this.recyclerView.getAdapter();
                        if (localPlaylistAdapter != null) {
                            localPlaylistAdapter.setPlaylist(localPlaylist);
                        }
                    }
                }
                // An explicit autoplay track wins over autoPlayPending, and both are consumed
                // here. Autoplay runs only when a playlist exists; otherwise the flags wait for
                // refreshPlaylistView.
                if (Audio480384.this.autoPlayTrack >= 0) {
                    Audio480384.this.playTrack(Audio480384.this.autoPlayTrack);
                    Audio480384.this.autoPlayTrack = -1;
                    Audio480384.this.autoPlayPending = false;
                } else {
                    if (Audio480384.this.autoPlayPending) {
                        Audio480384.this.playTrack(0);
                        Audio480384.this.autoPlayPending = false;
                    }
                }
            }
            // Runs even without a playlist, so the shuffle and repeat icons show the stored modes
            // once the service is known.
            Audio480384.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            Audio480384.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it makes the shared audio_cache.dat the active
     * cache key, merges this activity's own cache file when one exists, and starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            Audio480384.this.audioCache = (AudioCacheService) ((ServiceBinder) paramAnonymousIBinder).serviceRef.get();
            Audio480384.this.cacheBound = true;
            AudioCacheService localAudioCacheService = Audio480384.this.audioCache;
            if ("audio_cache.dat".length() > 0) {
                // If a cache is already loaded under another non-empty key, it is registered and
                // saved under that key before switching, so its entries stay reachable under the
                // old name. A loaded cache without a key is taken over with the flag true; with no
                // cache loaded the key is set with false. Nothing changes when the shared key is
                // already active.
                if (localAudioCacheService.cache != null) {
                    if (!"audio_cache.dat".equals(localAudioCacheService.currentKey)) {
                        if ((localAudioCacheService.currentKey == null) || (localAudioCacheService.currentKey.length() <= 0)) {
                            localAudioCacheService.setCurrentKey("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(localAudioCacheService.currentKey, localAudioCacheService.cache);
                            localAudioCacheService.saveCache(localAudioCacheService.currentKey);
                            localAudioCacheService.setCurrentKey("audio_cache.dat", false);
                        }
                    }
                } else {
                    localAudioCacheService.setCurrentKey("audio_cache.dat", false);
                }
            }
            // A separate cache file for this activity that exists and is not the active key is
            // handed to AudioCacheLoader with MERGE_AND_DELETE set to true.
            String ownCacheName = "Audio480384_cache.dat";
            if ((ownCacheName.length() > 0) && (!AudioCacheService.isNotFound(localAudioCacheService, ownCacheName)) && (!ownCacheName.equals(localAudioCacheService.currentKey))) {
                Intent localIntent = new Intent(localAudioCacheService, AudioCacheLoader.class);
                localIntent.putExtra("com.belvotor.lagupadiband.extra.FILENAME", ownCacheName);
                localIntent.putExtra("com.belvotor.lagupadiband.extra.MERGE_AND_DELETE", true);
                localAudioCacheService.startService(localIntent);
            }
            // The cache sync also needs a playlist; if the playlist arrived first this is the call
            // that starts it, otherwise refreshPlaylistView does.
            Audio480384.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            // audioCache itself is not cleared, so code checking it for null still sees the old
            // service.
            Audio480384.this.cacheBound = false;
            Audio480384.this.infoLoader = null;
        }
    };
    // Toggles the current time text visibility while playback is paused
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
        // Each run shows the text if progressVisible is set and hides it otherwise, then flips the
        // flag; starting from false, the first run hides the text and the second shows it again.
        // startBlink posts it and startTitleBlink stops it.
        @Override
        public final void run() {
            if (Audio480384.this.currentTimeText != null) {
                if (Audio480384.this.progressVisible) {
                    Audio480384.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio480384.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio480384.this.progressVisible = (!Audio480384.this.progressVisible);
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so pausing or stopping ends the loop; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((Audio480384.this.audioService != null) && (Audio480384.this.seekBar != null)) {
                int i = Audio480384.this.audioService.getCurrentPosition();
                // A position of -1 means none is known; the time text shows 0:00 and ProgressBar
                // clamps the -1 progress to its minimum.
                if (i != -1) {
                    Audio480384.this.seekBar.setProgress(i);
                    Audio480384.this.setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    Audio480384.this.seekBar.setProgress(i);
                    Audio480384.this.setCurrentTimeText("0:00");
                }
                if (Audio480384.this.audioService.isPlaying()) {
                    Audio480384.this.seekBar.postDelayed(Audio480384.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Share text for an item: its title with optional details, or its uri when there is no title,
     * wrapped in the listening_to format string. A null item, or one with neither title nor uri,
     * still yields the format with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Only non-empty fields are joined, separated by commas in artist, album, year
                // order. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999);
                // with only an album B it gives Song (B).
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items also carry their uri, separated by one space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode is 1 for a ringtone, 2 for a notification sound or 3 for an alarm, and position
     * is the playlist position from the context menu. Both are kept in the pending fields because
     * the permission answer arrives later in onRequestPermissionsResult.
     */
    private void setSoundIfPermitted(int requestCode, int position) {
        // Stored before any check because the rationale dialog, the permission callback and
        // onActivityResult read the pending values instead of these parameters.
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // If storage write permission is missing, the sound is set later by the permission
        // callback.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the request is sent only after the user confirms;
            // cancel or the negative button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                switch (paramAnonymousInt) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Audio480384.this.pendingRequestCode = -1;
                                        Audio480384.this.pendingPosition = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code given to Android is the pending code,
                                        // so onRequestPermissionsResult can map it back to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio480384.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio480384.this.pendingRequestCode);
                                        return;
                                    }
                                    default: {
                                        Audio480384.this.pendingRequestCode = -1;
                                        Audio480384.this.pendingPosition = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                                Audio480384.this.pendingRequestCode = -1;
                                Audio480384.this.pendingPosition = -1;
                            }
                        }
                );
            } else {
                // onRequestPermissionsResult answers this later and takes the track from
                // pendingPosition.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to the sound types getSoundTypeName accepts: 1 sets the
            // ringtone, 2 the notification sound and 3 the alarm sound.
            switch (requestCode) {
                case 1: {
                    setSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSoundForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // The sound was started synchronously, so nothing is left pending.
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only up to the given
     * age in milliseconds. PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and
     * starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long paramLong) {
        Intent localIntent = new Intent("com.belvotor.lagupadiband.Audio480384.PlaylistManager.action.LOAD", null, this, Audio480384_PlaylistManager.class);
        localIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        localIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    /**
     * Fills the track info fields for an item. Real stream info appends the song title after two
     * line separators and builds five lines of status, listeners, peak, max and bitrate; null or
     * the StreamInfo.empty instance leaves only the item title. Artist, album and year are cleared
     * on every call.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The empty check is by identity, so only the very instance StreamInfo.empty returns is
        // treated as no info.
        if ((info != null) && (info != StreamInfo.empty())) {
            String newline = System.getProperty("line.separator");
            // Example: item title Radio X and song title Y give Radio X, a blank line, then Y.
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = (item.title + newline + newline + info.getSongTitle());
            } else {
                this.trackInfoTitle = item.title;
            }
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called with the fetch result. It drops the task and pending item at once, then posts the
     * dialog change to the main thread handler: remove the progress dialog, fill the fields, reset
     * the scroll to the top and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio480384.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    Audio480384.this.fillTrackInfo(item, info);
                    Audio480384.this.trackInfoScrollY = 0;
                    Audio480384.this.showingTrackInfo = true;
                    Audio480384.this.showDialog(TRACK_INFO_DIALOG);
                    // The analytics label depends on whether the item's uri currently passes
                    // isNewTrackInfoHtml.
                    Analytics.sendDetailEvent("Audio", "Show Track Info", Audio480384.this.isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE only applies the active tint to the drawable already shown; SEQUENTIAL and any other
     * mode set the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode) {
        ImageButton localImageButton = findViewById(R.id.indicator_shuffle);
        if (localImageButton != null) {
            switch (paramShuffleMode) {
                default: {
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    localImageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service playlist, the icon and the
     * stored preference, then toasts the message when it is non-empty. Turning shuffle on
     * reshuffles the activity playlist first so the service can copy its order.
     */
    private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = paramShuffleMode;
            if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist localPlaylist;
        if (this.audioService != null) {
            localPlaylist = this.audioService.getPlaylist();
        } else {
            localPlaylist = null;
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = paramShuffleMode;
            if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copies the activity's shuffle order when that order exists and its
                // size matches the service's item count, or when the service has no items;
                // otherwise it shuffles on its own. Example: 10 ordered entries against 10 service
                // items are copied, against 12 items the service reshuffles.
                if ((this.playlist == null) || (this.playlist.shuffleOrder == null) || ((localPlaylist.items != null) && (localPlaylist.items.size() != 0) && (this.playlist.shuffleOrder.size() != localPlaylist.items.size()))) {
                    localPlaylist.shuffle();
                } else {
                    // A new list is made so later shuffles of one playlist do not change the
                    // other's order.
                    localPlaylist.shuffleOrder = (new ArrayList<>(this.playlist.shuffleOrder));
                }
            }
        }

        updateShuffleIcon(paramShuffleMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString(PREF_SHUFFLE_MODE, paramShuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }

    /**
     * OFF and unknown modes use the plain drawable with the inactive tint; ONE_TRACK uses the
     * repeat-one drawable and ALL_TRACKS the plain drawable, both with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode) {
        ImageView localImageView = findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            switch (paramRepeatMode) {
                default: {
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: {
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    localImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    localImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity playlist, the icon and the stored
     * preference, then toasts the message when non-empty. Unlike setShuffleMode, the service side
     * goes through the service's setter rather than its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(paramRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = paramRepeatMode;
        }
        updateRepeatIcon(paramRepeatMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString(PREF_REPEAT_MODE, paramRepeatMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }

    /**
     * Confirmation dialog whose OK and Cancel buttons share one click listener, so the listener
     * must switch on the button id; the cancel listener covers dismissal by cancelling, such as
     * the back key.
     */
    private void showConfirmDialog(String paramString,
                                   DialogInterface.OnClickListener paramOnClickListener,
                                   DialogInterface.OnCancelListener paramOnCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(paramString)
                .setPositiveButton(android.R.string.ok, paramOnClickListener)
                .setNegativeButton(android.R.string.cancel, paramOnClickListener)
                .setOnCancelListener(paramOnCancelListener)
                .create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service plays this playlist;
     * otherwise the play button shows. Both views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if ((playing) && (isPlayingThisPlaylist())) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, fileName is non-empty and the cache's path for it
     * names an existing file.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (this.audioCache != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(this.audioCache.getFilePath(fileName)).exists());
    }

    /**
     * False for a null uri or one equal to lastBadHtml; a null lastBadHtml lets every non-null uri
     * through.
     */
    private boolean isNewTrackInfoHtml(String htmlCheck) {
        return (htmlCheck != null) && (!htmlCheck.equals(this.lastBadHtml));
    }

    /**
     * Used when the app cannot write system settings. After confirmation it opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * cancel or the negative button drop the pending request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio480384.this.pendingRequestCode = -1;
                                Audio480384.this.pendingPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                localIntent.setData(Uri.parse("package:com.belvotor.lagupadiband"));
                                Audio480384.this.startActivityForResult(localIntent, 50);
                                return;
                            }
                            default: {
                                Audio480384.this.pendingRequestCode = -1;
                                Audio480384.this.pendingPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        Audio480384.this.pendingRequestCode = -1;
                        Audio480384.this.pendingPosition = -1;
                    }
                }
        );
    }

    // Copies the service's current track position into the reloaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. With no service playlist the new
        // one is handed over without adjusting its index or state.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.validate();
                Playlist current = this.playlist;
                boolean same = true;
                // same stays true when the activity's playlist is the service's very instance or
                // matches it field by field, including items and shuffle order.
                if (current != audioPlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(audioPlaylist.type, current.type)
                                || !ObjectUtils.equal(audioPlaylist.id, current.id)
                                || !ObjectUtils.equal(audioPlaylist.source, current.source)
                                || !ObjectUtils.equal(audioPlaylist.folder, current.folder)
                                || !ObjectUtils.equal(audioPlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(audioPlaylist.sortOrder, current.sortOrder)
                                || !ObjectUtils.equal(audioPlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(audioPlaylist.expandable, current.expandable)
                                || !ObjectUtils.equal(audioPlaylist.items, current.items)
                                || !ObjectUtils.equal(audioPlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When they differ and the service playlist is not isSameAs the new one, the
                    // method returns without handing the new playlist over, so another playlist's
                    // playback is left alone.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept when it points at the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first by equals and then by case-insensitive uri; example: current uri
                    // Track.mp3 matches item 3 with uri track.mp3 when equals finds nothing.
                    int songFoundIndex = audioPlaylist.getCurrentIndex();
                    if ((songFoundIndex == -1) || (!AudioItem.isSame(audioPlaylist.getItem(songFoundIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        songFoundIndex = -1;
                        if (currentAudioItem != null) {
                            if (newPlaylist.items != null) {
                                int songListCount = newPlaylist.items.size();
                                for (int n = 0; n < songListCount; n++) {
                                    if (currentAudioItem.equals(newPlaylist.items.get(n))) {
                                        songFoundIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (songFoundIndex == -1) {
                                String songName = currentAudioItem.uri;
                                if ((newPlaylist.items != null) && (songName != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (songName.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            songFoundIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found or is out of range leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(songFoundIndex)) {
                        newPlaylist.setCurrentIndex(songFoundIndex);
                    }
                }
                // The service's playback state is copied into the new playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The counter is reset to 0 each time a playlist is handed to the service, as
            // elsewhere in this activity.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playlistCounter = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String paramString) {
        if ((paramString != null) && (paramString.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(paramString);
                this.toast.show();
            }
        }
    }

    /**
     * textColor -1 means take the toolbar theme's text color, keeping the previous active color if
     * the theme attribute is missing. The inactive color is the theme's secondary text color
     * derived with the active one, or the active color when no toolbar theme is set.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
                this.activeIconColor = textColor;
            }
        } else {
            this.activeIconColor = textColor;
        }
        this.inactiveIconColor = this.activeIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId), this.activeIconColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeIconColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeIconColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // re-tint them by mode.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * soundType must be RingtoneManager's ringtone, notification or alarm type. Any other value
     * makes getSoundTypeName throw when an error toast is built.
     */
    private void setSoundForItem(int position, int soundType) {
        // Checks run in order: external storage mounted, a playlist, an item at the position, not
        // a live stream, and telephony for ringtones; each failure shows a long toast and stops.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem localAudioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    localAudioItem = this.playlist.getItem(position);
                }

                if (localAudioItem != null) {
                    if (localAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService does the work from the item, the playlist folder and the
                    // sound type; its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                    Intent localIntent = new Intent(this, SetRingtoneService.class);
                    localIntent.putExtra("com.belvotor.lagupadiband.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                    localIntent.putExtra("com.belvotor.lagupadiband.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    localIntent.putExtra("com.belvotor.lagupadiband.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(localIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total time view on first use and ignores the text when the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * The activity playlist's current index is set first, even if nothing can be played; playback
     * starts only when the adapter returns an item and the service is known.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (localPlaylistAdapter != null) {
            selectedItem = (AudioItem) localPlaylistAdapter.getItem(trackIndex);
        }
        if ((selectedItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistCounter = 0;
            this.audioService.setAutoResume(false);
            // The play intent targets the service's own class and play action and carries the
            // track index; the service plays from the playlist just handed to it.
            Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            localIntent.putExtra("com.belvotor.lagupadiband.extra.TRACK_INDEX", trackIndex);
            startService(localIntent);
            // Dropping the cached title view makes updatePlayerUi treat the title as unset and
            // replace it with the service's now playing text.
            this.trackTitleText = null;
            // If the service is not bound yet the same intent is used to bind; the connection
            // callback then refreshes the UI.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager sound type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
        }
        return getString(res);
    }

    /**
     * Records the text as statusText before showing it, so the status survives when the view is
     * missing and can be saved in the bundle.
     */
    private void setTrackTitle(String string) {
        this.statusText = string;
        if (this.trackTitleText == null) {
            this.trackTitleText = findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(string);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A builder with the same id, modes and owner class but no tracks is published
     * through setCurrentPlaylist first; the progress indicator stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.belvotor.lagupadiband.Audio480384.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480384_PlaylistManager.class);
        Playlist.PlaylistBuilder localBuilder = new Playlist.PlaylistBuilder(this);
        localBuilder.id = "Audio480384/playlist_0";
        localBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        localBuilder.shuffleMode = getEffectiveShuffleMode();
        localBuilder.repeatMode = getEffectiveRepeatMode();
        localBuilder.ownerClassName = getClass().getName();
        Audio480384_PlaylistManager.setCurrentPlaylist(localBuilder.build());

        localIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480384_track_files);
        localIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480384_track_titles);
        localIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480384_track_descriptions);
        localIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480384_track_types);
        localIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        localIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list, creating the adapter once and swapping its playlist
     * afterwards, then restores the scroll position, starts the cache sync and handles pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter localPlaylistAdapter = new PlaylistAdapter(this, this, this, this.playlist);
            this.recyclerView.setAdapter(localPlaylistAdapter);
        } else {
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
                localPlaylistAdapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();
        startCacheSync();
        // Autoplay needs both playlist and service; without them the flags stay for the player
        // connection to handle.
        if ((this.playlist != null) && (this.audioService != null)) {
            boolean sameList;
            if (this.autoPlayTrack >= 0) {
                sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Example: service paused on this same playlist with autoPlayTrack 2:
                // nothing plays, and autoPlayTrack is still reset to -1.
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList))) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (this.autoPlayPending) {
                    sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList))) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Starts the cache reconciliation once both the cache service and a playlist are there; it
     * runs once until onStop.
     */
    private void startCacheSync() {
        // The activity field is set before execute because doInBackground reads the playlist and
        // services through it.
        if ((this.cacheTask == null) && (this.playlist != null) && (this.audioCache != null)) {
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; any component reading the same
     * name sees the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvotor.lagupadiband.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, then the playlist's mode, the service's mode, and OFF.
     * Because the saved lookup returns OFF when nothing is stored, the later fallbacks apply only
     * when getPrefs gives null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
        if (localRepeatMode == null) {
            if (this.playlist != null) {
                localRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                localRepeatMode = this.audioService.getRepeatMode();
            } else {
                localRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return localRepeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode localShuffleMode = getSavedShuffleMode();
        if (localShuffleMode == null) {
            if (this.playlist != null) {
                localShuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    localShuffleMode = this.audioService.getShuffleMode();
                } else {
                    localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return localShuffleMode;
    }

    /**
     * Returns OFF when nothing is stored; a stored name that is not a RepeatMode constant throws
     * IllegalArgumentException from valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; an unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's private file. It is separate from getPrefs, which
        // holds the shuffle and repeat modes.
        SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            // Defaults to row 0 when nothing was saved.
            int i = localSharedPreferences.getInt(PREF_LIST_POSITION, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for an empty list or when no row fits entirely,
            // and is stored as 0.
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt(PREF_LIST_POSITION, i);
                    // The player state and current index are stored too; playerState must be
                    // non-null here, since name() is called on it.
                    if (this.playlist != null) {
                        localEditor.putString(STATE_PLAYER_STATE, this.playlist.playerState.name());
                        localEditor.putInt(STATE_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar on first use, then zeroes it and the current time.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Compares by isSameAs, not identity, so a reloaded copy of the same playlist still counts as
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean bCanWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bCanWrite = Settings.System.canWrite(this);
        }
        return bCanWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE covers devices
     * without a radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Posts the blinker once with its delay and marks it running, so repeated calls while it runs
     * add nothing; stopping goes through blinker.stop in startTitleBlink.
     */
    private void startBlink() {
        if (this.blinker != null) {
            DelayedRunnable localBlinker = this.blinker;
            if (!localBlinker.running) {
                localBlinker.handler.postDelayed(localBlinker.runnable, localBlinker.delayMillis);
                localBlinker.running = true;
            }
        }
    }

    /**
     * Only a read-write mount counts here, while CacheSyncTask also accepts a read-only one.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With a refresh item present its action view becomes a spinning ProgressBar; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and forgets any remembered request.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up again on every call,
     * since onStop drops it. Without a service playing this playlist, everything shows the idle
     * no-track state and the list is redrawn.
     */
    private void updatePlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService == null) || (!isPlayingThisPlaylist())) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter localViewAdapter = this.recyclerView.getAdapter();
                if (localViewAdapter != null) {
                    localViewAdapter.notifyDataSetChanged();
                }
            } else {
                // With a prepared track the bar's range is the duration, the position and times
                // are shown, and the progress poll starts while playing; an unprepared track only
                // zeroes the bar.
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or the status is no_track, so a title set by a broadcast is not overwritten.
                    if ((this.trackTitleText == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags seek, and only while the
                // service plays this playlist; the time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean) {
                        if ((paramAnonymousBoolean) && (Audio480384.this.audioService != null)) {
                            if (Audio480384.this.isPlayingThisPlaylist()) {
                                Audio480384.this.audioService.seekTo(paramAnonymousInt);
                            }
                            Audio480384.this.setCurrentTimeText(TimeFormatter.format(paramAnonymousInt));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist to PLAYLIST_FILENAME. The playlist is not put
     * in the intent; it is handed over through setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.belvotor.lagupadiband.Audio480384.PlaylistManager.action.SAVE", null, this, Audio480384_PlaylistManager.class);
        localIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio480384_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(localIntent);
    }

    /**
     * Sets both icons from the effective modes, so they follow the stored preferences rather than
     * the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Stops the blinker and leaves the current time visible; it does nothing until the time view
     * has been looked up.
     */
    private void startTitleBlink() {
        if ((this.blinker != null) && (this.currentTimeText != null)) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio480384");
    }

    /**
     * Each entry's item id is the playlist position so onContextItemSelected can find the track.
     * Track info appears only when the item exists, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt))) {
            AudioItem localAudioItem = this.playlist.getItem(paramInt);
            if (localAudioItem != null) {
                paramContextMenu.setHeaderTitle(localAudioItem.title);
                paramContextMenu.add(MENU_GROUP_TRACK_INFO, paramInt, 0, R.string.audio_context_menu_track_info);
            } else {
                paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneEnabled) && (hasTelephony())) {
                paramContextMenu.add(MENU_GROUP_RINGTONE, paramInt, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                paramContextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, paramInt, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                paramContextMenu.add(MENU_GROUP_ALARM, paramInt, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                paramContextMenu.add(MENU_GROUP_SHARE, paramInt, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480384_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activity class names, from the same array onCreate searches to set
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is reachable only in the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsPermission. If settings became writable the
     * pending sound request resumes through setSoundIfPermitted, which still checks storage
     * permission; otherwise it is dropped. super runs in every case.
     */
    @Override
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        if (paramInt1 == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingPosition != -1)) {
                    setSoundIfPermitted(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, 0 without a playlist;
     * pause and stop send the service's actions; shuffle and repeat step through their modes.
     */
    @Override
    public void onClick(View paramView) {
        if (paramView != null) {
            int i = paramView.getId();
            if (i == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playlistCounter = 0;
                    Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        // getCurrentIndex may be -1 when the playlist has no current track; the
                        // value is passed to the service as is.
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    localIntent.putExtra("com.belvotor.lagupadiband.extra.TRACK_INDEX", trackIndex);
                    localIntent.putExtra("com.belvotor.lagupadiband.extra.PLAYER_TYPE", 0);
                    startService(localIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio480384");
                }
            } else if (i == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if (i == R.id.prev) {
                    // When the service plays this playlist, previous and next go to the service.
                    // Otherwise only the playlist's current index moves and the list is redrawn;
                    // nothing starts playing.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter localViewAdapter = this.recyclerView.getAdapter();
                        if (localViewAdapter != null) {
                            localViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (i == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter localViewAdapter = this.recyclerView.getAdapter();
                        if (localViewAdapter != null) {
                            localViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (i == R.id.indicator_shuffle) {
                    // SEQUENTIAL turns shuffle on; any other mode turns it off.
                    Playlist.ShuffleMode localShuffleMode = getEffectiveShuffleMode();
                    if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else {
                    if (i == R.id.indicator_repeat) {
                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
                        // new mode.
                        Playlist.RepeatMode localRepeatMode = getEffectiveRepeatMode();
                        switch (localRepeatMode) {
                            default: {
                                break;
                            }
                            case OFF: {
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            }
                            case ONE_TRACK: {
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            }
                            case ALL_TRACKS: {
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as playlist position. A -1 item id and unknown
     * groups go to super; handled groups return true even when they did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem) {
        int i = paramMenuItem.getItemId();
        if (i != -1) {
            int group = paramMenuItem.getGroupId();
            switch (group) {
                case MENU_GROUP_TRACK_INFO: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(i);
                        if (item != null) {
                            // The fetch itself starts when onPrepareDialog prepares the progress
                            // dialog and reads this field.
                            this.pendingTrackInfoItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                case MENU_GROUP_RINGTONE: {
                    if (this.ringtoneEnabled) {
                        // Sound items first need permission to write system settings, then storage
                        // permission in setSoundIfPermitted. Request codes 1, 2 and 3 mean
                        // ringtone, notification and alarm.
                        if (canWriteSettings()) {
                            setSoundIfPermitted(1, i);
                        } else {
                            requestSettingsPermission(1, i);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundIfPermitted(2, i);
                        } else {
                            requestSettingsPermission(2, i);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundIfPermitted(3, i);
                        } else {
                            requestSettingsPermission(3, i);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem localAudioItem = this.playlist.getItem(i);
                            if (localAudioItem != null) {
                                // When buildNowPlayingText returns an empty string, the activity
                                // title is shared instead.
                                String text = buildNowPlayingText(localAudioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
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
                    break;
                }
                // A PendingIntent to the player service's PLAY action carries the track index,
                // playlist id, manager prefix, optional title and a nested PendingIntent that
                // reloads the saved playlist. The cache service receives it with the download
                // request, directly when bound or through a DOWNLOAD intent otherwise.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        // Only cacheable items that are not live streams are downloaded; anything
                        // else is silently ignored.
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // because Android reuses an existing PendingIntent whose intent and
                            // request code match and ignores differing extras.
                            int autoRequestCode = RequestCodes.next();
                            Playlist storedPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent localIntent = new Intent("com.belvotor.lagupadiband.audio.action.PLAY", null, this, AudioService.class);
                            localIntent.putExtra("com.belvotor.lagupadiband.extra.TRACK_INDEX", i);
                            localIntent.putExtra("com.belvotor.lagupadiband.extra.PLAYER_TYPE", 0);
                            if (storedPlaylist != null) {
                                localIntent.putExtra("com.belvotor.lagupadiband.extra.PLAYLIST_ID", storedPlaylist.id);
                            }
                            localIntent.putExtra("com.belvotor.lagupadiband.extra.PLAYLIST_MANAGER_PREFIX", Audio480384_PlaylistManager.getPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                localIntent.putExtra("com.belvotor.lagupadiband.extra.TITLE", title);
                            }
                            Intent playlistLoadAction = Audio480384_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            localIntent.putExtra("com.belvotor.lagupadiband.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadAction, 0));
                            PendingIntent actionIntent = PendingIntent.getService(this, autoRequestCode, localIntent, 0);
                            if (actionIntent != null) {
                                if (this.audioCache != null) {
                                    this.audioCache.download(audioItem.uri, false, true, actionIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.belvotor.lagupadiband.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.belvotor.lagupadiband.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.belvotor.lagupadiband.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.belvotor.lagupadiband.extra.AUTOPLAY_INTENT", actionIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.sendEvent("Audio", "Play", "Audio480384");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            // Without a bound cache service the download goes out as a service
                            // intent with autoplay off; with one it is queued directly.
                            if (this.audioCache == null) {
                                Intent downloadIntent = new Intent("com.belvotor.lagupadiband.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvotor.lagupadiband.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belvotor.lagupadiband.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                this.audioCache.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if ((this.playlist != null) && (this.audioCache != null)) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if (audioItem != null) {
                            AudioCacheService service = this.audioCache;
                            String itemUrl = audioItem.uri;
                            // Cancellation is sent only for items queued or downloading, to
                            // FileDownloader with the uri, the current time and the cache's active
                            // key.
                            if ((service.cache != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
                                CacheItem.CacheState state = service.cache.getState(itemUrl);
                                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                    Intent cancelIntent = new Intent("com.belvotor.lagupadiband.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.belvotor.lagupadiband.extra.FROM_URI", itemUrl);
                                    cancelIntent.putExtra("com.belvotor.lagupadiband.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.belvotor.lagupadiband.extra.AUDIO_CACHE_FILENAME", service.currentKey);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Both play groups play the chosen position.
                case MENU_GROUP_NOW_PLAYING_PLAY_OTHER:
                case MENU_GROUP_NOW_PLAYING_PLAY: {
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio480384");
                    break;
                }
                case MENU_GROUP_NOW_PLAYING_PAUSE: {
                    // Pause and stop act only when the chosen position is the current track of the
                    // playlist the service is playing.
                    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
                        this.audioService.playlistCounter = 0;
                        this.audioService.setAutoResume(false);
                        Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(localIntent);
                    }
                    break;
                }
                case MENU_GROUP_NOW_PLAYING_STOP: {
                    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
                        this.audioService.playlistCounter = 0;
                        this.audioService.setAutoResume(false);
                        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(localIntent);
                    }
                    break;
                }
                case MENU_GROUP_REMOVE_FROM_CACHE: {
                    // Resets the item's stored progress in the cache to 0. For the track now
                    // playing the service also seeks to 0 and auto resume is turned off; without a
                    // cache service only that case changes anything.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean nowPlayingContextMenu = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i));
                        boolean changeGroup = false;
                        if (nowPlayingContextMenu) {
                            this.audioService.playlistCounter = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCache != null) {
                                this.audioCache.setProgress(this.playlist.getUri(i), 0);
                            }
                            changeGroup = true;
                        } else if (this.audioCache != null) {
                            this.audioCache.setProgress(this.playlist.getUri(i), 0);
                            changeGroup = true;
                        }
                        if (changeGroup) {
                            RecyclerView.Adapter localViewAdapter = this.recyclerView.getAdapter();
                            if (localViewAdapter != null) {
                                localViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the item's download, directly when the cache service is bound or through
                // a DELETE intent otherwise.
                case MENU_GROUP_DELETE_DOWNLOAD: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if (audioItem != null) {
                            if (this.audioCache == null) {
                                Intent deleteIntent = new Intent("com.belvotor.lagupadiband.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belvotor.lagupadiband.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                this.audioCache.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(paramMenuItem);
            }
            return true;
        }
        return super.onContextItemSelected(paramMenuItem);
    }

    /**
     * Sets up the controls, list and activityIndex, restores saved state, then obtains the
     * playlist: built at once from resource arrays, loaded through the playlist manager, or
     * awaited from a manager operation already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the local receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480384_activity_title);

        // The music controls are inflated into the stub. With View.NO_ID the inflated root keeps
        // the id its own layout gives it.
        ViewStub localViewStub = findViewById(R.id.music_controls);
        if (localViewStub != null) {
            localViewStub.setLayoutResource(R.layout.music_controls);
            localViewStub.setInflatedId(View.NO_ID);
            View localView = localViewStub.inflate();
            if (localView == null) {
                localViewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must provide the recycler view; it is used without null checks from here on.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        // Finds this activity's index by matching its full class name against the package name
        // plus each entry. For example, "com.belvotor.lagupadiband" plus "." plus "Audio480384"
        // matches getClass().getName(). The index stays -1 when no entry matches.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean trackInfoVisible;
        // A pending track info request counts as visible track info, which makes the playlist load
        // below use a max age of 0.
        if (savedInstanceState != null) {
            trackInfoVisible = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoVisible;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            this.pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (this.pendingTrackInfoItem != null) {
                trackInfoVisible = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // setTrackTitle writes statusText again and shows it in the title view.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoVisible = false;
        }
        Intent localIntent = getIntent();
        if (localIntent != null) {
            // AutoPlayTrack selects a track to start once the playlist and service are ready.
            this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the playlist manager is not busy, an expandable playlist is loaded from its saved
        // file and a fixed one is built from resources at once. When it is busy, the result
        // arrives by broadcast, and the flags are recomputed only when there is no saved state.
        if (!Audio480384_PlaylistManager.isActive(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to a day old is accepted. A max age of 0 is passed instead
                // when a track-info dialog is showing or pending.
                if ((!this.showingTrackInfo) && (!trackInfoVisible)) {
                    loadPlaylistService(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylistService(0L);
                }
            } else {
                Playlist.PlaylistBuilder localBuilder = new Playlist.PlaylistBuilder(this);
                localBuilder.id = "Audio480384/playlist_0";
                localBuilder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources localResources = getResources();
                // Files, titles, descriptions and track types come from four resource arrays given
                // in that order.
                localBuilder.setTracks(localResources.getStringArray(R.array.Audio480384_track_files), localResources.getStringArray(R.array.Audio480384_track_titles), localResources.getStringArray(R.array.Audio480384_track_descriptions), localResources.getStringArray(R.array.Audio480384_track_types));
                localBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;

                localBuilder.shuffleMode = getEffectiveShuffleMode();
                localBuilder.repeatMode = getEffectiveRepeatMode();
                localBuilder.ownerClassName = getClass().getName();
                this.playlist = localBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the refresh progress, or remembers it until the menu
            // exists.
            if (Audio480384_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        Display localDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (localDisplay != null) {
            this.lastRotation = localDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The track info dialog inflates a new content view each time and clears showingTrackInfo on
     * OK or cancel. The progress dialog's cancel stops a running fetch and removes the dialog, so
     * the next request creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog localObject;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                localObject = builder.setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                Audio480384.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                                Audio480384.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                localObject = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        if (Audio480384.this.infoTask != null) {
                            Audio480384.this.infoTask.cancel(true);
                            Audio480384.this.infoTask = null;
                            Audio480384.this.pendingTrackInfoItem = null;
                            Audio480384.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                localObject = super.onCreateDialog(id);
            }
        }
        return localObject;
    }

    /**
     * Shows share as an action if room allows, or removes it, and keeps the refresh item only when
     * needRefreshAction is set, applying any remembered progress request now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch and drops the service reference; unbinding and receiver
     * removal already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.pendingTrackInfoItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled return true; the shuffle items leave it false, so the result then
     * depends on super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the current track, or toasts when there is none.
                if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so restoreListPosition can return
                // to it when the rebuilt list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Refresh", "Audio480384");
                Analytics.sendDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            // The repeat items are handled only with a playlist present; otherwise super gets the
            // chance.
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String promptText = "";
                // With a prepared service the text is its now playing title unless that equals
                // no_track, plus a space and the uri for a remote item. Otherwise the playlist's
                // current item is described, and with neither the activity title is shared.
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String itemTitle = this.audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0) && (!itemTitle.equals(getString(R.string.no_track)))) {
                        promptText = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (promptText.length() > 0) {
                            promptText = promptText + " ";
                        }
                        promptText = promptText + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    promptText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (promptText.length() == 0) {
                    promptText = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", promptText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopMusic = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopMusic);
                }
                handled = true;
                break;
            default:
                break;
        }

        if ((!handled) && (!super.onOptionsItemSelected(menuItem))) {
            return false;
        }
        return true;
    }

    /**
     * The list position and player state are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. The track info dialog gets its sections filled;
     * the progress dialog starts fetching the pending item's info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView localTextView;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each of the artist, album, year, shoutcast and description sections shows its
                // heading, line and text only when its value is non-empty, and hides all three
                // otherwise.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    localTextView = this.trackInfoView.findViewById(R.id.title_text);
                    if (localTextView != null) {
                        String str = this.trackInfoTitle;
                        if ((str != null) && (str.length() > 0)) {
                            localTextView.setText(str);
                        } else {
                            // A missing title shows a placeholder text instead of hiding the
                            // title.
                            localTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View localArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View localArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView localArtistText = this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (localArtistHeading != null) {
                            localArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (localArtistLine != null) {
                            localArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (localArtistText != null) {
                            localArtistText.setText(this.trackInfoArtist);
                            localArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localArtistHeading != null) {
                            localArtistHeading.setVisibility(View.GONE);
                        }
                        if (localArtistLine != null) {
                            localArtistLine.setVisibility(View.GONE);
                        }
                        if (localArtistText != null) {
                            localArtistText.setVisibility(View.GONE);
                        }
                    }
                    View localAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View localAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView localAlbumText = this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (localAlbumHeading != null) {
                            localAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (localAlbumLine != null) {
                            localAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (localAlbumText != null) {
                            localAlbumText.setText(this.trackInfoAlbum);
                            localAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localAlbumHeading != null) {
                            localAlbumHeading.setVisibility(View.GONE);
                        }
                        if (localAlbumLine != null) {
                            localAlbumLine.setVisibility(View.GONE);
                        }
                        if (localAlbumText != null) {
                            localAlbumText.setVisibility(View.GONE);
                        }
                    }
                    View localYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View localYearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView localYearText = this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (localYearHeading != null) {
                            localYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (localYearLine != null) {
                            localYearLine.setVisibility(View.VISIBLE);
                        }
                        if (localYearText != null) {
                            localYearText.setText(this.trackInfoYear);
                            localYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localYearHeading != null) {
                            localYearHeading.setVisibility(View.GONE);
                        }
                        if (localYearLine != null) {
                            localYearLine.setVisibility(View.GONE);
                        }
                        if (localYearText != null) {
                            localYearText.setVisibility(View.GONE);
                        }
                    }
                    View localShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View localShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView localShoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (localShoutcastHeading != null) {
                            localShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (localShoutcastLine != null) {
                            localShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (localShoutcastText != null) {
                            localShoutcastText.setText(this.trackInfoShoutcast);
                            localShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localShoutcastHeading != null) {
                            localShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (localShoutcastLine != null) {
                            localShoutcastLine.setVisibility(View.GONE);
                        }
                        if (localShoutcastText != null) {
                            localShoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View localDescriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View localDescriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView localDescriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (localDescriptionHeading != null) {
                            localDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (localDescriptionLine != null) {
                            localDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (localDescriptionText != null) {
                            localDescriptionText.setText(this.trackInfoDescription);
                            localDescriptionText.setVisibility(View.VISIBLE);
                            final ScrollView localScrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (localScrollView != null) {
                                // Posted rather than run at once, so the scroll happens after the
                                // text change is processed; trackInfoScrollY is read when the
                                // runnable runs.
                                localScrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        localScrollView.scrollTo(0, Audio480384.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (localDescriptionHeading != null) {
                            localDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (localDescriptionLine != null) {
                            localDescriptionLine.setVisibility(View.GONE);
                        }
                        if (localDescriptionText != null) {
                            localDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                // Live streams are fetched through UrlTrackInfoTask unless their uri matches
                // lastBadHtml, which shows empty info at once; assets go through
                // AssetTrackInfoTask on an asset file descriptor; anything else through
                // TrackInfoTask on the uri.
                final AudioItem audioitem = this.pendingTrackInfoItem;
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(audioitem.uri)) {
                            this.pendingTrackInfoItem = audioitem;
                            TrackInfoTaskBase.Callback callback = new TrackInfoTaskBase.Callback() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    Audio480384.this.showTrackInfo(audioitem, info);
                                }
                            };
                            UrlTrackInfoTask localTrackInfoTask = new UrlTrackInfoTask(callback, new TrackInfoStreamListener(this, audioitem));
                            this.infoTask = localTrackInfoTask;
                            // The result reaches showTrackInfo through the callback, which posts
                            // the dialog change to the main thread.
                            localTrackInfoTask.execute(new String[]{audioitem.uri});
                            return;
                        }
                        showTrackInfo(audioitem, StreamInfo.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = audioitem;
                    if (audioitem.isAsset()) {
                        AssetTrackInfoTask localTrackInfoTask = new AssetTrackInfoTask(new TrackInfoMetadataListener(this, audioitem), new TrackInfoErrorToast(this));
                        this.infoTask = localTrackInfoTask;
                        try {
                            String file = audioitem.uri;
                            String prefix = this.playlist.folder;
                            // Example: folder music and uri a.mp3 open music/a.mp3; a null folder
                            // or one equal to URI_OF_PARENT_FOLDER opens the uri alone.
                            if (prefix != null && !URI_OF_PARENT_FOLDER.equals(prefix)) {
                                file = prefix + "/" + file;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, such as when it is missing or stored compressed.
                            localTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                            return;
                        } catch (IOException e) {
                            // On failure the request is dropped and a TrackInfoFallback for the
                            // item is posted to the handler.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallback(this, audioitem));
                            }
                            return;
                        }
                    }
                    TrackInfoTask localTrackInfoTask = new TrackInfoTask(new TrackInfoMetadataListener(this, audioitem), new TrackInfoErrorToast(this));
                    this.infoTask = localTrackInfoTask;
                    localTrackInfoTask.execute(new String[]{audioitem.uri});
                    return;
                }
                // Without a pending item the progress dialog is removed and an error toast shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio480384.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            Toast.makeText(Audio480384.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.sendDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the effective modes; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            MenuItem selectedItem;
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            MenuItem selectedItem;
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode localRepeatMode = getEffectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (localRepeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                selectedItem = submenu.findItem(checkedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These request codes match those used by setSoundIfPermitted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * For expandable playlists, a manager status of EXPANDED expands again and SAVED reloads the
     * saved file up to a day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio480384_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info, status and menu state for onCreate. The dialog's scroll offset is captured
     * only while the dialog shows; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the player service with the START action and the cache service, and registers the
     * three local receivers. Each step is guarded so repeated starts do not bind or register
     * twice, and onStop undoes them; updatePlayerUi then redraws from whatever service reference
     * is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.belvotor.lagupadiband.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belvotor.lagupadiband.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvotor.lagupadiband.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvotor.lagupadiband.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvotor.lagupadiband.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvotor.lagupadiband.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvotor.lagupadiband.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.belvotor.lagupadiband.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.belvotor.lagupadiband.SetRingtoneService.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist not yet saved, cancels the cache sync so the next start runs a
     * new one, unbinds both services, unregisters the receivers and drops the cached title view
     * and seek bar so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Audio480384_PlaylistManager.isSaved(this))) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * A color of -1 leaves the controls background unchanged; the swatch text color, which may
     * also be -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout localLinearLayout = findViewById(R.id.music_controls);
            if (localLinearLayout != null) {
                localLinearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belvotor.lagupadiband.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvotor.lagupadiband.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded or expanded playlists replace the activity's playlist, a failed load starts an
     * expansion, and an expansion error hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bResetPlaylist = true;

            if ("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // bResetPlaylist is decided against the previous playlist, before it is replaced.
                // It stays true only when the service exists and holds no playlist or the same
                // one, which is why the later setPlaylist call needs no null check.
                if ((Audio480384.this.audioService == null)
                        || ((Audio480384.this.audioService.getPlaylist() != null) && (!Audio480384.this.audioService.getPlaylist().isSameAs(Audio480384.this.playlist)))) {
                    bResetPlaylist = false;
                }
                // The stored modes are read before switching playlists and applied to the loaded
                // one, so saved preferences win over the modes in the file.
                Playlist.RepeatMode localRepeatMode = Audio480384.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode localShuffleMode = Audio480384.this.getEffectiveShuffleMode();
                Playlist localPlaylist = Audio480384_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    Audio480384.this.playlist = localPlaylist;
                    Audio480384.this.playlist.repeatMode = localRepeatMode;
                    Audio480384.this.playlist.shuffleMode = localShuffleMode;
                    Audio480384.this.syncServicePlaylist(Audio480384.this.playlist);
                    Audio480384.this.refreshPlaylistView();
                    Audio480384.this.updateModeIcons();
                    // The playlist is saved again after the modes are reapplied.
                    Audio480384.this.savePlaylist();
                    if (bResetPlaylist) {
                        Audio480384.this.audioService.setPlaylist(Audio480384.this.playlist);
                        Audio480384.this.audioService.playlistCounter = 0;
                    }
                    Audio480384.this.updatePlayerUi();
                    if ((Audio480384.this.audioService != null) && (Audio480384.this.isPlayingThisPlaylist())
                            && (Audio480384.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        Audio480384.this.startBlink();
                    }
                }
                // Returns after the loaded case even when the manager has no current playlist.
                return;
            }
            if ("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio480384.this.expandPlaylist();
                return;
            }
            if ("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except the playlist is not saved here and the refresh
                // progress is hidden whether or not a playlist arrived.
                if ((Audio480384.this.audioService == null)
                        || ((Audio480384.this.audioService.getPlaylist() != null) && (!Audio480384.this.audioService.getPlaylist().isSameAs(Audio480384.this.playlist)))) {
                    bResetPlaylist = false;
                }
                Playlist.RepeatMode localRepeatMode = Audio480384.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode localShuffleMode = Audio480384.this.getEffectiveShuffleMode();
                Playlist localPlaylist = Audio480384_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    Audio480384.this.playlist = localPlaylist;
                    Audio480384.this.playlist.repeatMode = localRepeatMode;
                    Audio480384.this.playlist.shuffleMode = localShuffleMode;
                    Audio480384.this.syncServicePlaylist(Audio480384.this.playlist);
                    Audio480384.this.refreshPlaylistView();
                    Audio480384.this.updateModeIcons();
                    if (bResetPlaylist) {
                        Audio480384.this.audioService.setPlaylist(Audio480384.this.playlist);
                        Audio480384.this.audioService.playlistCounter = 0;
                    }
                }
                Audio480384.this.hideRefreshItem();
                return;
            }
            // Only ERROR broadcasts are handled further. valueOf throws for a status name that is
            // not a PlaylistStatus constant, and only ERROR_EXPANDING hides the progress.
            if (!"com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.ERROR".equals(action)) {
                String string = intent.getStringExtra("com.belvotor.lagupadiband.PlaylistManager.extra.STATUS");
                if (string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(string);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio480384.this.hideRefreshItem();
                            break;
                        }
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
     * Updates the controls from player service broadcasts, all ignored unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belvotor.lagupadiband.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belvotor.lagupadiband.extra.STATE");
                intent.getIntExtra("com.belvotor.lagupadiband.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; null or an unknown name
                // throws. Preparing shows pause and zeroes the time, Stopped clears the bar and
                // any real title, Playing redraws everything and Paused starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter localViewAdapter = recyclerView.getAdapter();
                if (localViewAdapter != null) {
                    localViewAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.belvotor.lagupadiband.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int i = intent.getIntExtra("com.belvotor.lagupadiband.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
                return;
            }
            if ("com.belvotor.lagupadiband.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belvotor.lagupadiband.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With the service stopped and a real title currently
                // shown, incoming text blanks the title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR broadcasts with a message change the title; other actions do nothing
            // here.
            if (!"com.belvotor.lagupadiband.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belvotor.lagupadiband.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belvotor.lagupadiband.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the playlist and services
         * through it.
         */
        Audio480384 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfParams) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean hasChanged = false;

            // Without a playlist or cache service nothing changes and false is returned.
            if ((currentPlaylist != null) && (this.activity.audioCache != null)) {
                String cacheStorageState = Environment.getExternalStorageState();
                // Storage counts as readable when mounted read-write or read-only.
                boolean deviceReadable = ("mounted".equals(cacheStorageState)) || ("mounted_ro".equals(cacheStorageState));

                // Queued items are requeued only when CacheSettings allows downloads.
                boolean canDownload = CacheSettings.canDownload();
                int itemsCount;

                if (this.activity.audioService != null) {
                    // When this playlist is not the service's, no item gets a playing, streaming
                    // or paused state below.
                    boolean currentOwnsPlayback = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

                    AudioItem serviceItem;
                    if (currentOwnsPlayback) {
                        serviceItem = this.activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    itemsCount = this.activity.playlist.size();
                    hasChanged = false;

                    for (int position = 0; position < itemsCount && !isCancelled(); position++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(position);
                        if (playlistItem == null) {
                            continue;
                        }
                        String itemUrl = playlistItem.uri;
                        boolean bServiceCurrent;
                        if ((serviceItem == null) || (playlistItem.uri == null) || (serviceItem.uri == null)) {
                            bServiceCurrent = false;
                        } else {
                            // An item is the service's current one when both uris, normalized,
                            // match ignoring case.
                            bServiceCurrent = AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri));
                        }

                        if (this.activity.audioCache.hasEntry(itemUrl)) {
                            CacheItem cacheItem = this.activity.audioCache.getCacheItem(itemUrl);

                            // A downloaded flag whose file is missing or unreadable is cleared. A
                            // DOWNLOADED state without the flag sets the flag if the file exists,
                            // else resets the state to NONE.
                            if (cacheItem.downloaded) {
                                if (!(deviceReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.audioCache.setFlag(itemUrl, false);
                                    hasChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (deviceReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCache.setFlag(itemUrl, true);
                                } else {
                                    this.activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                hasChanged = true;
                            }
                            CacheItem.CacheState audioState = cacheItem.state;
                            if ((canDownload) && (audioState == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                    this.activity.audioCache.queueDownload(playlistItem.uri);
                                }
                            } else if (((audioState == CacheItem.CacheState.PLAYING) || (audioState == CacheItem.CacheState.STREAMING))
                                    && ((!currentOwnsPlayback) || (!bServiceCurrent))) {
                                this.activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                hasChanged = true;
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other service state it keeps its cache
                        // state.
                        if (currentOwnsPlayback && bServiceCurrent) {
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCache.setStatus(itemUrl, newState);
                            hasChanged = true;
                        }
                    }
                } else {
                    // Without a player service only the download flags and files are reconciled,
                    // with the same rules as above.
                    itemsCount = this.activity.playlist.size();
                    hasChanged = false;
                    for (int i = 0; i < itemsCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            if (this.activity.audioCache.hasEntry(itemUrl)) {
                                CacheItem cacheItem = this.activity.audioCache.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    if (deviceReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCache.setFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (deviceReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCache.setFlag(itemUrl, true);
                                    } else {
                                        this.activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService localAudioCacheService = this.activity.audioCache;
            }
            // True when any cache entry was changed, telling onPostExecute to redraw the list.
            return Boolean.valueOf(hasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean localBoolean = (Boolean) paramObject;

            if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter localViewAdapter = this.activity.recyclerView.getAdapter();
                if (localViewAdapter != null) {
                    localViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
