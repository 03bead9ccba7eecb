/*
 * Runs three kinds of InfoTask and checks the one object each hands to its DownloaderListener.
 * MetadataFetcher reads a page served by a local HttpServer, while AssetTrackInfoLoader and
 * StreamInfoTask read tags registered on the shadow MediaMetadataRetriever. The server's handler
 * counts down `entered`, then waits on `release` before answering with `page`, which lets one test
 * hold a request in flight. `run` executes a task, waits for its background work and idles the
 * main looper so the report lands in `results`.
 */
package com.velteno.mantraallgod;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

	private HttpServer server;
	private String page;
	private final CountDownLatch entered = new CountDownLatch(1);
	/**
	 * Count 0, so the handler's wait returns at once; only the cancellation test replaces it with
	 * a count of 1 before its request.
	 */
	private CountDownLatch release = new CountDownLatch(0);
	private final List<Object> results = new ArrayList<>();
	private final MetadataFetcher.DownloaderListener listener = new MetadataFetcher.DownloaderListener() {
		@Override
		public void onDownloaderTaskComplete(Object result) {
			results.add(result);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free loopback port, which getAddress reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Contexts match by path prefix, so only paths starting with /7.html get this page; any
		// other path gets the server's 404.
		server.createContext("/7.html", exchange -> {
			entered.countDown();
			try {
				// Waits at most 10 s, then answers anyway.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Read when the request arrives, so a test sets page before running its task.
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Runs the task as a screen does, waits for its work and delivers its report. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private Object run(InfoTask task, Object[] params) throws Exception {
		results.clear();
		task.execute(params);
		// get waits up to 10 s for the background result; the listener is reached through the main
		// looper, so idling is needed before results holds the report.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void liveStreamGivesServerStatistics() throws Exception {
		// The figures after the body tag map as the assertions below show: 12 current, 1 status,
		// 40 peak, 500 maximum, 9 unique, 128 bitrate, and all remaining text, comma included, as
		// the song title.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "12,1,40,500,9,128,Om Namah, Shivaya</body></html>";
		StreamMetadata metadata = (StreamMetadata) run(new MetadataFetcher(listener), new String[] { streamUrl() });
		assertEquals(1, metadata.getStreamStatus());
		assertEquals(12, metadata.getCurrentListeners());
		assertEquals(9, metadata.getUniqueListeners());
		assertEquals(40, metadata.getPeakListeners());
		assertEquals(500, metadata.getMaxListeners());
		assertEquals(128, metadata.getBitrate());
		assertEquals("Om Namah, Shivaya", metadata.getSongTitle());
	}

	@Test
	public void garbageGivesEmptyAndDownServerGivesNull() throws Exception {
		page = "<html><body>It works!</body></html>";
		// Text without figures yields the shared empty instance, not a new object.
		assertSame(StreamMetadata.empty(), run(new MetadataFetcher(listener), new String[] { streamUrl() }));
		page = "<html><body>a,1,2,3,4,5,song</body></html>";
		// A non-numeric first field also yields the empty instance.
		assertSame(StreamMetadata.empty(), run(new MetadataFetcher(listener), new String[] { streamUrl() }));
		String url = streamUrl();
		// With the server down the report is null, which keeps it apart from the empty result of
		// an unreadable page.
		server.stop(0);
		assertNull(run(new MetadataFetcher(listener), new String[] { url }));
	}

	@Test
	public void assetGivesArtistAlbumYear() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, file.length());
		// Keyed on the same descriptor, offset and length as afd, so the shadow retriever finds
		// these tags when the loader hands it that descriptor.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Anuradha");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Mantras");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2012");
		TrackInfo info = (TrackInfo) run(new AssetTrackInfoLoader(listener), new AssetFileDescriptor[] { afd });
		assertEquals("Anuradha", info.getArtist());
		assertEquals("Mantras", info.getAlbum());
		assertEquals("2012", info.getYear());
	}

	@Test
	public void remoteFileGivesTagsOrNullWhenUnreadable() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/om.mp3";
		// Tags are keyed on the URL string; this path has no handler on the server, so the values
		// come only from the shadow retriever.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Jagjit");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Bhajans");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");
		TrackInfo info = (TrackInfo) run(new StreamInfoTask(listener), new String[] { url });
		assertEquals("Jagjit", info.getArtist());
		assertEquals("Bhajans", info.getAlbum());
		assertEquals("1999", info.getYear());

		String broken = url + "?broken";
		// The shadow retriever throws for this source, and the task reports null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
				new IllegalArgumentException("unsupported"));
		assertNull(run(new StreamInfoTask(listener), new String[] { broken }));
	}

	@Test
	public void cancelledTaskReportsNothing() throws Exception {
		page = "<body>1,1,1,1,1,64,x</body>";
		// Holds the handler until released, so the request stays open while the task is cancelled.
		release = new CountDownLatch(1);
		final List<Object> cancelledResults = new ArrayList<>();
		InfoTask<String> task = new MetadataFetcher(new MetadataFetcher.DownloaderListener() {
			@Override
			public void onDownloaderTaskComplete(Object result) {
				cancelledResults.add(result);
			}
		});
		task.execute(streamUrl());
		// Cancels only once the request is inside the handler, so the cancel falls during the
		// download.
		assertTrue(entered.await(10, TimeUnit.SECONDS));
		task.cancel(true);
		release.countDown();
		// Tasks run one at a time: once the next one is done, the cancelled one has finished too.
		run(new MetadataFetcher(listener), new String[] { streamUrl() });
		// The cancelled task made no report at all, not even null.
		assertTrue(cancelledResults.isEmpty());
	}
}
