/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step goes through setStatus, which stores
 * the status both in a field and in shared preferences, so the static queries such as isLoading
 * can read it from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist; EXPAND and SAVE work on it, so a successful LOAD or setCurrentPlaylist must
 * come before them. CANCEL is handled on the main thread in onStartCommand, which flags the loader
 * and expander that the worker checks after its work returns.
 */
package com.belvotor.lagupadiband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480384_PlaylistManager extends IntentService
{
	/*
	 * Internal class variables.
	 */

	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status set by this instance; sendErrorBroadcast reports it, so it must be set before
	 * any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Most recent serializer; volatile because onStartCommand and onDestroy mark it cancelled from
	 * the main thread while the worker uses it.
	 */
	private volatile Playlist.Serializer loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a CANCEL request and never cleared within this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process runs.
	 */
	private static Playlist currentPlaylist;

	/*
	 * Class variable access methods.
	 */

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/*
	 * Internal methods.
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
	{
		Playlist playlistReturned = null;
		loader = new Playlist.Serializer();
		if (loader != null)
		{
			try
			{
				// Read in playlist.
				long creationTimeMilliSeconds = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled or failed read returns null without setting a status here, so the
				// caller's LOADING status stays until it reports the result.
				if (!loader.isCancelled() && !(loader.state == Playlist.Serializer.State.FAILED))
				{
					// A positive maximum age rejects playlists that are too old or dated in the future.
					long ageMilliSeconds = creationTimeMilliSeconds - loader.timestamp;
					// For example, with a one-day limit of 86400000 ms a file stamped two days ago
					// gives an age of 172800000 and is STALE, while a timestamp later than now
					// gives a negative age and is STALE as well.
					if (maxAgeMilliSeconds > 0 && (ageMilliSeconds < 0 || ageMilliSeconds > maxAgeMilliSeconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlistReturned = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the new playlist before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlistReturned);
					}
				}
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistReturned;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// The error broadcast then carries the filename only if it is not null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Do not attempt to save a null playlist, or one with an invalid filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Serializer(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.write(this, filename);
			// SAVED and its broadcast follow only after write returns without an exception.
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the status field, which each caller sets just before calling
		// this method.
		broadcastIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String preferenceName, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences("com.belvotor.lagupadiband.Audio480384.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(preferenceName, value.name());
				// commit writes synchronously, so a static getStatus call elsewhere sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus("STATUS", value);
	}

	/*
	 * Static status queries. The status is read from shared preferences, so these work without a running PlaylistManager.
	 */

	public static String getPrefix()
	{
		return "com.belvotor.lagupadiband.Audio480384.PlaylistManager.";
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus defaultPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.belvotor.lagupadiband.Audio480384.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// Stored strings come from saveStatus writing a constant's name(), so valueOf maps
				// them back to the same constant.
				return PlaylistStatus.valueOf(preferences.getString("STATUS", defaultPlaylistStatus.name()));
			}
		}
		return defaultPlaylistStatus;
	}

	static boolean isActive(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING);
	}

	static boolean isSaved(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.SAVED);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);  // Also true while expanding.
	}

	/*
	 * Intent methods. These create the Intents used to start a PlaylistManager.
	 */

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.belvotor.lagupadiband.Audio480384.PlaylistManager.action.LOAD", null, context, Audio480384_PlaylistManager.class);
		intent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // Zero means the playlist file is loaded regardless of age.
		return intent;
	}

	/*
	 * PlaylistManager Intent handler.
	 */

	@Override
	protected void onHandleIntent(Intent intent)  // Runs on the IntentService worker thread, one intent at a time.
	{
		if (intent == null)
		{
			return;
		}
		// Actions other than the four below are ignored.
		String instruction = intent.getAction();
		if ("com.belvotor.lagupadiband.Audio480384.PlaylistManager.action.CANCEL".equals(instruction))
		{
			// Cancellation is handled in onStartCommand().
		}
		else if ("com.belvotor.lagupadiband.Audio480384.PlaylistManager.action.LOAD".equals(instruction))
		{
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME");
			// The one-day limit applies only when the extra is absent.
			long maxAgeMilliSeconds = intent.getLongExtra("com.belvotor.lagupadiband.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(fileName, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
				// Checked after the load returns, so a cancel overrides even a FRESH result; an
				// expander left from an earlier EXPAND on this instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success and before the broadcast, so
						// receivers can read it through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Covers STALE, NOT_FOUND, ERROR_LOADING, and a failed read that left the
					// status at LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if ("com.belvotor.lagupadiband.Audio480384.PlaylistManager.action.EXPAND".equals(instruction))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Verify there's a currently loaded playlist in memory to expand; fail if not.
			Playlist playlistCopy = null;
			String inputPlaylistId = null;
			// The static playlist is read once here, so the expansion works on this snapshot even
			// if currentPlaylist is replaced meanwhile.
			Playlist inputPlaylist = currentPlaylist;
			String outputFileName = null;
			boolean saveOutputPlaylist = false;
			if (inputPlaylist != null)
			{
				inputPlaylistId = inputPlaylist.id;
				// Read extras; missing resource ids default to 0.
				int defaultArrayId = 0;
				// All four resource ids must be supplied, since getStringArray throws
				// Resources.NotFoundException for an id that does not exist, such as the default
				// 0.
				int filesArrayId = intent.getIntExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILES_RES_ID", defaultArrayId);
				int titlesArrayId = intent.getIntExtra("com.belvotor.lagupadiband.PlaylistManager.extra.TITLES_RES_ID", defaultArrayId);
				int descriptionsArrayId = intent.getIntExtra("com.belvotor.lagupadiband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultArrayId);
				int typesArrayId = intent.getIntExtra("com.belvotor.lagupadiband.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultArrayId);
				outputFileName = intent.getStringExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME");
				// A null filename also passes this check; if saving is then requested,
				// savePlaylist reports ERROR_SAVING.
				if (!"".equals(outputFileName))
				{
					saveOutputPlaylist = intent.getBooleanExtra("com.belvotor.lagupadiband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				if (cancelled)
				{
					playlistCopy = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, inputPlaylistId);
					return;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Read in tracks.
						expander = new Playlist.Expander(inputPlaylist.id, inputPlaylist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesArrayId);
							String[] titles = resources.getStringArray(titlesArrayId);
							String[] descriptions = resources.getStringArray(descriptionsArrayId);
							String[] types = resources.getStringArray(typesArrayId);
							// These fields are assigned by reference, so the expanded copy shares
							// these objects with the input playlist.
							expander.properties = inputPlaylist.properties;
							expander.metadata = inputPlaylist.metadata;
							expander.settings = inputPlaylist.settings;
							expander.options = inputPlaylist.options;

							// A null result from expand falls through to ERROR_EXPANDING below.
							playlistCopy = expander.add(files, titles, descriptions, types).expand();
						}
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// Cancellation is checked before success, so a cancelled expansion is reported as
			// cancelled even if it returned a playlist.
			if (expander != null && expander.isCancelled())
			{
				// A cancel request may have arrived while expanding.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, inputPlaylistId);
			}
			else if (playlistCopy != null)  // Success!
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded copy before currentPlaylist is replaced by it.
				AudioService.onPlaylistExpanded(playlistCopy);
				if (playlistCopy != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.belvotor.lagupadiband.Audio480384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlistCopy;
					broadcastIntent.putExtra("com.belvotor.lagupadiband.PlaylistManager.extra.PLAYLIST_ID", playlistCopy.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
				// and ends at SAVED or ERROR_SAVING.
				if (saveOutputPlaylist)
				{
					// Save the expanded playlist if requested.
					savePlaylist(playlistCopy, outputFileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, inputPlaylistId);
			}
		}
		else if ("com.belvotor.lagupadiband.Audio480384.PlaylistManager.action.SAVE".equals(instruction))
		{
			// savePlaylist replaces this status with ERROR_SAVING when no playlist is loaded or
			// the filename is missing or empty.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.belvotor.lagupadiband.PlaylistManager.extra.FILENAME"));
		}
	}

	/*
	 * Service lifecycle methods.
	 */

	public Audio480384_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio480384_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, so every broadcast method can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load in progress is marked cancelled, but a running save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Serializer.State.STARTED || loader.state == Playlist.Serializer.State.IN_PROGRESS))
		{
			loader.state = Playlist.Serializer.State.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.Expander.State.STARTED || expander.state == Playlist.Expander.State.IN_PROGRESS))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.belvotor.lagupadiband.Audio480384.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancel any running load or expansion and stop the service.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.Serializer.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
