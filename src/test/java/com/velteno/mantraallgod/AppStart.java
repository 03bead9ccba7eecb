/*
 * Launches every activity in this app's package that answers the launcher intent, one after
 * another on one ScreenTestSupport host. For each one it prints the title, the list rows and the
 * visible named controls. It then draws the decor view into a bitmap and writes that as a PNG
 * under target. find and controls both walk the view tree depth first. controls skips the list,
 * whose rows are printed on their own.
 */
package com.velteno.mantraallgod;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches each launcher activity of the manifest as its user does, with Robolectric as
 * the host, prints what each screen shows and writes its screenshot to target/&lt;screen&gt;.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		ScreenTestSupport host = new ScreenTestSupport();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// The resolved activity name is the fully qualified class name from the manifest, so
			// Class.forName can load it; the cast to an Activity class is unchecked.
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			Activity activity = host.launch(screen).get();
			View decor = activity.getWindow().getDecorView();
			// The action bar's title is used when the screen has an action bar; otherwise the
			// activity's own title is used.
			CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
			System.out.println(screen.getSimpleName() + ": \"" + title + "\"");
			ListView list = find(decor, ListView.class);
			if (list != null)
				for (String row : ScreenTestSupport.rows(list))
					System.out.println("  row: " + row);
			System.out.println("  controls: " + controls(decor).trim());
			// The bitmap takes the decor's laid-out size, and Bitmap.createBitmap rejects a zero
			// width or height, so the launched screen must already have been laid out.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		host.close();
	}

	/**
	 * Depth first, parents before children: returns the first view of the type, or null when no
	 * view in the tree matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Each shown control outside the list: a text, or a button's name and whether it is enabled. */
	private static String controls(View view) {
		if (view.getVisibility() != View.VISIBLE || view instanceof ListView)
			return "";
		// Only ids in the app's own resource package (top byte 0x7f) get a name; framework and
		// generated ids give null, so such text and image views are not printed.
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof TextView && id != null)
			return id + "=\"" + ((TextView) view).getText() + "\" ";
		// A SeekBar is listed even without an id, while an ImageView needs one.
		if (view instanceof ImageView && id != null || view instanceof android.widget.SeekBar)
			return id + (view.isEnabled() ? "" : "(disabled)") + " ";
		String s = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			s += controls(((ViewGroup) view).getChildAt(i));
		return s;
	}
}
