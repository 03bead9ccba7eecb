/*
 * Tests AudioCacheService by sending it start intents and watching the broadcasts it sends back,
 * with a local HttpServer serving a fixed 20000-byte body. setUp fills the body, starts the server
 * on a free port and creates the service. Each test calls start() to deliver an action; await()
 * then repeatedly idles the main looper, runs any services the cache service started through
 * host(), and scans the broadcast list for the wanted reply. Paths ending in .mp3 are served as
 * audio and others as HTML, and paths starting with /slow stall halfway until the release latch
 * opens.
 */
package com.velteno.mantraallgod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService driven by its start intents; the services it starts are run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix shared by the action, extra and broadcast names.
	 */
	private static final String P = "com.velteno.mantraallgod.";
	/**
	 * Body served for every path; setUp sets each byte to i cast to byte, so the pattern repeats
	 * every 256 bytes and assertArrayEquals catches a misplaced or missing chunk.
	 */
	private static final byte[] AUDIO = new byte[20000];
	/**
	 * Holds /slow responses after their first half; tearDown opens it so no handler thread is left
	 * waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Services started by the cache service, one controller per class name, reused by host().
	 */
	private final Map<String, ServiceController<? extends Service>> hosted = new HashMap<>();
	private Application app;
	private HttpServer server;
	private String base;
	private AudioCacheService service;
	private ServiceController<AudioCacheService> controller;
	/**
	 * Counter giving every startCommand a new start id, shared by start() and host().
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which base then records for building URIs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The service is created but not started; each start() delivers one command to this same
		// instance.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private void serve(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		try (OutputStream out = exchange.getResponseBody()) {
			// Only .mp3 paths get audio/mpeg; any other path is answered as text/html, which the
			// HTML test relies on.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			// A length of 0 makes HttpServer send the body chunked with no fixed length, so it can
			// be written in two parts.
			exchange.sendResponseHeaders(200, 0);
			out.write(AUDIO, 0, 10000);
			// The first 10000 bytes are flushed before a /slow path waits up to 10 s on release,
			// so the client is seen downloading while the rest is held back.
			out.flush();
			if (path.startsWith("/slow")) {
				release.await(10, TimeUnit.SECONDS);
			}
			out.write(AUDIO, 10000, 10000);
		} catch (Exception e) {
			// the client went away
		}
	}

	private void start(String action, String extra, String value) {
		// start("DOWNLOAD", "FROM_URI", uri) sends action
		// com.velteno.mantraallgod.AudioCache.action.DOWNLOAD with extra
		// com.velteno.mantraallgod.extra.FROM_URI set to uri.
		Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/** Starts the services AudioCacheService asked for, keeping one running instance per class. */
	@SuppressWarnings("unchecked")
	private void host() throws Exception {
		Intent intent;
		// Drains the queue of started-service intents kept by the shadow application, delivering
		// each to a service of the named class.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = hosted.get(name);
			// A class seen for the first time is loaded by name and created; later intents go to
			// that same instance, as to a service that is already running.
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
				hosted.put(name, c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private List<Intent> sent() {
		return shadowOf(app).getBroadcastIntents();
	}

	/** Runs the main looper and the started services until an AudioCache broadcast arrives. */
	private Intent await(String action) throws Exception {
		// Polls for up to 10 s; each round runs posted main-thread work, then services started
		// meanwhile, then scans every broadcast so far.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			host();
			// The scan covers all broadcasts since the last clear, so an earlier reply with the
			// same action also matches; tests clear the list before expecting a second one.
			for (Intent intent : sent()) {
				if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
					return intent;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + action + " broadcast");
	}

	private int indexOf(String action) {
		// Returns the first match's position or -1, so tests can check order, such as DOWNLOADING
		// before DOWNLOADED.
		for (int i = 0; i < sent().size(); i++) {
			if ((P + "AudioCache.broadcast." + action).equals(sent().get(i).getAction())) {
				return i;
			}
		}
		return -1;
	}

	private String download(String name) throws Exception {
		String uri = base + name;
		start("DOWNLOAD", "FROM_URI", uri);
		await("DOWNLOADED");
		return uri;
	}

	@Test
	public void downloadLandsInCacheFolderThenAnswersAlreadyInCache() throws Exception {
		String uri = download("om.mp3");

		// The file must sit in the cache folder and hold all 20000 bytes, both halves of the
		// served body.
		File file = new File(service.getPath(uri));
		assertEquals(new File(service.getCacheFolder()), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
		assertTrue(indexOf("DOWNLOADING") >= 0 && indexOf("DOWNLOADING") < indexOf("DOWNLOADED"));
		assertEquals(file.getPath(), sent().get(indexOf("DOWNLOADED")).getStringExtra(P + "extra.TO_PATH"));

		// A second download of the same URI answers ALREADY_IN_CACHE with the same path and leaves
		// the status READY.
		start("DOWNLOAD", "FROM_URI", uri);
		Intent already = await("ALREADY_IN_CACHE");
		assertEquals(file.getPath(), already.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, service.getStatus(uri));
	}

	@Test
	public void htmlAnswerIsRefusedWithError() throws Exception {
		// No .mp3 ending, so the server answers text/html.
		String uri = base + "page";
		start("DOWNLOAD", "FROM_URI", uri);

		Intent error = await("ERROR");
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
		// Refused content leaves no file at the path the service would have used.
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getPath(uri)).exists());
	}

	@Test
	public void cancelDownloadWhileRunningEndsCancelled() throws Exception {
		String uri = base + "slow.mp3";
		start("DOWNLOAD", "FROM_URI", uri);
		// Waiting for DOWNLOADING makes the cancel hit a running transfer, held by the server
		// after 10000 bytes.
		await("DOWNLOADING");

		service.cancelDownload(uri);
		// Started services run before the latch opens, so the rest of the body only arrives after
		// the cancel is in place.
		host();
		release.countDown();
		long end = System.currentTimeMillis() + 10000;
		// Polls up to 10 s for CANCELLED, idling the main looper each round so the service's
		// posted work runs.
		while (service.getStatus(uri) != CacheItem.Status.CANCELLED && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		// No DOWNLOADED broadcast may have been sent for the cancelled transfer.
		assertEquals(-1, indexOf("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = download("om.mp3");
		File file = new File(service.getPath(uri));

		start("DELETE", "FROM_URI", uri);
		Intent deleted = await("DELETED");
		// DELETED carries the URI, and the status afterwards is READY, not DOWNLOADED.
		assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.Status.READY, service.getStatus(uri));
	}

	@Test
	public void savedCacheLoadsBackAndRequestCacheSwitchesFiles() throws Exception {
		String uri = download("om.mp3");
		String path = service.getPath(uri);
		start("SAVE_CACHE", "FILENAME", "a.dat");
		assertEquals("a.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
		// Added after the save, this entry must be gone once LOAD_CACHE runs, so loading replaces
		// the entries instead of merging them.
		service.setStatus(base + "other.mp3", CacheItem.Status.QUEUED);

		start("LOAD_CACHE", "FILENAME", "a.dat");
		await("LOADED");
		assertFalse(service.contains(base + "other.mp3"));
		assertTrue(service.isCached(uri));
		assertEquals(path, service.getPath(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));

		// switching saves a.dat first, then loads b.dat, which does not exist yet
		service.setStatus(uri, CacheItem.Status.READY);
		// Cleared so await() cannot match the SAVED and LOADED replies for a.dat sent above.
		shadowOf(app).clearBroadcastIntents();
		service.requestCache("b.dat");
		assertEquals("a.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
		assertEquals("b.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
		// b.dat did not exist, so after loading it the URI is no longer known.
		assertFalse(service.contains(uri));

		// Cleared again, otherwise a LOADED reply already in the list would end the wait before
		// the load of a.dat.
		shadowOf(app).clearBroadcastIntents();
		service.requestCache("a.dat");
		assertEquals("a.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
		// Reloading a.dat brings back the READY status and the same path written during the
		// switch.
		assertEquals(CacheItem.Status.READY, service.getStatus(uri));
		assertEquals(path, service.getPath(uri));
	}
}
