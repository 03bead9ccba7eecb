package com.velteno.mantraallgod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * The service's action names, such as RINGTONE_SET and ERROR, and the extra keys it reads are
	 * this prefix plus a suffix.
	 */
	private static final String PREFIX = "com.velteno.mantraallgod.SetRingtoneService.";

	/** Stands in for the device's media provider (the host's part): keeps the rows and a file for each. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Keyed by the full row URI that insert returns; each value is a copy, so later changes to
		 * the caller's ContentValues don't reach it.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values)
		{
			// Ids count up from 1 by row count: the first insert into .../audio/media returns
			// .../audio/media/1, the second .../audio/media/2.
			Uri entry = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(entry, new ContentValues(values));
			return entry;
		}
		@Override public int update(Uri uri, ContentValues values, String where, String[] args)
		{
			// Merges into a row that insert already made, such as a later change to IS_PENDING,
			// and reports one row changed.
			rows.get(uri).putAll(values);
			return 1;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// Only URIs handed out by insert have a backing file; any other URI fails here.
			if (!rows.containsKey(uri))
				throw new FileNotFoundException(uri.toString());
			// Row .../5 maps to cacheDir/media5, so writes by the service and reads by the test
			// through the resolver meet the same file; mode strings such as "w" or "r" are parsed
			// into open flags.
			File file = new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public String getType(Uri uri) { return null; }
	}

	private Application app;
	private MediaProvider media;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** A track of the Audio69675 screen's arrays. */
	private AudioItem track(int index)
	{
		return new AudioItem(app.getResources().getStringArray(R.array.Audio69675_track_files)[index],
			app.getResources().getStringArray(R.array.Audio69675_track_titles)[index], "",
			app.getResources().getStringArray(R.array.Audio69675_track_types)[index]);
	}

	/** Starts the service as the screens do and returns its broadcast. */
	private Intent start(AudioItem item, int type)
	{
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio69675");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Idles every looper so that work the service runs off the main thread finishes, then
		// idles the main looper again to run anything that work posted to it.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The newest broadcast is this call's outcome; broadcasts from earlier calls in the same
		// test stay in the list.
		return sent.get(sent.size() - 1);
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies until the end of the stream, then closes it so the provider's file descriptor is
		// released.
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void eachTypeEndsWithTheTrackAsItsDefaultSound() throws IOException
	{
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM };
		String[] names = { "ringtone", "notification sound", "alarm sound" };
		// i % 2 picks tracks 0, 1, 0, so each type is set from a different track than the type
		// before it.
		for (int i = 0; i < types.length; i++)
		{
			assertEquals(PREFIX + "RINGTONE_SET", start(track(i % 2), types[i]).getAction());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			ContentValues row = media.rows.get(sound);
			assertEquals(true, row.getAsBoolean(flags[i]));
			// IS_PENDING back at 0 shows the row was finished after its bytes were written.
			assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
			// The provider's file must equal the asset byte for byte; for i = 1 that is the second
			// track of Audio69675.
			assertArrayEquals(read(app.getAssets().open("Audio69675/" + track(i % 2).getUri())),
				read(app.getContentResolver().openInputStream(sound)));
			assertEquals(track(i % 2).getTitle() + " is now your " + names[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void audioThatCannotBeOpenedEndsInErrorAndKeepsTheDefault()
	{
		// A prior default is set first so the test can tell that the failure left it untouched.
		Uri before = Uri.parse("content://media/internal/audio/media/7");
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, before);
		Intent sent = start(new AudioItem("missing.ogg", "Missing", "", "asset"), RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", sent.getAction());
		String message = sent.getStringExtra("com.velteno.mantraallgod.extra.ERROR_MESSAGE");
		assertEquals("Unable to set the alarm sound: Missing could not be opened", message);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// An empty map means no media row was inserted for the track that failed.
		assertTrue(media.rows.isEmpty());
	}

	@Test
	public void remoteTrackIsDownloaded() throws IOException
	{
		byte[] audio = read(app.getAssets().open("Audio69675/" + track(1).getUri()));
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote_tone.ogg", exchange -> {
			exchange.sendResponseHeaders(200, audio.length);
			exchange.getResponseBody().write(audio);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote_tone.ogg";
			Intent sent = start(new AudioItem(url, "Remote tone", "", "remote"), RingtoneManager.TYPE_NOTIFICATION);
			assertEquals(PREFIX + "RINGTONE_SET", sent.getAction());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
			// The row's display name is expected to be the last path segment of the URL.
			assertEquals("remote_tone.ogg", media.rows.get(sound).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertArrayEquals(audio, read(app.getContentResolver().openInputStream(sound)));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
