/*
 * Exercises ShareActionProvider against an ActionBarSherlock MenuBuilder and a package manager
 * that resolves a text share to registered apps. With no history, targets appear in the order they
 * were registered. Once a choice is recorded in the share history file, the chosen target moves
 * first. With more than four targets, the submenu shows four of them and a fifth see-all item that
 * lists every target.
 */
package com.velteno.mantraallgod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {

	/**
	 * Matches the component that addTarget builds for "com.example.chat".
	 */
	private static final ComponentName CHAT = new ComponentName("com.example.chat", "com.example.chat.Send");

	private Activity activity;
	/**
	 * The same intent is the key the targets are registered under and the intent given to the
	 * provider, so every registered target resolves for it.
	 */
	private final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, "Om");

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host's part: two apps that take a text share.
		addTarget("com.example.mail", "Mail");
		addTarget("com.example.chat", "Chat");
	}

	private void addTarget(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Send";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.nonLocalizedLabel = label;
		// Each call appends a target, so the order of calls sets the order of the list when there
		// is no history.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, info);
	}

	// As a screen's onCreateOptionsMenu sets up the provider ABS made for its share item.
	private ShareActionProvider provider() {
		ShareActionProvider provider = new ShareActionProvider(activity);
		provider.setHistoryFileName("share_history.xml");
		provider.setShareIntent(share);
		return provider;
	}

	private MenuBuilder preparedSubMenu() {
		MenuBuilder subMenu = (MenuBuilder) new MenuBuilder(activity).addSubMenu("Share");
		// Fills the submenu from the resolved targets and the history file.
		provider().onPrepareSubMenu((SubMenu) subMenu);
		return subMenu;
	}

	private void assertStarted(ComponentName target) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(target, started.getComponent());
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("Om", started.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void choosingATargetFromTheSubmenuStartsItAndPutsItFirst() {
		MenuBuilder subMenu = preparedSubMenu();
		assertEquals(2, subMenu.size());
		assertEquals("Mail", subMenu.getItem(0).getTitle().toString());
		assertEquals("Chat", subMenu.getItem(1).getTitle().toString());

		// Item 1 is Chat; performing it must be handled and must start Chat with the share's
		// action and text.
		assertTrue(subMenu.performItemAction(subMenu.getItem(1), 0));
		assertStarted(CHAT);

		// The next menu sets the intent again, which reads the history file again.
		subMenu = preparedSubMenu();
		assertEquals("Chat", subMenu.getItem(0).getTitle().toString());
		assertEquals("Mail", subMenu.getItem(1).getTitle().toString());
	}

	@Test
	public void pastFourTargetsTheSubmenuEndsWithSeeAll() {
		addTarget("com.example.sms", "Sms");
		addTarget("com.example.notes", "Notes");
		addTarget("com.example.bluetooth", "Bluetooth");

		MenuBuilder subMenu = preparedSubMenu();
		// Five targets give four direct items plus see-all, so the size is 5, not 6.
		assertEquals(5, subMenu.size());
		assertEquals(activity.getString(R.string.activity_chooser_view_see_all),
				subMenu.getItem(4).getTitle().toString());
		// The see-all submenu holds all five targets, with Bluetooth, the fifth registered, last.
		assertEquals(5, subMenu.getItem(4).getSubMenu().size());
		assertEquals("Bluetooth", subMenu.getItem(4).getSubMenu().getItem(4).getTitle().toString());
	}

	@Test
	public void actionViewDefaultButtonStartsTheMostChosenTarget() {
		// chooseActivity(1) picks Chat, second in the Mail, Chat order, and records it in the same
		// history file the provider reads.
		ShareHistory.get(activity, "share_history.xml").setIntent(share);
		ShareHistory.get(activity, "share_history.xml").chooseActivity(1);

		ViewGroup view = (ViewGroup) provider().onCreateActionView();
		// Child 0 is the default button, which starts the target chosen most often.
		assertTrue(view.getChildAt(0).performClick());
		assertStarted(CHAT);

		// The other button lists every target.
		assertTrue(view.getChildAt(1).performClick());
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(2, popup.getMenu().size());
		// The popup ranks Chat first from the history, leaving Mail at index 1.
		assertEquals("Mail", popup.getMenu().getItem(1).getTitle().toString());
	}
}
