package com.velteno.mantraallgod;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The host's part in screen tests. */
public class ScreenTestSupport {
	public static final String P = "com.velteno.mantraallgod.";
	public final android.app.Application app = RuntimeEnvironment.getApplication();
	/** The AudioService screens bind to. */
	public final AudioService audio;
	private final Map<String, ServiceController<? extends Service>> running = new java.util.HashMap<>();
	private int startId;
	private HttpServer server;

	/** Storage is mounted; the decoder plays each asset for 10 s. */
	public ScreenTestSupport() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ServiceController<AudioService> c = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create();
		running.put(AudioService.class.getName(), c);
		audio = c.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioService.class), audio.onBind(c.getIntent()));
	}

	/** Starts a screen from its launcher intent and runs what it asks for. */
	public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		ActivityController<T> c = Robolectric.buildActivity(screen, launcher(screen)).setup();
		settle();
		return c;
	}

	private Intent launcher(Class<? extends Activity> screen) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
	}

	/** Starts a screen and leaves it before its connection to the playback service is delivered; returns the bindings still held. */
	public List<android.content.ServiceConnection> leaveBeforeConnected(Class<? extends Activity> screen) {
		Robolectric.buildActivity(screen, launcher(screen)).create().start().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getBoundServiceConnections();
	}

	/** Leaves the screen, then lets two blink intervals pass: whether view, blinking before, still changes. */
	public boolean blinksAfterLeaving(ActivityController<?> screen, View view) {
		screen.pause().stop().destroy();
		play(BlinkController.INTERVAL_MILLIS);
		int shown = view.getVisibility();
		play(BlinkController.INTERVAL_MILLIS);
		return view.getVisibility() != shown;
	}

	/** Runs the main looper and hands each started intent to the running service of its class, until all is quiet. */
	public void settle() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = running.get(name);
			if (c == null)
				running.put(name, c = Robolectric.buildService((Class<? extends Service>) ReflectionHelpers.loadClass(app.getClassLoader(), name)).create());
			c.withIntent(intent).startCommand(0, ++startId);
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle(); // an IntentService's worker
		}
	}

	/** Settles until done holds (background tasks, downloads), 10 s at most. */
	public void await(java.util.function.BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); settle()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets millis of playing time pass. */
	public void play(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		settle();
	}

	/** Serves body at path on 127.0.0.1; returns its URL. */
	public String serve(String path, byte[] body) throws java.io.IOException {
		if (server == null) {
			server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Saves folder's playlist file from its arrays, URLs on the local server. */
	public Playlist savePlaylist(String folder) throws Exception {
		String base = serve("/", new byte[0]).replaceAll("/$", "");
		String[][] arrays = new String[4][];
		for (int i = 0; i < 4; i++)
			arrays[i] = app.getResources().getStringArray(app.getResources().getIdentifier(folder + "_track_"
					+ "files titles descriptions types".split(" ")[i], "array", app.getPackageName()));
		for (int i = 0; i < arrays[0].length; i++)
			arrays[0][i] = arrays[0][i].replace("http://localhost:8000", base);
		String name = folder + "/playlist_491596_325493_" + folder.substring(5);
		Playlist list = new Playlist.PlaylistExpander(name, name).setTrackDetails(arrays[0], arrays[1], arrays[2], arrays[3]).build();
		new Playlist.PlaylistLoader(list).save(app, folder + "_playlist.json");
		return list;
	}

	/** The title each row of the list shows. */
	public static List<String> rows(ListView list) {
		View root = list.getRootView(); // laid out as the next frame would
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return rows;
	}

	/** Taps a row of the list, then settles. */
	public void tap(ListView list, int position) {
		rows(list);
		shadowOf(list).performItemClick(position);
		settle();
	}

	/** Clicks the screen's view id, which must handle it, then settles. */
	public void click(Activity screen, int id) {
		if (!screen.findViewById(id).performClick())
			throw new AssertionError("the click was not handled");
		settle();
	}

	/** Picks item id (in a submenu too) in the screen's options menu, then settles. */
	public void select(Activity screen, int id) {
		optionsMenu(screen).performIdentifierAction(id, 0);
		settle();
	}

	/** An app that takes a text share, labelled name (package com.example.name), installed on the host. */
	public void addShareTarget(String name) {
		String packageName = "com.example." + name.toLowerCase();
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Send";
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.nonLocalizedLabel = name;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	/** The text of the share the app sent last. */
	public String shared() {
		Intent sent = shadowOf(app).getNextStartedActivity();
		if (sent == null || !Intent.ACTION_SEND.equals(sent.getAction()))
			throw new AssertionError("no share sent: " + sent);
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Long-presses a row, picks title (null: none) in its context menu; returns the menu's items. */
	public static List<String> contextMenu(ListView list, int position, String title) {
		rows(list);
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			items.add(((android.view.MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		if (title != null)
			shadowOf(menu).clickOnItem(items.indexOf(title));
		shadowOf(Looper.getMainLooper()).idle();
		return items;
	}

	/** The window's options menu (action bar and overflow). */
	public static Menu optionsMenu(Activity activity) {
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, android.view.Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return panel == null ? null : ReflectionHelpers.getField(panel, "menu");
	}

	/** Android's managed dialogs, prepared at each show and kept across a rotation, which ShadowActivity replaces (robolectric.properties). */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@org.robolectric.annotation.RealObject
		Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Dialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Dialogs.class, activity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface Dialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	public void close() {
		if (server != null)
			server.stop(0);
	}
}
