package com.BelbeLor.PandaRadioApp;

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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Radio240217 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass over the host's playlist that brings each tracked cache entry into line with
	 * the files on disk and with what the audio service is playing. It returns whether anything
	 * changed, so onPostExecute refreshes the list at most once. Every step reads through host, so
	 * host must be assigned before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio240217 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = host.playlist;
			boolean modified = false;

			// Without both a playlist and a cache service there is nothing to reconcile, and the
			// task returns false.
			if (currentPlaylist != null && host.cacheService != null) {
				// Both preferences are read once, so every row in a pass is judged by the same
				// settings.
				boolean downloadEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

				// With a bound audio service the pass also corrects PLAYING, STREAMING and PAUSED
				// states. Without one, the else branch below only checks the downloaded flag
				// against the file.
				if (host.audioService != null) {
					boolean playingCurrentPlaylist =
						host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service is playing another playlist, an empty item is compared
					// instead, so no row counts as the current one.
					AudioItem currentPlaylistItem = playingCurrentPlaylist ?
						host.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = host.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						// onStop calls cancel(true), and this check per row lets the loop stop
						// early. A cancelled AsyncTask never reaches onPostExecute.
						if (isCancelled()) {
							break;
						}

						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentItem =
								item.isSameAs(currentPlaylistItem);
							boolean playingCurrentItem =
								playingCurrentPlaylist && currentItem;

							// Only entries the cache service already tracks are reconciled here.
							// An untracked row can still receive a playback state in the block
							// further down.
							if (host.cacheService.isTracked(url)) {
								CacheItem ci = host.cacheService.getCacheItem(url);
								// An entry flagged as downloaded loses the flag when its file is
								// missing. It also loses it whenever caching is disabled, because
								// fileExists then stays false without checking the disk. Example:
								// downloadEnabled false, fileName "a.mp3": fileExists stays false
								// and setItemDownloaded(url, false) runs.
								if (ci.downloaded) {
									boolean fileExists = false;
									if (downloadEnabled &&
										host.cacheService != null &&
										ci.fileName != null &&
										ci.fileName.length() > 0) {
										fileExists = new File(
											host.cacheService.getFilePath(ci.fileName))
											.exists();
									}

									if (!fileExists) {
										host.cacheService.setItemDownloaded(url, false);
										modified = true;
									}

								} else if (ci.state ==
									CacheItem.CacheState.DOWNLOADED) {
									// State DOWNLOADED without the downloaded flag: the flag is
									// set when the file exists, and otherwise the state falls back
									// to NONE. Either way the row counts as modified.
									boolean fileExists = false;
									if (downloadEnabled &&
										host.cacheService != null &&
										ci.fileName != null &&
										ci.fileName.length() > 0) {
										fileExists = new File(
											host.cacheService.getFilePath(ci.fileName)).exists();
									}

									if (fileExists) {
										host.cacheService.setItemDownloaded(url, true);
									} else {
										host.cacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								CacheItem.CacheState state = ci.state;

								// With auto-download on, QUEUED entries are queued again, but only
								// for downloadable items that are not live streams. This step does
								// not set modified.
								if (autoDownloadEnabled &&
									state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.cacheService.queueDownload(item.uri);
									}

								} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is set to STOPPED.
									if (!playingCurrentPlaylist ||
										!playingCurrentItem) {
										host.cacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The current item becomes STREAMING or PLAYING while the service
							// plays, or PAUSED while it is paused. A stopped service leaves the
							// state set above unchanged.
							if (playingCurrentPlaylist &&
								playingCurrentItem) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.cacheService.setItemStatus(url,
											CacheItem.CacheState.STREAMING);
									} else {
										host.cacheService.setItemStatus(url,
											CacheItem.CacheState.PLAYING);
									}
									modified = true;

								} else if (host.audioService.isPaused()) {
									host.cacheService.setItemStatus(url,
										CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}

				} else {
					// No audio service is bound, so only the downloaded flag and file existence
					// are checked. Playback states are left as they are.
					int playlistSize = host.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (host.cacheService.isTracked(url)) {
								CacheItem ci = host.cacheService.getCacheItem(url);
								if (ci.downloaded) {
									boolean fileExists = false;
									if (downloadEnabled && host.cacheService != null &&
										ci.fileName != null && ci.fileName.length() > 0) {
										fileExists = new File(
											host.cacheService.getFilePath(ci.fileName))
											.exists();
									}

									if (!fileExists) {
										host.cacheService.setItemDownloaded(url, false);
									} else {
										// A downloaded entry whose file still exists needs no
										// change, so the row is skipped before modified is set.
										continue;
									}

								} else if (ci.state ==
									CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (downloadEnabled && host.cacheService != null &&
										ci.fileName != null && ci.fileName.length() > 0) {
										fileExists = new File(
											host.cacheService.getFilePath(ci.fileName)).exists();
									}

									if (fileExists) {
										host.cacheService.setItemDownloaded(url, true);
									} else {
										host.cacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
									}
								} else {
									// Any other state is left alone and does not count as a
									// change.
									continue;
								}
								modified = true;
							}
						}
					}
				}

			} else if (host.playlist != null) {
				AudioCacheService service = host.cacheService;
			}

			// Boxed so the raw AsyncTask can carry it; onPostExecute casts it back.
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
			// One notifyDataSetChanged covers the whole pass. It is skipped when the task was
			// cancelled, nothing changed, or the list view is gone.
			if (!isCancelled() && modified && host.recyclerView != null) {
				final RecyclerView.Adapter adapter =
					host.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean firstInstance = true;

	/**
	 * Set when refresh progress is requested before the options menu has a refresh item.
	 * onCreateOptionsMenu shows the progress once the item exists. It is kept in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item stays in the menu. onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable on the track-type and file arrays. It chooses loading
	 * through the manager in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 means unset; onCreate replaces it with AppTitles.getDefaultIndex. The share actions pass
	 * it to AppTitles.getTitle for their fallback text.
	 */
	int listeningColor = -1;

	/**
	 * Builds share text as title followed by the non-empty parts of artist, album and year in
	 * parentheses, separated by commas. The uri is added when the item is shareable. The result is
	 * always the listening_to resource formatted with that text, which may be empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistOk = artist != null && artist.length() > 0;
				boolean albumOk = album != null && album.length() > 0;
				boolean yearOk = year != null && year.length() > 0;

				// Example: title "Song", artist empty, album "Best", year "1999" gives "Song
				// (Best, 1999)". With all three empty the text is just "Song".
				if (artistOk || albumOk || yearOk) {
					text = title + " (";
					if (artistOk) {
						text = text + artist;
						if (albumOk) {
							text = text + ", " + album;
						}
						if (yearOk) {
							text = text + ", " + year;
						}
					} else {
						if (albumOk) {
							text = text + album;
							if (yearOk) {
								text = text + ", " + year;
							}
						} else if (yearOk) {
							text = text + year;
						}
					}
					text = text + ")";
				} else {
					text = title;
				}

				// The uri is joined with one space unless the text is still empty.
				if (item.isShareable()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}

			} else {
				// Untitled item: the uri alone becomes the text. The shareable step belongs only
				// to the titled branch, so the uri is never added twice.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Both receivers are non-null only while registered, from onStart to onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The pending ringtone-type action and its row. The action is 1 for ringtone, 2 for
	 * notification, 3 for alarm, matching the context-menu group ids, and -1 means none. They
	 * survive the trip to the settings screen and the permission dialog, and every path that ends
	 * the flow resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * If storage write permission is already granted, the action runs now and the pending fields
	 * are cleared. Otherwise permission is requested with type as the request code, so
	 * onRequestPermissionsResult can map it back. Example: type 2, row 5, already granted:
	 * startSetRingtone(5, TYPE_NOTIFICATION).
	 */
	private void requestStorageAction(int type, int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck =
			ContextCompat.checkSelfPermission(this,
			permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean rationaleRequired =
				ActivityCompat.shouldShowRequestPermissionRationale(this,
				permission);
			// The rationale flag is true after an earlier denial, so the user sees an explanation
			// before the system prompt appears again.
			if (rationaleRequired) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
							int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// This runs later, from the dialog, so it reads the pending field.
								// While the flow is open that field still holds type.
								ActivityCompat.requestPermissions(Radio240217.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;

							// Cancel and any other button drop the pending action. The system
							// prompt is never shown.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});

			} else {
				// No rationale is needed, so the system prompt appears directly. The pending
				// fields stay set until onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}

		} else {
			switch (type) {
			case 1:
				startSetRingtone(trackIndex,
					RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(trackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(trackIndex,
					RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// Cleared after running at once, so a later onActivityResult cannot replay the action.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * under the max-age extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the not-loaded case falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.action.LOAD",
			null, this, Radio240217_PlaylistManager.class);
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME",
			"Radio240217_playlist.json");
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	// / Creates a constant string to identify the Analytics event category for this Activity subclass
	private static String getEventCategory() {
		// Lower-cases the activity type and adds a suffix, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, such as the -1 a RecyclerView reports for a row no longer bound, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventCategory();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id of each entry is the row position and the group id names the action;
	 * onContextItemSelected reads both back. An invalid row gets no entries. A row whose item is
	 * null gets the generic header and no track-info entry.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(trackInfoMenuId, position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report telephony, matching the check
			// in startSetRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(setRingtoneMenuId, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(setNotificationMenuId, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(setAlarmMenuId, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(shareMenuId, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio240217_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from a string-array resource, not from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static ParentChecker parentChecker =
		new ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,
			"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the system write-settings screen. If writing is now allowed and an action is
	 * pending, the flow moves on to the storage-permission step; otherwise the pending action is
	 * dropped. The result always reaches super as well.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (request == WRITE_SETTINGS_REQUEST_ID) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 &&
					permissionTrackIndex != -1) {
					requestStorageAction(
						permissionRequestCode,
						permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			// Hands this activity's playlist to the service and starts playback at the playlist's
			// current index, or at 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int startTrackIndex = playlist != null ?
						playlist.getCurrentIndex() : 0;
					intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX",
						startTrackIndex);
					intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE",
						3);
					startService(intent);

					getEventCategory();
					getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.prev) {
				// If the service is playing this playlist, it is told to go back. Otherwise only
				// the local selection moves back and the list redraws, and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(
						Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
				// toggles between two states.
				if (getShuffleMode() ==
					Playlist.ShuffleMode.SEQUENTIAL) {
					String text = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE, text);
				} else {
					String text = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL, text);
				}

			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// each new mode.
				switch (repeat) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * The last swatch color passed to onToolbarSwatchReady, also painted onto the controls bar.
	 */
	private int toolbarColor;
	// Context menu group ids
	private static final int setRingtoneMenuId = 1;
	private static final int setNotificationMenuId = 2;
	private static final int setAlarmMenuId = 3;
	private static final int shareMenuId = 4;
	private static final int trackInfoMenuId = 6;
	private static final int cachePlayMenuId = 11;
	private static final int downloadMenuId = 12;
	private static final int cancelDownloadMenuId = 13;
	private static final int playMenuId = 14;
	private static final int playNowMenuId = 15;
	private static final int pauseMenuId = 16;
	private static final int stopMenuId = 17;
	private static final int clearCacheMenuId = 18;
	private static final int deleteMenuId = 19;

	/**
	 * The row position comes from getItemId and the action from getGroupId. An item id of -1 or an
	 * unknown group goes to super. Every handled group returns true, even when its checks let
	 * nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// On API 23 and later without permission to write system settings, the settings screen
			// comes first (requestWriteSettings). onActivityResult then resumes into
			// requestStorageAction. Earlier versions go straight to the storage step.
			case setRingtoneMenuId:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAction(
							setRingtoneMenuId, position);
					} else {
						requestWriteSettings(
							setRingtoneMenuId, position);
					}
				}
				break;

			case setNotificationMenuId:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAction(
							setNotificationMenuId, position);
					} else {
						requestWriteSettings(
							setNotificationMenuId, position);
					}
				}
				break;

			case setAlarmMenuId:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAction(
							setAlarmMenuId, position);
					} else {
						requestWriteSettings(
							setAlarmMenuId, position);
					}
				}
				break;

			case shareMenuId:
				if (shareEnabled) {
					// intent stays null on either error path, so only the toast appears and no
					// share chooser opens.
					Intent intent = null;
					String text = null;

					if (playlist != null) {
						AudioItem item2 =
							playlist.getItem(position);
						if (item2 != null) {
							text = buildNowPlayingText(item2);
							// Fallback text built from the app title chosen by listeningColor.
							if (text.length() == 0) {
								String titles = AppTitles.getTitle(this,
									listeningColor);
								text = getString(R.string.listening_to,
									titles);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							int resId =
								R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId,
								Toast.LENGTH_LONG).show();
						}
					} else {
						int resId =
							R.string.error_no_playlist;
						Toast.makeText(this, resId,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only stores the row's item as pendingItem and opens the progress dialog. The fetch
			// itself starts in onPrepareDialog for that dialog.
			case trackInfoMenuId:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();
						pendingItem = item2;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				break;

			// Download-then-play for a non-live, downloadable row. A PendingIntent is built that
			// will start the audio service's PLAY action for this row, carrying the playlist id,
			// manager prefix, title and a nested PendingIntent to reload the playlist. That
			// PendingIntent is then handed to the cache download to fire when it finishes.
			case cachePlayMenuId:
				if (playlist != null) {
					AudioItem item2 =
						playlist.getItem(position);

					if (item2 != null && item2.isDownloadable() &&
						!item2.type.isLiveStream()) {
						// Each PendingIntent takes its own code from RequestCodes.next(). Matching
						// request codes with equal intents would make the system reuse one
						// PendingIntent for another.
						int intentRequestId =
							RequestCodes.next();
						Playlist playlistCopy = playlist;
						String title2 = item2.title;

						Intent playIntent = new Intent(
							"com.BelbeLor.PandaRadioApp.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra(
							"com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX",
							position);
						playIntent.putExtra(
							"com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE",
							3);
						if (playlistCopy != null) {
							playIntent.putExtra(
								"com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID",
								playlistCopy.id);
						}

						playIntent.putExtra(
							"com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX",
							Radio240217_PlaylistManager.getActionPrefix());
						if (title2 != null && !title2.isEmpty()) {
							playIntent.putExtra(
								"com.BelbeLor.PandaRadioApp.extra.TITLE",
								title2);
						}
						Intent loadIntent =
							Radio240217_PlaylistManager.createLoadIntent(
							this,
							"Radio240217_playlist.json");
						// The nested load PendingIntent lets whoever fires the play intent reload
						// this activity's saved playlist file.
						playIntent.putExtra(
							"com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
							RequestCodes.next(), loadIntent, 0));

						PendingIntent callerIntent =
							PendingIntent.getService(this,
							intentRequestId, playIntent, 0);
						if (callerIntent != null) {
							// Uses the bound cache service directly when there is one. Otherwise
							// an explicit DOWNLOAD intent carries the uri and the autoplay
							// PendingIntent.
							if (cacheService != null) {
								cacheService.downloadFile(item2.uri,
									false, true, callerIntent);
							} else {
								Intent downloadIntent =
									new Intent(
									"com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								String url = item2.uri;
								downloadIntent.putExtra(
									"com.BelbeLor.PandaRadioApp.extra.FROM_URI", url);
								downloadIntent.putExtra(
									"com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
									"com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT",
									callerIntent);
								startService(downloadIntent);
							}

							getEventCategory();
							getActivityTitleForAnalytics();
						} else {
							int resId =
								R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, resId,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download: it is queued, with autoplay false on the intent path.
			case downloadMenuId:
				if (playlist != null) {
					AudioItem item2 =
						playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() &&
						!item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(item2.uri);
						} else {
							Intent downloadIntent =
								new Intent(
								"com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							String url = item2.uri;
							downloadIntent.putExtra(
								"com.BelbeLor.PandaRadioApp.extra.FROM_URI", url);
							downloadIntent.putExtra(
								"com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case cancelDownloadMenuId:
				if (playlist != null && cacheService != null) {
					AudioItem item2 =
						playlist.getItem(position);
					if (item2 != null) {
						String url = item2.uri;
						cacheService.cancelDownload(url);
					}
				}
				break;

			// Both play entries behave the same as tapping the row.
			case playMenuId:
			case playNowMenuId:
				playTrackAt(position);

				getEventCategory();
				getActivityTitleForAnalytics();
				break;

			case pauseMenuId:
				// Pause and stop act only when the row is the service's current track of this same
				// playlist. Auto-play is switched off first, so playback does not resume by
				// itself.
				if (audioService != null && playlist != null) {
					boolean currentPlaylistCurrentTrack =
						playlist.isSamePlaylist(
						audioService.getPlaylist()) && playlist
						.isCurrentIndex(position);
					if (currentPlaylistCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case stopMenuId:
				if (audioService != null && playlist != null) {
					boolean currentPlaylistCurrentTrack =
						playlist.isSamePlaylist(
						audioService.getPlaylist()) && playlist
						.isCurrentIndex(position);
					if (currentPlaylistCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resets the row's saved progress to 0, and also resets playback when the row is the
			// one playing. The whole case requires a bound audio service, even for rows that are
			// not current.
			case clearCacheMenuId:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean currentPlaylistCurrentTrack =
						playlist.isSamePlaylist(
						audioService.getPlaylist()) && playlist
						.isCurrentIndex(position);
					if (currentPlaylistCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.resetPlayback();
						if (cacheService != null) {
							String url = playlist.getItemKey(position);
							cacheService.setItemProgress(url, 0);
						}
						changed = true;
					} else if (cacheService != null) {
						String url = playlist.getItemKey(position);
						cacheService.setItemProgress(url, 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the row's cached file, directly or through a DELETE intent to the cache
			// service.
			case deleteMenuId:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (cacheService != null) {
							String url = item2.uri;
							cacheService.deleteDownload(url);
						} else {
							Intent intent =
								new Intent(
								"com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.BelbeLor.PandaRadioApp.extra.FROM_URI",
								item2.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Restores dialog and refresh state, takes launch extras, then picks how the playlist is
	 * obtained. The ad and theme setup come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager =
			LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio240217_activity_title);

		// The controls stub is replaced by the radio_controls layout. NO_ID lets the inflated view
		// keep its own id; if inflation yields nothing, the stub is hidden.
		ViewStub controls =
			(ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			if (view == null) {
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation picks the default title index.
		if (listeningColor == -1) {
			listeningColor = AppTitles.getDefaultIndex(this);
		}

		boolean retainedShowingTrackInfo = false;

		// Restores the track-info state. A saved pendingItem means a fetch was in progress, so it
		// counts as showing info when the playlist load age is chosen below.
		if (savedInstanceState != null) {
			retainedShowingTrackInfo = savedInstanceState.getBoolean(
				BUNDLE_TRACK_INFO_SHOW);
			showingTrackInfo = retainedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_LAST_BAD_HTML);

			// Stored with putParcelable in onSaveInstanceState; the progress dialog's
			// onPrepareDialog starts its fetch again.
			pendingItem = (AudioItem)savedInstanceState.getParcelable(
				BUNDLE_TRACK_INFO_GETTING);
			if (pendingItem != null) {
				retainedShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
				BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			// Restores the last now-playing line into the title view.
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
				BUNDLE_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(
				BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
				BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not play the requested
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		playOnLoad = false;

		// There are three paths. If the manager is idle and the playlist is expandable, the saved
		// copy is loaded. If the playlist is not expandable, it is built from the resource arrays
		// and shown at once. If the manager is busy, only the refresh flags are set on a fresh
		// start, and progress is shown while it expands.
		if (!Radio240217_PlaylistManager.isLoading(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
				R.array.Radio240217_track_types,
				R.array.Radio240217_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is one day. The limit is 0 when the track-info dialog was open or
				// its fetch was in progress before recreation.
				long maxAge = !showingTrackInfo &&
					!retainedShowingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// Builds the playlist in place from the file, title, description and type arrays
				// under a fixed asset folder. The id is this class name, which is also what
				// expandPlaylist uses.
				Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);
				builder.folder = "Radio240217/radio_playlist_838852_605259_240217";

				Playlist.PlaylistExpander expander = builder.withResources(this,
					R.array.Radio240217_track_files,
					R.array.Radio240217_track_titles,
					R.array.Radio240217_track_descriptions,
					R.array.Radio240217_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio240217_track_types,
					R.array.Radio240217_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio240217_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(3);

		LinearLayout adLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_PROGRESS_WHEN_READY =
		"StartProgressWhenActionReady";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_NEED_REFRESH_ACTION =
		"NeedRefreshAction";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE =
		"PlaylistIsExpandable";

	/**
	 * These flags control both which context-menu entries appear and whether their handlers act.
	 * Sharing is on and the three sound types are off.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Set when cacheConnection connects, and may be null. Every handler that uses it falls back to
	 * an explicit intent or skips the step.
	 */
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service) {
			cacheService =
				(AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Selects the shared cache file, then passes this activity's own cache file to
			// mergeAndDeleteCache.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio240217_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingAction = null;
		}
	};
	private boolean cacheBound;
	/**
	 * Created during construction on the UI thread, so runnables posted from track-info callbacks
	 * run there and can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the local
	 * one, keeping the current repeat and shuffle modes, and a failed load leads to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// True when the service has no playlist or the same one, so the fresh copy is
				// handed to it below. It stays false when no service is bound, which guards the
				// audioService calls further down.
				boolean wasCurrent = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					wasCurrent = audioPlaylist == null ? true :
						audioPlaylist.isSamePlaylist(playlist);
				}
				// Captured before the swap because both getters read from the current playlist.
				// The loaded copy then keeps the user's modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Radio240217_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keeps the service's playing track selected in the new list.
					setCurrentPlaylistForPlayback(playlist);

					refreshPlaylistView();

					// Written back after a load. The expand path below skips this because its
					// request already asks the manager to save after expanding.
					savePlaylist();

					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null &&
						isPlayingCurrentPlaylist() && audioService.getPlaybackState()
							== AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}

			} else if ("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				expandPlaylist();

			} else if ("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// Same hand-over as the load case above, followed by hiding the refresh progress
				// even when no list came back.
				boolean wasCurrent = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					wasCurrent = audioPlaylist == null ? true :
						audioPlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Radio240217_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistForPlayback(playlist);

					refreshPlaylistView();

					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();

			} else if ("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {

			} else if ("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				String status = intent.getStringExtra(
					"com.SampleStudio.PandaRadioApp.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a string that is not a
					// PlaylistStatus constant.
					PlaylistStatus statusEnum =
						PlaylistStatus.valueOf(status);
					switch (statusEnum) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;

	// custom themes
	private int themeColor = -536870913;
	/**
	 * Derived from themeColor in applyThemeColor, using the toolbar theme's secondary color when
	 * the theme attribute resolves.
	 */
	private int toolbarThemeColor = -536870913;

	/**
	 * serviceBound follows playerConnection, and onStop unbinds only when it is true.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart from calling bindService again while a bind is still waiting for its
	 * connection. onStop resets it.
	 */
	private boolean bindPending = false;

	private SeekBar seekBar;
	private ImageButton stopButton;

	private String statusText;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The running track-info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared once a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose stats came back empty. A new request for the same uri skips the
	 * fetch and shows empty stats. It is volatile so a write from another thread is seen, and it
	 * is kept in the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable so a recreated activity
	 * resumes the fetch.
	 */
	AudioItem pendingItem;
	// / Id of the dialog used to display track info
	private static final int TRACK_INFO_DIALOG_ID = 2;
	// / Dialog ID used to show the progress while track info is loaded
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_SHOW =
		"ShowingTrackInfo";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION =
		"TrackInfoDescription";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_LAST_BAD_HTML =
		"LastBad7Html";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_GETTING =
		"GettingTrackInfo";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y =
		"TrackInfoScrollY";

	// / Request code used when asking for permission to change system settings
	private static final int WRITE_SETTINGS_REQUEST_ID = 50;
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST =
		"TrackInfoShoutcast";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	// / Bundle key used internally while saving the activity state
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	// / Track to start playing once the player service is connected
	private int autoPlayTrack = -1;

	/**
	 * Read only when the activity starts fresh, and held in autoPlayTrack until the service
	 * connects or the playlist is shown.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	// / Extra passed when launching this activity from the notification area
	private static final String EXTRA_FROM_NOTIFICATION =
		"fromNotification";

	/**
	 * Turns audio service broadcasts into UI updates: playback state, position, now-playing text
	 * and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service plays a different playlist, so its progress
			// never shows in this list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra =
					intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
				intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or unknown.
				AudioService.PlaybackState state =
					AudioService.PlaybackState
					.valueOf(stateExtra);

				switch (state) {
				// A new track is loading: show its text, show the pause button, end any blinking
				// with the time visible, and reset progress to 0:00.
				case Preparing:
					{
					if (audioService != null) {
						setTrackTitle(
							audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					if (progressBlinker != null &&
						timeCurrentView != null) {
						progressBlinker.stop();
						timeCurrentView.setVisibility(
							View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}

				// The seek bar may have been dropped in onStop, so it is looked up again before
				// being reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(
							R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					if (progressBlinker != null &&
						timeCurrentView != null) {
						progressBlinker.stop();
						timeCurrentView.setVisibility(
							View.VISIBLE);
					}
					// The title is cleared unless it already shows the no_track text.
					if (statusText != null &&
						!statusText.equals(
						getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateNowPlayingUi();

					updatePlayPauseButtons(true);

					if (progressBlinker != null &&
						timeCurrentView != null) {
						progressBlinker.stop();
						timeCurrentView.setVisibility(
							View.VISIBLE);
					}
					break;

				// Paused: the play button returns, and the blinker toggles the time text until
				// another state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;

				default:
					break;
				}

				// The list redraws after every state change so each row's state indicator matches.
				final RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(
						"com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int time = intent.getIntExtra(
						"com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(time));
				}

			} else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra(
					"com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked when the service is
				// stopped and the title already holds something other than no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getPlaybackState() ==
						AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
							!statusText.equals(getString(
							R.string.no_track))) {
							trackTitle = "";
						}
					}
				}

				setTrackTitle(trackTitle);

			} else if ("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
					"com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * On connect it stores the service, refreshes the bar, shares or adopts a playlist, and
	 * carries out any autoplay that waited for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getPlaybackState()
				== AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// If the service has no list or an empty one, it gets ours. If it has the same
			// playlist, this activity adopts the service's instance so both share one current
			// index and state. A different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();

				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				// A track requested by the launch intent wins over playOnLoad. Both are cleared,
				// so autoplay happens once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
				} else if (playOnLoad) {
					playTrackAt(0);
					playOnLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private boolean playOnLoad;

	/**
	 * Polls the service position and shows it in the seek bar and time text, reposting every 1000
	 * ms only while the service is playing. The chain therefore ends by itself on pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);

						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// The runnable is posted on whichever view exists, the seek bar or the time
					// text.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int time = audioService.getPosition();
					if (time != -1) {
						setCurrentTimeText(TimeFormatter.format(time));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The info dialog's view is kept in trackInfoView and filled on each show by onPrepareDialog.
	 * The progress dialog's cancel ends the fetch and removes the dialog, so the next request
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// Inflated with no parent because the AlertDialog supplies the container.
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

		case TRACK_INFO_PROGRESS_DIALOG_ID:
			{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// removeDialog drops the cached instance, so a later showDialog creates it
					// again through this method.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
			});
			return progressDialog;
			}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is forced onto the toolbar whenever it is visible. The refresh item stays only when
	 * needRefreshAction is set, and progress deferred by showRefreshProgress is shown now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The inner null check repeats the outer one, so both calls act on the same item.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only while the refresh entry exists; hideRefreshProgress and
		// showRefreshProgress depend on it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Cancels any running track-info fetch and drops the service reference before the base class
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Each case that sets handled stops the event here. The two shuffle entries leave it false, so
	 * super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The menu shuffle and repeat entries pass null, so no toast appears.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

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

		// The scroll and playback position are saved before expanding, so refreshPlaylistView can
		// scroll back when the new list arrives.
		case R.id.refresh:
			{
			savePlaybackState();
			expandPlaylist();

			getEventCategory();
			getActivityTitleForAnalytics();

			handled = true;
			break;
			}

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Share text comes from the first source available. The first is the service's now-playing
		// text, unless it equals no_track, with the uri added for a shareable item. The second is
		// the playlist's current item. The last is the app-title fallback.
		case R.id.share:
			{
			String nowPlaying = "";

			if (audioService != null && audioService.hasCurrentTrack()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0) {
					if (!text.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, text);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Used when the service has no current track but the playlist has a selection.
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			// Nothing usable was found, so the text falls back to the app title chosen by
			// listeningColor.
			if (nowPlaying.length() == 0) {
				String titles = AppTitles.getTitle(this,
					listeningColor);
				nowPlaying = getString(R.string.listening_to, titles);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

			startActivity(intent);
			handled = true;

			break;
			}

		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves the list scroll position and playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	protected RecyclerView recyclerView;
	private boolean retainingInstance;

	/**
	 * Fills the info dialog from the track-info fields on every show. Artist, album, year, stream
	 * stats and description each hide their heading, divider and text together when empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView =
					(TextView)trackInfoView.findViewById(
					R.id.title_text);
				if (textView != null) {
					String text;

					// An empty or null title shows the track_has_no_title text instead.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						text = getString(R.string.track_has_no_title);
					} else {
						text = trackInfoTitle;
					}

					textView.setText(text);
				}

				// view, dividerView and textView are reused for each section. Only the ids change.
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View dividerView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(
					R.id.artist_text);
				if (trackInfoArtist == null ||
					trackInfoArtist.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(
					R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(
					R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(
					R.id.shoutcast_text);
				if (trackInfoShoutcast == null ||
					trackInfoShoutcast.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(
					R.id.description_text);
				if (trackInfoDescription == null ||
					trackInfoDescription.length() == 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(
							R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the ScrollView has not laid out its new
							// text yet, and scrolling now would be clamped to the old height.
							scrollView.post(
								new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
			// Starts the fetch for pendingItem. Live streams get server stats, unless this uri
			// already came back empty. Other items have their tags read from an asset or over
			// HTTP.
			final AudioItem item = pendingItem;

			if (item != null) {
				// A null uri counts as not new, so it shows empty stats without fetching.
				if (item.type.isLiveStream()) {
					boolean isNewUrl = isNewTrackInfoUrl(item.uri);

					if (isNewUrl) {
						pendingItem = item;

						MetadataFetchTask.ResolveListener statsListener =
							new MetadataFetchTask.ResolveListener() {
							@Override
							public void onResolved(StreamStats stats) {
								if (stats == null || stats == StreamStats.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, stats);
							}

							@Override
							public void onError(String url, int error) {
								// Not used: the task reports to Radio240217_StatsListener, which keeps only
								// the url of a server that serves no stats.
							}
						};

						// The task reports through Radio240217_StatsListener, built with this
						// activity and the item. It is stored in trackInfoTask so the progress
						// dialog's cancel can stop it.
						MetadataFetchTask task =
							new MetadataFetchTask(new Radio240217_StatsListener(this, item));
						trackInfoTask = task;
						String[] params = new String[] { item.uri };
						task.execute(params);
					} else {
						// This uri came back empty last time, so empty stats are shown at once.
						StreamStats stats = StreamStats.empty();

						showTrackInfo(item, stats);
					}

				} else {
					pendingItem = item;

					// The tag callback may run off the UI thread, so the dialog change is posted
					// to handler. A missing title falls back to the item's title, and the
					// stream-stats text stays blank.
					TrackInfoCallback trackListener =
						new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null TrackInfo yields empty strings, so the dialog still opens
							// with the item's own title and description.
							final String title = info != null ? info.title : "", artist = info != null ? info.artist : "";
							final String album = info != null ? info.album : "", year = info != null ? info.year : "";
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

										trackInfoTitle = title != null &&
											title.length() > 0 ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					};

					// Assets are opened as folder + "/" + uri, or the uri alone when the folder is
					// empty. Example: folder "music", uri "a.mp3" gives "music/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask task =
							new AssetTrackInfoTask(trackListener);
						trackInfoTask = task;

						try {
							String assetName = item.uri;
							String path = playlist.folder;
							String fullName = path != null && !"".equals(path) ?
								path + "/" + assetName : assetName;

							AssetFileDescriptor assetFileDescriptor =
								this.getAssets().openFd(fullName);

							AssetFileDescriptor[] params =
								new AssetFileDescriptor[] {assetFileDescriptor};
							task.execute(params);
						} catch (IOException e) {
							// If openFd fails, the task is dropped and the info dialog opens with
							// no stats, showing the item's title and description.
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// Any non-asset, non-live item has its tags read from its uri over HTTP.
						HttpTrackInfoTask task =
							new HttpTrackInfoTask(trackListener);
						trackInfoTask = task;
						String[] params = new String[] { item.uri };
						task.execute(params);
					}
				}
			} else {
				// Nothing is left to fetch, for example after a cancel. The removal is posted so
				// it runs after the current show finishes.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the action types that requestStorageAction used. A granted
	 * result runs the action for the row kept in permissionTrackIndex.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionTrackIndex,
					RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionTrackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionTrackIndex,
					RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
			break;
		}

		// Cleared for every request code, granted or not, so the flow ends here.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Expandable playlists only: an EXPANDED status triggers a new expansion, and a SAVED status
	 * triggers a reload with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status =
				Radio240217_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set when the activity is being recreated for a configuration change and reset in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info fields, refresh flags and now-playing line that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(BUNDLE_TRACK_INFO_GETTING,
				pendingItem);
		}

		outState.putString(BUNDLE_TRACK_INFO_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(BUNDLE_TRACK_INFO_SHOW, showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise the key is left out and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y,
					trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);

		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);

		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);

		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);

		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION,
			trackInfoDescription);

		outState.putBoolean(BUNDLE_PROGRESS_WHEN_READY,
			startProgressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION,
			needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE,
			playlistExpandable);

		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player and registers the receivers. Each step is guarded, so a repeated onStart
	 * does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent carries the player-type extra the service expects. BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent intent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE",
				3);
			bindService(intent, playerConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
		// it.
		if (audioReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver,
					filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
					filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
					filter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Reverses onStart: saves an expandable playlist unless a save is already under way, cancels
	 * the cache task, unbinds, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		progressBlinker.stop();

		// isSaving avoids starting a second save while one is under way.
		if (playlistExpandable) {
			if (!Radio240217_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Cancelled here because the task reads host fields on a worker thread.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next updateNowPlayingUi finds the view again and rewrites the title. It
		// sets the title only when this field is null.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * -1 means no swatch was found. The controls keep their background, but the text color is
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout =
				(LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The view is looked up on first use and cached, because onStop may drop the title and seek
	 * views.
	 */
	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(
				R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * The index is set first so the service receives a playlist that already points at the row.
	 * The item comes from the adapter, and the call does nothing if the row has no item or no
	 * service is bound.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// recyclerView is assigned in onCreate, so the adapter is looked up on the bound list
		// view.
		PlaylistAdapter adapter =
			(PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item =
			adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(),
			null, this, audioService.getClass());
		intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX",
			position);
		startService(intent);

		// Cleared so updateNowPlayingUi writes the new track's text into the title.
		trackTitleView = null;

		// When not yet bound, the same intent is used to bind. playerConnection then refreshes the
		// UI, so this call returns early.
		if (!serviceBound) {
			bindPending = true;
			bindService(intent, playerConnection,
				Context.BIND_AUTO_CREATE);
			return;
		}

		updateNowPlayingUi();
	}

	/**
	 * statusText keeps the shown line for the saved state and for the no_track comparisons in the
	 * receiver.
	 */
	private void setTrackTitle(String tt) {
		statusText = tt;

		if (trackTitleView == null) {
			trackTitleView = findViewById(
				R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(tt);
		}

	}

	private TextView trackTitleView;

	protected LinearLayoutManager layoutManager;
	/**
	 * Flipped on each blinker tick so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * May be called from a fetch thread. The task and pending item are cleared at once, and the
	 * dialog work is posted to handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

					String trackInfo = "";

					// Empty stats show only the item's title. Otherwise the song title follows
					// after two line separators, and the stats fill five lines.
					if (stats == null || stats == StreamStats.empty()) {
						trackInfoTitle = item.title;

					} else {
						String line = System.getProperty("line.separator");

						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line + line
								+ stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String status;
						if (stats.status != 0) {
							status =
								getString(R.string.metadata_status_online);
						} else {
							status =
								getString(R.string.metadata_status_offline);
						}
						// The lines are: an online/offline status (online when status is
						// non-zero), current and unique listeners, peak listeners, maximum
						// listeners, and bitrate.
						trackInfo = status + line
							+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(stats.currentListeners),
							Integer.valueOf(stats.uniqueListeners)) + line
							+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(stats.peakListeners))
							+ line
							+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(stats.maxListeners))
							+ line
							+ getString(R.string.metadata_bitrate,
							Integer.valueOf(stats.bitrate));
					}

					trackInfoShoutcast = trackInfo;

					trackInfoArtist = "";

					trackInfoAlbum = "";

					trackInfoYear = "";

					// Artist, album and year are blanked so nothing is left over from a previous
					// track.
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewTrackInfoUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Ends a track-info fetch before its result is shown (Radio240217_TagsListener,
	 * _BasicTrackInfo): the task and its item are done with, and the track-info dialog is built
	 * afresh.
	 */
	void removeStatsDialog() {
		trackInfoTask = null;
		pendingItem = null;
		removeDialog(TRACK_INFO_DIALOG_ID);
	}

	/** A new result is shown from the top of the track-info view. */
	void initStatsView() {
		trackInfoScrollY = 0;
	}

	/** Writes the track-info fields into the track-info view, where there is one. */
	void setStatsDataText() {
		if (trackInfoView != null) {
			int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text};
			String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
				trackInfoShoutcast, trackInfoDescription};
			// ids and texts are paired by index, so the two arrays must keep the same length and
			// order.
			for (int i = 0; i < ids.length; i++) {
				((TextView)trackInfoView.findViewById(ids[i])).setText(texts[i]);
			}
		}
	}

	/**
	 * A null url is never new. Any other url is new unless it matches the last stream that
	 * returned no stats.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * With -1 the color is the toolbar theme's primary color if the theme attribute resolves; if
	 * it does not, themeColor keeps its value. Play, pause, stop, the title and the time text are
	 * all tinted with themeColor.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemeStyle(this, resId));
				themeColor = textColor;
			}
		} else {
			themeColor = textColor;
		}

		// When the theme attribute does not resolve, the toolbar color equals themeColor.
		toolbarThemeColor = themeColor;
		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context themeBackgroundColor = ThemeUtils.getThemeStyle(this, resId);
			toolbarThemeColor = ThemeUtils.getSecondaryColor(themeBackgroundColor, themeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,
				PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView textView =
			(TextView)findViewById(
			R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = findViewById(
			R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the pending action, then offers the system screen where the user can let this app
	 * write settings. The result returns to onActivityResult under request code 50.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The data uri names this app's own package, so the screen opens directly
						// on its entry.
						Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri
							.parse("package:com.BelbeLor.PandaRadioApp"));
						startActivityForResult(intent,
							WRITE_SETTINGS_REQUEST_ID);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	/**
	 * One Toast is reused, so a quick run of messages replaces the text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private AudioService audioService;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// / Blinker used to make the progress text blink while playback is paused
	private BlinkTimer progressBlinker =
		new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				int visibility = blinkVisible ?
					View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Applies the mode to the service and the local playlist, and persists it under REPEAT_MODE.
	 * The toast shows only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
		String toastIfSuccessful) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}

		if (toastIfSuccessful != null &&
			toastIfSuccessful.length() > 0) {
			showToast(toastIfSuccessful);
		}
	}

	/**
	 * OFF when there is no playlist.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	// Hands the given playlist to the audio service, keeping the track that is playing selected
	private void setCurrentPlaylistForPlayback(Playlist newPlaylist) {
		// If the service is playing a different list, it keeps that list: the method returns
		// without handing anything over. If it is playing the same playlist, the track it is on
		// stays selected in the new copy.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service list is not equal to the current local list, the track to
				// select is found again in the new list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's own index is used if it still points at its current item.
					// Otherwise the new list is searched by item, then by uri. Example: the
					// service plays an item that sits at index 5 in the new list, so index becomes
					// 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(
						servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list, which may be different
	 * objects, and persists it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastIfSuccessful) {
		Playlist newList = playlist;
		if (newList != null) {
			newList.shuffleMode = shuffleMode;
		}

		Playlist nowPlayingList = null;
		if (audioService != null) {
			nowPlayingList = audioService.getPlaylist();
		}
		if (nowPlayingList != null) {
			nowPlayingList.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
					shuffleMode.name());
				editor.commit();
			}
		}

		if (toastIfSuccessful != null &&
			toastIfSuccessful.length() > 0) {
			showToast(toastIfSuccessful);
		}
	}

	/**
	 * Both buttons report to the same click listener, which tells them apart by its which
	 * argument. Dismissing without a button reaches cancelListener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener yesListener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, yesListener).
			setNegativeButton(android.R.string.cancel, yesListener).
			setOnCancelListener(cancelListener).
			create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when active is true and the
	 * service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean active) {
		boolean playing = active && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(
				R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(
				R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private MenuItem refreshMenuItem;
	// / View displayed in the track info dialog
	private View trackInfoView;

	/**
	 * Private preference file holding the repeat and shuffle modes.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(
			"com.SampleStudio.PandaRadioApp.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * Order: the local playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current index.
	 * refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The layout manager returns -1 when no row is fully visible, which equals
			// ListView.INVALID_POSITION, and the list then restores at the top.
			if (index == android.widget.ListView.INVALID_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState",
							playlist.playbackState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private Playlist playlist;
	private int rotation = -1;

	private CacheHelper pendingAction;

	/**
	 * Passes the playlist through the manager's static current playlist and then sends a SAVE
	 * request for the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.action.SAVE",
			null, this, Radio240217_PlaylistManager.class);
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME",
			"Radio240217_playlist.json");

		// Set before the request is started, so the playlist is already in place when the request
		// is sent.
		Radio240217_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item, and
	 * telephony for the ringtone type. Each failure shows a long toast and returns. On success
	 * SetRingtoneService receives the item, the folder and the type.
	 */
	private void startSetRingtone(int menuItemId, int ringtoneType) {
		int errorToastType = Toast.LENGTH_LONG;

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String typeName = getRingtoneTypeLabel(ringtoneType);
			String message = getString(
				R.string.unable_to_set_no_external_storage,
				typeName);
			Toast toast = Toast.makeText(this, message, errorToastType);
			toast.show();
			return;
		}

		if (playlist == null) {
			int message = R.string.error_no_playlist;
			Toast toast = Toast.makeText(this, message, errorToastType);
			toast.show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(menuItemId)) {
			item = playlist.getItem(menuItemId);
		}
		if (item == null) {
			int message = R.string.error_could_not_get_selected_item;
			Toast toast = Toast.makeText(this, message, errorToastType);
			toast.show();
			return;
		}

		if (item.type.isLiveStream()) {
			String typeName = getRingtoneTypeLabel(ringtoneType);
			String message = getString(R.string.unable_to_set_live_stream,
				typeName);
			Toast toast = Toast.makeText(this, message, errorToastType);
			toast.show();
			return;
		}

		// Notification and alarm sounds are allowed without telephony; only the ringtone type is
		// refused.
		boolean hasTelephony = hasTelephony();
		if (!hasTelephony && ringtoneType ==
			RingtoneManager.TYPE_RINGTONE) {
			int message =
				R.string.unable_to_set_ringtone_on_wifi;
			Toast toast = Toast.makeText(this, message,
				errorToastType);
			toast.show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);
		intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE",
			ringtoneType);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types have labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int result = 0;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			result = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: "
				+ ringtoneType);
		}

		return getString(result);
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
	 * saved row, then plays a track that is waiting for the list.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_radio240217);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		// Uses the listIndex saved by savePlaybackState, or 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// A waiting track plays only when the service is stopped, or paused on another playlist. A
		// pause on this playlist is left as it is. autoPlayTrack is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean needPlay =
					(audioService.isStopped()) || (audioService
					.isPaused() && !alreadyPlaying);
				if (needPlay) {
					int pos = autoPlayTrack;
					playTrackAt(pos);
				}
				autoPlayTrack = -1;

			} else if (playOnLoad) {
				int pos = 0;

				boolean alreadyPlaying = playlist
					.isSamePlaylist(audioService.getPlaylist());
				boolean needPlay = (audioService.isStopped()) ||
					(audioService.isPaused() && !alreadyPlaying);
				if (needPlay) {
					playTrackAt(pos);
				}
			} else {
				return;
			}

			playOnLoad = false;
		}
	}

	/**
	 * Seeds the manager's current playlist with one built from an expander that holds only the
	 * folder, modes and id. It then sends EXPAND with the resource array ids and asks for a save
	 * afterwards. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Radio240217_PlaylistManager.class);

		// The folder and id match the inline build in onCreate, so both paths yield the same
		// playlist identity.
		Playlist.PlaylistExpander info =
			new Playlist.PlaylistExpander(this);
		info.folder = "Radio240217/radio_playlist_838852_605259_240217";
		info.expandMode = Playlist.ExpandMode.AUTOMATIC;
		info.shuffleMode = getShuffleMode();
		info.repeatMode = Playlist.RepeatMode.OFF;
		info.id = getClass().getName();
		Radio240217_PlaylistManager.setCurrentPlaylist(info.build());

		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio240217_track_files);
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio240217_track_titles);
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio240217_track_descriptions);
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio240217_track_types);
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME",
			"Radio240217_playlist.json");
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Collapses the refresh action view and drops any deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered in startProgressWhenReady
	 * until onCreateOptionsMenu runs.
	 */
	private void showRefreshProgress() {
		boolean wait = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			wait = false;
		}

		startProgressWhenReady = wait;
	}

	/**
	 * Refreshes the bar only when the service is playing this playlist. While it plays, the
	 * once-a-second position chain is started.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is rewritten only when the cached view was cleared, as onStop and
				// playTrackAt do.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				String text = pos != -1 ?
					TimeFormatter.format(pos) : "0:00";
				setCurrentTimeText(text);

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater,
							1000L);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			boolean updateButtons = audioService.isPlaying();
			updatePlayPauseButtons(updateButtons);
		}
	}

	/**
	 * Compares playlists only, so it is also true while the service is paused or stopped on this
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(
			TELEPHONY_SERVICE);
		boolean result =
			manager == null ||
			(manager.getPhoneType()
			!= TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

}
