/*
 * Keeps an in-memory audio download cache and drives three helper services: a loader, a saver and
 * a file downloader. Clients send actions to onStartCommand or use the ServiceBinder. The service
 * starts helpers with explicit intents, listens for their result broadcasts, updates the cache and
 * re-announces each result under its own AudioCache.broadcast actions. pendingFileName names the
 * file the current cache was loaded from. savingFileName and loadingFileName block repeat requests
 * for a file already in progress. queuedFileName holds a load that waits until the pending cache
 * has been saved, so switching files always runs save first, then load.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

	private final Handler handler = new Handler();
	/**
	 * Set only when a LOADED result arrives; empty means no file has been loaded yet, so queueLoad
	 * can load at once and onDestroy has nothing to save.
	 */
	String pendingFileName = "";
	/**
	 * A load waiting for the save of pendingFileName to finish; any saver result starts it and
	 * then empties it.
	 */
	String queuedFileName = "";
	CacheListener listener;
	/**
	 * Every AudioCache call is forwarded to this map. A LOADED result replaces the whole map and
	 * onDestroy sets it to null, which is why every delegate checks for null.
	 */
	AudioCache cache = new AudioCacheMap();
	/**
	 * Name of the save in progress; saveCache ignores a second request for the same name, and only
	 * a saver result with this name is acted on.
	 */
	String savingFileName;
	boolean saving;
	/**
	 * Name of the load in progress; loader results carrying any other name are ignored, so stale
	 * results cannot replace the cache.
	 */
	String loadingFileName;
	boolean loading;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients reach this instance through the binder wrapper.
		return new ServiceBinder(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// Replaces a null map or the shared EMPTY instance with a fresh one, so the listener below
		// is never attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		// Listens for the four downloader results; onDestroy unregisters this receiver and sets it
		// back to null.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.ERROR");
			// An intent matches only if every category it carries is in the filter, so this admits
			// broadcasts tagged with CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter saved = new IntentFilter("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.SAVED");
			saved.addAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.CANCELLED");
			saved.addAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.ERROR");
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saved);
				// Save tracking starts cleared, so the first saveCache for any name goes ahead.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaded = new IntentFilter("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.LOADED");
			loaded.addAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.CANCELLED");
			loaded.addAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.ERROR");
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaded);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 a runtime receiver must say whether it is exported; RECEIVER_NOT_EXPORTED keeps
	 * out broadcasts from other apps. Older releases only have the two-argument form.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Clearing savingFileName here matters for the save below: a save of the same name already
		// in progress would otherwise block it.
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Writes the cache back to the file it came from. saveCache skips an empty name, so
		// nothing is written if no cache was ever loaded. The saver receiver is already
		// unregistered, so this save's result is not re-announced.
		saveCache(pendingFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on the delegate methods return their defaults: empty strings, false, NONE or
		// CacheItem.empty().
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. Unknown actions, START and SET_ITEM do nothing beyond
		// keeping the service started.
		final String action  = intent.getAction();
		if (action.equals("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.action.START")) {
			// starting the service is all that is needed
		} else if (action.equals("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default file name, so SAVE_CACHE and
			// LOAD_CACHE without an extra both use the same file.
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.telsaro.ayatruqyahsebagaipendinding_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.telsaro.ayatruqyahsebagaipendinding_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.action.SET_ITEM")) {
			// nothing is done for this action
		} else if (action.equals("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false when absent; the boolean result of download
			// is dropped.
			download(intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI"),
					intent.getBooleanExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.OVERWRITE", false), 
					intent.getBooleanExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUTOPLAY",  false));
		} else if (action.equals("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver commands.
		return START_NOT_STICKY;
	}
	
	/**
	 * Skips an empty name, a null cache, or a name already loading. The loading state is recorded
	 * before startService so the LOADED result can be matched against it. If the name was queued,
	 * the queue is emptied because the load is now running. Example: queuedFileName "b.dat", then
	 * loadCache("b.dat") starts the loader and sets queuedFileName to "".
	 */
	final void loadCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(loaderIntent);
			if (fileName != null && fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * Three cases. With nothing pending, load at once. With a different file pending, save the
	 * pending file first and queue the new one; for example, pending "a.dat" and
	 * queueLoad("b.dat") saves a.dat, and its saver result then loads b.dat. Asking for the
	 * pending file again drops any queued load and does not reload.
	 */
	public final void queueLoad(final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (pendingFileName == null || pendingFileName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(pendingFileName)) {
				queuedFileName = fileName;
				saveCache(pendingFileName);
			} else {
				queuedFileName = "";
			}
		}
	}

	/**
	 * Sends the whole map to the saver as a parcelable extra. A save is skipped if the same name
	 * is already being saved, but a save under another name can run alongside it.
	 */
	private void saveCache(final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null && !fileName.equals(savingFileName)) {
				final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				saverIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				saverIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME", fileName);
				saving = true;
				savingFileName = fileName;
				startService(saverIntent);
			}
		}
	}
	
	/**
	 * Sends CANCEL to the downloader only when the item's status is DOWNLOADING, so an item still
	 * QUEUED is not cancelled here. The downloader's CANCELLED broadcast later sets the status in
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			final DownloadStatus status = cache.getStatus(fromUri);
			if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {
				final Intent cancelIntent = new Intent("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI", fromUri);
				startService(cancelIntent);
			}
		}
	}
	
	
	/**
	 * Returns true whenever the cache holds the uri and external storage is available, even when
	 * the path is empty or deletion is still pending. Returns false otherwise.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isExternalStorageAvailable() && cache.hasItem(fromUri)) {
			final String path = cache.getFilePath(fromUri);
			if (path != null && path.length() > 0) {
				final File downloadedFile = new File(path);
				if (downloadedFile.exists()) {
					// Deletion is handed to a FileExistsCheckTask with a FileDeleteCallback for
					// this uri and path; its outcome does not affect the return value.
					new FileExistsCheckTask(new FileDeleteCallback(this, fromUri, path)).execute(path);
				} else {
					// The file is already gone, so only the cache entry is reset: flag cleared and
					// status READY.
					cache.setFlag(fromUri, false);
					cache.setStatus(fromUri, DownloadStatus.READY);
				}
			}
			return true; 
		}
		return false;
	}

	/**
	 * Returns false for a null cache, an empty uri, or no external storage when a download is
	 * needed. Returns true for a cache hit or once the downloader has been started.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		/* no need to download file again if not overwriting and 
		 * we know that downloaded file exists.
		 */ 
		if (!overwrite && cache.hasItem(fromUri)) {
			final String path = cache.getFilePath(fromUri);
			final File fileToDownload = new File(path);
			// Cache hit: the status becomes READY and ALREADY_IN_CACHE is broadcast with the path
			// and autoplay flag; the downloader is never started.
			if (fileToDownload.exists()) {
				cache.setStatus(fromUri, DownloadStatus.READY);
				final Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.ALREADY_IN_CACHE");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadedIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI", fromUri);
				downloadedIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH", path);
				downloadedIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUTOPLAY", autoPlay);
				sendBroadcast(downloadedIntent);
				return true;
			}
		}
		// Only a real download needs external storage; the cache-hit branch above does not check
		// for it.
		if (!StorageUtils.isExternalStorageAvailable()) {
			return false;
		}
		// QUEUED lasts until the downloader's DOWNLOADING broadcast moves it to DOWNLOADING in
		// FileDownloaderReceiver.
		cache.setStatus(fromUri, DownloadStatus.QUEUED);
		// Creates the cache directory if needed; the boolean result of mkdirs is ignored.
		new File(cache.getDirectory()).mkdirs();
		// The generated path is stored first, so TO_PATH below is read back from the cache entry.
		String path = cache.generatePath(fromUri);
		cache.setPath(fromUri, path);
		final Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI", fromUri);
		i.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH", cache.getFilePath(fromUri));
		
		i.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUTOPLAY", autoPlay);
		// The caller's overwrite flag only decides whether the cache-hit check runs; the
		// downloader always receives false here.
		i.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.OVERWRITE", false);
		// ACCEPT_HEADER asks for audio, and text/html goes in the UNACCEPTABLE_MIME_TYPES list
		// passed to the downloader.
		final ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		i.putStringArrayListExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		startService(i);
		return true;
	}
	
	/**
	 * Like every delegate below, this forwards to the current map and returns a neutral default
	 * once the map is null.
	 */
	@Override
	public final CacheItem getItem(final String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final void setPositionAndStatus(final String fromUri, final int position, final DownloadStatus status) {
		if (cache != null) {
			cache.setPositionAndStatus(fromUri, position, status);
		}
	}
	
	@Override
	public final void setPosition(final String fromUri, final int position) {
		if (cache != null) {
			cache.setPosition(fromUri, position);
		}
	}
	
	@Override
	public final String getDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	@Override
	public final void setStatus(final String fromUri, final DownloadStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}
	
	@Override
	public final boolean contains(final String fromUri) {
		if (cache != null) {
			return cache.contains(fromUri);
		}
		return false;
	}
	
	@Override
	public final boolean hasItem(final String fromUri) {
		if (cache != null) {
			return cache.hasItem(fromUri);
		}
		return false;
	}
	
	@Override
	public final void setFlag(final String fromUri, final boolean flag) {
		if (cache != null) {
			cache.setFlag(fromUri, flag);
		}
	}
	
	@Override
	public final void setPath(final String fromUri, final String pathToFile) {
		if (cache != null) {
			cache.setPath(fromUri, pathToFile);
		}
	}

	@Override
	public final DownloadStatus getStatus(final String fromUri) {
		if (cache != null) {
			return cache.getStatus(fromUri);
		}
		return DownloadStatus.NONE;
	}
	
	@Override
	public final String getFilePath(final String fromUri) {
		if (cache != null) {
			return cache.getFilePath(fromUri);
		}
		return "";
	}
	
	@Override
	public final String getFileName(String fromUri) {
		if (cache != null) {
			return cache.getFileName(fromUri);
		}
		return "";
	}
	
	@Override
	public final String generatePath(final String fromUri) {
		if (cache != null) {
			return cache.generatePath(fromUri);
		}
		return "";
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		// Only stored on the service; the map keeps the listener attached in onCreate or by the
		// loader receiver.
		this.listener = listener;
	}

	/**
	 * Every broadcast method here uses the AudioCache.broadcast namespace and adds
	 * CATEGORY_DEFAULT to match the filters used for these results.
	 */
	final void broadcastSaved(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH",  toPath);
		sendBroadcast(deletedIntent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoPlay) {
		final Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH", toPath);
		downloadedIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUTOPLAY", autoPlay);
		sendBroadcast(downloadedIntent);
	}

	final void broadcastDownloading(final String fromUri, final String toPath) {
		final Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI", fromUri);
		downloadingIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH", toPath);
		sendBroadcast(downloadingIntent);
	}

	/**
	 * Of the three ERROR variants, only this one adds ERROR_MESSAGE. broadcastErrorFile sends just
	 * FILE, and broadcastError sends an empty FILE.
	 */
	final void broadcastErrorMessage(final String fileName, final String message) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILE", fileName);
		sendBroadcast(broadcastIntent);
		
	}
	
	final void broadcastErrorFile(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILE", fileName);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastError() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}

	final void broadcastStatusChange(final String fileName, final DownloadStatus status) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum name, so a receiver can rebuild it with
		// DownloadStatus.valueOf.
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILE", fileName);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Turns loader results into cache changes and re-announcements. Each branch first requires the
	 * file name to equal loadingFileName, then clears the loading state.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
				if (fileName != null && fileName.equals(service.loadingFileName)) {
					// The loaded map replaces the current one without saving it here; queueLoad is
					// the path that saves the old map first.
					service.pendingFileName = fileName;
					service.cache = (AudioCacheMap)intent.getParcelableExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUDIO_CACHE");
					if (fileName.equals(service.queuedFileName)) {
						service.queuedFileName = "";
					}
					// The new map gets a CacheLoadListener built from this receiver, not the
					// ServiceCacheListener that onCreate attached to the first map.
					service.cache.setListener(new CacheLoadListener(this));
					service.broadcastLoaded(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			} else if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
				if (fileName != null && fileName.equals(service.loadingFileName)) {
					service.broadcastCancelled(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			} else if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
				if (fileName != null && fileName.equals(service.loadingFileName)) {
					// The error announcement carries an empty FILE extra rather than the file
					// name.
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}			
		}
	}

	/**
	 * Every saver result for the current name (saved, cancelled or error) clears the save state
	 * and then starts any queued load. A failed save therefore still goes on to load; for example,
	 * queuedFileName "b.dat" and ERROR for "a.dat" still loads b.dat.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
				if (fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastSaved(fileName);
					service.saving = false;
					service.savingFileName = "";
					if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
						service.loadCache(service.queuedFileName);
						service.queuedFileName = "";
					}
				}
			} else if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
				if (fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastCancelled(fileName);
					service.saving = false;
					service.savingFileName = "";
					if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
						service.loadCache(service.queuedFileName);
						service.queuedFileName = "";
					}
				}
			} else if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
				if (fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastError();
					service.saving = false;
					service.savingFileName = "";
					if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
						service.loadCache(service.queuedFileName);
						service.queuedFileName = "";
					}
				}
			}			 
		}
	}

	/**
	 * Updates cache status from downloader broadcasts and ignores any uri the cache does not
	 * contain. Only DOWNLOADING, DOWNLOADED and ERROR are re-announced; CANCELLED just sets the
	 * status.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH");
					service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			} 
			// A plain if rather than else-if; the actions are distinct strings, so at most one
			// branch runs.
			if ("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH");
					// The flag marks the file as present on disk; deleteCachedFile clears it
					// again.
					service.cache.setFlag(fromUri, true);
					service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
					final boolean autoPlay = intent.getBooleanExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoPlay);
				}
			} else if ("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
					service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
				}
			} else if ("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
					service.cache.setStatus(fromUri, DownloadStatus.ERROR);
					// The downloader's ERROR_MESSAGE text, when present, is forwarded as the FILE
					// extra of broadcastErrorFile; otherwise broadcastError sends an empty FILE.
					final String path = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.ERROR_MESSAGE");
					if (path != null && path.length() > 0) {
						service.broadcastErrorFile(path);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}
}
