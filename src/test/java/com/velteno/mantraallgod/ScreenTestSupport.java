package com.velteno.mantraallgod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The host's part for screen tests: a bound AudioService, the started services run, media, a local server. */
public class ScreenTestSupport {
	public static final String P = "com.velteno.mantraallgod.";
	public final Application app = RuntimeEnvironment.getApplication();
	/** The AudioService every screen binds to and sends its commands to. */
	public final AudioService audio;
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;
	private HttpServer server;

	/** Binds screens to a real AudioService; the host's decoder plays each shipped asset for 10 s; storage is mounted. */
	public ScreenTestSupport() {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		media("asset", 10000);
		ServiceController<AudioService> c = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create();
		running.put(AudioService.class.getName(), c);
		audio = c.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(c.getIntent()));
	}

	/** The host's decoder plays this data source (URL or "asset") for millis. */
	public static void media(String source, int millis) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(millis, 0));
	}

	/** Starts a screen as the launcher does and runs what it asked for. */
	public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return c;
	}

	/** Runs the main looper and hands each service intent to the running instance of its class until all is quiet. */
	@SuppressWarnings("unchecked")
	public void settle() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = running.get(name);
			try {
				if (c == null)
					running.put(name, c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			c.withIntent(intent).startCommand(0, ++startId);
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle(); // a worker thread's queue
		}
	}

	/** Waits at most 10 s for background work (tasks, downloads) until done holds, settling meanwhile. */
	public void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			settle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets millis of playing time pass on the main looper. */
	public void play(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		settle();
	}

	/** Serves body at path from a server on 127.0.0.1; returns its URL. */
	public String serve(String path, byte[] body) {
		try {
			if (server == null) {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				server.start();
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return base() + path;
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Saves folder's playlist file ("Audio69675" -> Audio69675_playlist.json) from its arrays, URLs on the local server. */
	public Playlist savePlaylist(String folder) throws Exception {
		serve("/", new byte[0]);
		String[][] arrays = new String[4][];
		String[] kinds = { "files", "titles", "descriptions", "types" };
		for (int i = 0; i < 4; i++)
			arrays[i] = app.getResources().getStringArray(app.getResources().getIdentifier(folder + "_track_" + kinds[i], "array", app.getPackageName()));
		for (int i = 0; i < arrays[0].length; i++)
			arrays[0][i] = arrays[0][i].replace("http://localhost:8000", base());
		String name = folder + "/playlist_491596_325493_" + folder.substring(5);
		Playlist list = new Playlist.PlaylistExpander(name, name).setTrackDetails(arrays[0], arrays[1], arrays[2], arrays[3]).build();
		new Playlist.PlaylistLoader(list).save(app, folder + "_playlist.json");
		return list;
	}

	/** What each row of the list shows: its texts joined by spaces. */
	public static List<String> rows(ListView list) {
		View root = list.getRootView(); // laid out again, as the next frame would
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(texts(list.getChildAt(i)).trim());
		return rows;
	}

	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + " ";
		String s = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s += texts(((ViewGroup) view).getChildAt(i));
		return s;
	}

	/** Long-presses row position, opens its real context menu and picks title (null: picks none); returns the menu's items. */
	public static List<String> contextMenu(ListView list, int position, String title) {
		rows(list);
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			items.add(((android.view.MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		if (title != null)
			shadowOf(menu).clickOnItem(items.indexOf(title));
		shadowOf(Looper.getMainLooper()).idle();
		return items;
	}

	public void close() {
		if (server != null)
			server.stop(0);
	}
}
