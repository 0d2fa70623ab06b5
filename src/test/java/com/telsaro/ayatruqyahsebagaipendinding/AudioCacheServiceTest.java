/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that serves fixed
 * audio bytes. Each test sends action intents through onStartCommand. It then takes the
 * FileDownloader, AudioCacheSaver or AudioCacheLoader intent the service started from the shadow
 * application and runs its onHandleIntent by hand, idling the main looper before asserting.
 * Broadcasts are checked by action name through sent. The two latches tie the slow.mp3 response to
 * the cancel test, and tearDown opens the second latch so no handler thread stays blocked. The
 * last test covers the URL resolution, connectivity and reachability checks in NetworkUtils.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix shared by every action, extra and broadcast name in these tests; it keeps its
	 * trailing dot.
	 */
	private static final String P = "com.telsaro.ayatruqyahsebagaipendinding.";
	/**
	 * Drops the trailing dot, so the expected cache file is the package name followed by
	 * _cache.dat. This is the FILENAME that the SAVED and LOADED broadcasts must carry.
	 */
	private static final String CACHE_FILE = P.substring(0, P.length() - 1) + "_cache.dat";
	/**
	 * setUp fills these 20000 bytes from seed 7, so every run serves the same content that the
	 * downloaded file is compared against.
	 */
	private final byte[] audio = new byte[20000];
	/**
	 * The server counts this down once slow.mp3 has sent and flushed its first 100 bytes.
	 */
	private final CountDownLatch stalled = new CountDownLatch(1);
	/**
	 * The cancel test opens this latch, and tearDown opens it too, to let slow.mp3 finish its
	 * body.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Runs server handlers on pooled threads, so a stalled slow.mp3 response does not block other
	 * requests.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;
	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		new Random(7).nextBytes(audio);
		// Port 0 lets the OS choose a free port on the loopback address; base reads the port back
		// after start.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.setExecutor(executor);
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Storage must report as mounted for a download to start a job; one test unmounts it to
		// check the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Opens the latch first so that a handler waiting on slow.mp3 returns before the server
		// stops with zero delay and its threads are interrupted.
		release.countDown();
		server.stop(0);
		executor.shutdownNow();
	}

	/** a.mp3 is audio, page.mp3 is an HTML page, slow.mp3 stalls mid-body until released, anything else is 404. */
	private void serve(HttpExchange ex) throws IOException {
		final String path = ex.getRequestURI().getPath();
		final boolean found = path.equals("/a.mp3") || path.equals("/page.mp3") || path.equals("/slow.mp3");
		// page.mp3 gets a 200 status but an HTML content type; the service still has to end it as
		// ERROR.
		ex.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
		// A length of -1 means no body. It is used for 404s and for HEAD requests, and a HEAD
		// request for a known path still gets a 200.
		ex.sendResponseHeaders(found ? 200 : 404, !found || "HEAD".equals(ex.getRequestMethod()) ? -1 : audio.length);
		if (found && !"HEAD".equals(ex.getRequestMethod())) {
			final OutputStream out = ex.getResponseBody();
			int sent = 0;
			// slow.mp3 writes 100 bytes, flushes them so the client receives them, and signals
			// stalled. It then blocks for up to 20 seconds on release before writing the remaining
			// 19900 bytes.
			if (path.equals("/slow.mp3")) {
				out.write(audio, 0, sent = 100);
				out.flush();
				stalled.countDown();
				try {
					release.await(20, SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag, which shutdownNow sets when it interrupts this
					// handler thread.
					Thread.currentThread().interrupt();
				}
			}
			// For other paths sent is still 0, so the whole array goes out in one write.
			out.write(audio, sent, audio.length - sent);
		}
		ex.close();
	}

	private void start(Intent intent) {
		service.onStartCommand(intent, 0, 1);
	}

	private Intent command(String action, String uri) {
		// Builds an explicit intent for an AudioCache action with the URI in the FROM_URI extra;
		// for example, DOWNLOAD gives the action ending AudioCache.action.DOWNLOAD.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	private Intent next(Class<?> type) {
		// Takes the next queued startService intent and fails if it targets another class; if the
		// queue is empty, intent is null and the next line throws.
		final Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void idle() {
		// Runs everything posted to the main looper, so work the services post there finishes
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private FileDownloader downloader() {
		return Robolectric.buildService(FileDownloader.class).create().get();
	}

	private Intent save() {
		// Runs the queued AudioCacheSaver job on a new saver instance on the test thread, then
		// returns its intent so the caller can check extras.
		final Intent intent = next(AudioCacheSaver.class);
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
		idle();
		return intent;
	}

	private Intent load() {
		final Intent intent = next(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
		idle();
		return intent;
	}

	/** Broadcasts sent with this action; short names are AudioCache ones. */
	private List<Intent> sent(String action) {
		final List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// A name containing a dot is a full suffix, such as
			// FileDownloader.broadcast.CANCELLED. A short name such as ERROR becomes
			// AudioCache.broadcast.ERROR.
			if ((action.contains(".") ? P + action : P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * The job's TO_PATH lies in the cache directory and keeps the .mp3 extension, and the file
	 * matches the served bytes. A second DOWNLOAD for the cached URI starts no job and answers
	 * ALREADY_IN_CACHE with the same path.
	 */
	@Test
	public void downloadsIntoTheCacheThenReportsItCached() throws IOException {
		final String uri = base + "a.mp3";
		start(command("DOWNLOAD", uri));
		final Intent job = next(FileDownloader.class);
		final String path = job.getStringExtra(P + "extra.TO_PATH");
		assertEquals(service.getDirectory(), new File(path).getParent());
		assertTrue(path.endsWith(".mp3"));
		downloader().onHandleIntent(job);
		idle();
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.getItem(uri).flag);
		assertEquals(path, sent("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));

		start(command("DOWNLOAD", uri));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(path, sent("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
	}

	/**
	 * page.mp3 (a 200 with HTML) and gone.mp3 (a 404) each end as ERROR, with one ERROR broadcast
	 * and no file left at TO_PATH. Broadcasts are cleared on each pass so the count is per URI.
	 */
	@Test
	public void refusedOrMissingDownloadsAreErrorsAndUnmountedStorageStartsNothing() {
		for (String name : new String[] {"page.mp3", "gone.mp3"}) {
			final String uri = base + name;
			shadowOf(app).clearBroadcastIntents();
			start(command("DOWNLOAD", uri));
			final Intent job = next(FileDownloader.class);
			downloader().onHandleIntent(job);
			idle();
			assertEquals(name, DownloadStatus.ERROR, service.getStatus(uri));
			assertEquals(name, 1, sent("ERROR").size());
			assertFalse(name, new File(job.getStringExtra(P + "extra.TO_PATH")).exists());
		}
		// With storage unmounted, download returns false and queues no job.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(service.download(base + "a.mp3", false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		final String uri = base + "slow.mp3";
		start(command("DOWNLOAD", uri));
		final Intent job = next(FileDownloader.class);
		final FileDownloader downloader = downloader();
		// The download runs on its own thread because slow.mp3 holds back the rest of the body
		// until the latch opens.
		final Thread worker = new Thread(() -> downloader.onHandleIntent(job));
		worker.start();
		// Waits for the first 100 bytes, so the download is under way and its status is
		// DOWNLOADING before the cancel.
		assertTrue(stalled.await(20, SECONDS));
		idle();
		assertEquals(DownloadStatus.DOWNLOADING, service.getStatus(uri));
		// cancelDownload queues another FileDownloader intent. It is handed to the same downloader
		// instance's onStartCommand while the worker thread is still blocked mid-body.
		service.cancelDownload(uri);
		downloader.onStartCommand(next(FileDownloader.class), 0, 2);
		// Lets the server finish the body so the worker can return within the 20-second join.
		release.countDown();
		worker.join(20000);
		assertFalse(worker.isAlive());
		idle();
		// The cancel is reported by FileDownloader's own broadcast, the status becomes CANCELLED,
		// and the partial file is removed.
		assertEquals(1, sent("FileDownloader.broadcast.CANCELLED").size());
		assertEquals(DownloadStatus.CANCELLED, service.getStatus(uri));
		assertFalse(new File(job.getStringExtra(P + "extra.TO_PATH")).exists());
	}

	@Test
	public void deleteRemovesTheFileOrOnlyResetsAGoneOne() throws IOException {
		// Makes any AsyncTask the service starts run at once on the calling thread, so the delete
		// completes before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final String uri = base + "a.mp3";
		final File file = new File(service.getDirectory(), "a.mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), audio);
		// The first pass deletes an existing file. The second finds it already gone: it still
		// clears the flag and resets the status to READY, but sends no DELETED broadcast.
		for (boolean present : new boolean[] {true, false}) {
			shadowOf(app).clearBroadcastIntents();
			service.setPath(uri, file.getPath());
			service.setFlag(uri, true);
			service.setStatus(uri, DownloadStatus.DOWNLOADED);
			start(command("DELETE", uri));
			idle();
			assertFalse(file.exists());
			assertFalse(service.getItem(uri).flag);
			assertEquals(DownloadStatus.READY, service.getStatus(uri));
			assertEquals(present ? 1 : 0, sent("DELETED").size());
		}
	}

	/**
	 * SAVE_CACHE stores path, flag, position and status. The entry is then changed, and LOAD_CACHE
	 * restores the saved values.
	 */
	@Test
	public void savedCacheLoadsBackAndQueuedLoadSavesFirst() {
		final String uri = base + "a.mp3";
		service.setPath(uri, "/music/a.mp3");
		service.setFlag(uri, true);
		service.setPositionAndStatus(uri, 42, DownloadStatus.DOWNLOADED);
		start(new Intent(P + "AudioCache.action.SAVE_CACHE"));
		save();
		assertEquals(CACHE_FILE, sent("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
		service.setFlag(uri, false);
		service.setPositionAndStatus(uri, 0, DownloadStatus.ERROR);
		start(new Intent(P + "AudioCache.action.LOAD_CACHE"));
		load();
		assertEquals(CACHE_FILE, sent("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
		final CacheItem item = service.getItem(uri);
		assertEquals("/music/a.mp3", item.path);
		assertTrue(item.flag);
		assertEquals(42, item.position);
		assertEquals(DownloadStatus.DOWNLOADED, item.status);

		// queueLoad makes the saver run first on the default cache file, which gives a second
		// SAVED. The load of other.dat follows; that file was never written, and the load sends
		// one ERROR broadcast.
		service.queueLoad("other.dat");
		assertEquals(CACHE_FILE, save().getStringExtra(P + "extra.FILENAME"));
		assertEquals(2, sent("SAVED").size());
		assertEquals("other.dat", load().getStringExtra(P + "extra.FILENAME"));
		assertEquals(1, sent("ERROR").size());
	}

	/**
	 * Calls go through the binder's service. An unknown URI gives NONE, an empty path and no item.
	 * Two setStatus calls give exactly two STATUS_CHANGE broadcasts, so the save and load in
	 * between send none.
	 */
	@Test
	public void boundServiceAnswersFromTheCacheAndReportsStatusChanges() {
		final AudioCacheService bound = ((ServiceBinder) service.onBind(new Intent())).getService();
		final String uri = base + "a.mp3";
		assertEquals(DownloadStatus.NONE, bound.getStatus(uri));
		assertEquals("", bound.getFilePath(uri));
		assertFalse(bound.hasItem(uri));
		bound.setStatus(uri, DownloadStatus.QUEUED);
		assertEquals(DownloadStatus.QUEUED, bound.getStatus(uri));
		start(new Intent(P + "AudioCache.action.SAVE_CACHE"));
		save();
		start(new Intent(P + "AudioCache.action.LOAD_CACHE"));
		load();
		bound.setStatus(uri, DownloadStatus.READY);
		final List<Intent> changes = sent("STATUS_CHANGE");
		assertEquals(2, changes.size());
		assertEquals("QUEUED", changes.get(0).getStringExtra(P + "extra.STATUS"));
		assertEquals("READY", changes.get(1).getStringExtra(P + "extra.STATUS"));
		assertEquals(uri, changes.get(1).getStringExtra(P + "extra.FILE"));
	}

	private boolean wifiOrEthernet(NetworkInfo info) {
		// Makes info the active network on the shadow ConnectivityManager, then asks NetworkUtils
		// about it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		return NetworkUtils.isWifiOrEthernetConnected(app);
	}

	private static NetworkInfo network(int type, boolean connected, boolean roaming) {
		// Keeps the detailed state and the plain state in agreement, both connected or both
		// disconnected; subtype 0 and available true.
		final NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		info.setRoaming(roaming);
		return info;
	}

	/**
	 * An absolute URL is returned unchanged, a relative one resolves against the playlist URL's
	 * directory, and null gives an empty string. Only a connected, non-roaming Wi-Fi or Ethernet
	 * network passes, and reachability follows the server's 200 or 404.
	 */
	@Test
	public void networkUtilsResolveUrlsAndCheckConnections() {
		assertEquals(base + "a.mp3", NetworkUtils.resolveUrl(base + "a.mp3", "http://other.example/"));
		assertEquals("http://host.example/dir/b.mp3", NetworkUtils.resolveUrl("b.mp3", "http://host.example/dir/list.m3u"));
		assertEquals("", NetworkUtils.resolveUrl(null, base));
		assertTrue(wifiOrEthernet(network(ConnectivityManager.TYPE_WIFI, true, false)));
		assertTrue(wifiOrEthernet(network(ConnectivityManager.TYPE_ETHERNET, true, false)));
		assertFalse(wifiOrEthernet(network(ConnectivityManager.TYPE_MOBILE, true, false)));
		assertFalse(wifiOrEthernet(network(ConnectivityManager.TYPE_WIFI, true, true)));
		assertFalse(wifiOrEthernet(network(ConnectivityManager.TYPE_WIFI, false, false)));
		assertFalse(wifiOrEthernet(null));
		assertTrue(NetworkUtils.isUrlReachable(base + "a.mp3"));
		assertFalse(NetworkUtils.isUrlReachable(base + "gone.mp3"));
	}
}
