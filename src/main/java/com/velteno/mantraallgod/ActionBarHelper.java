package com.velteno.mantraallgod;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the screens' action bar: home icon, theme colour and title, and handles the items of
 * default_options_menu.
 */
public class ActionBarHelper
{
	static final String PREF_THEME_INDEX = "theme_index";
	// Action bar colour of each theme index.
	private static final int[] THEME_COLORS = { 0xff202020, 0xff1b3f6b };

	/**
	 * Finds an app resource by its name, such as "button_grid".
	 */
	public static class ResourceMapper
	{
		public int getResourceId(Context context, String name)
		{
			return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		}
	}

	/** The theme index stored in the default preferences; 0 when none or out of range. */
	public static int getThemeIndex(Context context)
	{
		int index = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_THEME_INDEX, 0);
		return (index >= 0 && index < THEME_COLORS.length) ? index : 0;
	}

	public static void initActionBar(ActionBar bar, boolean homeAsUp, int iconResId)
	{
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		if (iconResId != 0)
			bar.setIcon(iconResId);
	}

	public static void applyTheme(Activity activity, ActionBar bar, int themeIndex)
	{
		bar.setTitle(getAppName(activity, themeIndex));
		updateTheme(bar, themeIndex);
	}

	public static void updateTheme(ActionBar bar, int themeIndex)
	{
		if (bar != null && themeIndex >= 0 && themeIndex < THEME_COLORS.length)
			bar.setBackgroundDrawable(new ColorDrawable(THEME_COLORS[themeIndex]));
	}

	/** Handles the default_options_menu items; false for any other item. */
	public static boolean handleOptionsItem(Activity activity, MenuItem item)
	{
		if (item.getItemId() == R.id.about)
		{
			activity.showDialog(0); // DialogFactory's dialog
			return true;
		}
		return false;
	}

	public static String getAppName(Context context, int themeIndex)
	{
		return context.getString(R.string.app_name);
	}
}
