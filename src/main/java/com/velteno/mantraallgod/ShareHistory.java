package com.velteno.mantraallgod;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The share targets for an intent, most chosen first, with the choices kept in a private history file.
 * Its observers hear when the order of the targets is made again.
 */
public class ShareHistory extends DataSetObservable {

	/**
	 * Asked before a chosen target is handed out; false keeps it from being started.
	 */
	public interface HistoryChangeListener {

		public boolean canShare();
	}

	private static final Map<String, ShareHistory> instances = new HashMap<String, ShareHistory>();

	private final Context context;
	private final String historyFileName;
	private final Map<String, Integer> choiceCounts = new HashMap<String, Integer>();
	private final List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
	private Intent intent;
	private HistoryChangeListener historyChangeListener;

	private ShareHistory(Context context, String historyFileName) {
		this.context = context;
		this.historyFileName = historyFileName;
	}

	/** One instance per history file. */
	public static ShareHistory get(Context context, String historyFileName) {
		String path = new File(context.getFilesDir(), historyFileName).getAbsolutePath();
		synchronized (instances) {
			ShareHistory history = instances.get(path);
			if (history == null) {
				history = new ShareHistory(context.getApplicationContext(), historyFileName);
				instances.put(path, history);
			}
			return history;
		}
	}

	/** Takes the intent to share, reads the history file and lists the targets for the intent. */
	public void setIntent(Intent intent) {
		this.intent = intent;
		readHistory();
		activities.clear();
		activities.addAll(context.getPackageManager().queryIntentActivities(intent, 0));
		sortActivities();
	}

	public int getActivityCount() {
		return activities.size();
	}

	public ResolveInfo getActivity(int index) {
		return activities.get(index);
	}

	public void setHistoryChangeListener(HistoryChangeListener listener) {
		historyChangeListener = listener;
	}

	/**
	 * Records the choice of the target at index and returns the share intent aimed at it, or null
	 * when there is no such target or the listener refuses sharing.
	 */
	public Intent chooseActivity(int index) {
		if (intent == null || index < 0 || index >= activities.size()) {
			return null;
		}
		if (historyChangeListener != null && !historyChangeListener.canShare()) {
			return null;
		}
		ActivityInfo info = activities.get(index).activityInfo;
		ComponentName component = new ComponentName(info.packageName, info.name);
		String key = component.flattenToString();
		Integer count = choiceCounts.get(key);
		choiceCounts.put(key, count == null ? 1 : count + 1);
		writeHistory();
		sortActivities();
		Intent choice = new Intent(intent);
		choice.setComponent(component);
		return choice;
	}

	private int countOf(ResolveInfo activity) {
		ActivityInfo info = activity.activityInfo;
		Integer count = choiceCounts.get(new ComponentName(info.packageName, info.name).flattenToString());
		return count == null ? 0 : count;
	}

	// Stable: targets chosen equally often keep the package manager's order.
	private void sortActivities() {
		Collections.sort(activities, (a, b) -> countOf(b) - countOf(a));
		notifyChanged();
	}

	private void readHistory() {
		choiceCounts.clear();
		if (!new File(context.getFilesDir(), historyFileName).exists()) {
			return;
		}
		try (InputStream in = context.openFileInput(historyFileName)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && "record".equals(parser.getName())) {
					choiceCounts.put(parser.getAttributeValue(null, "activity"),
							Integer.valueOf(parser.getAttributeValue(null, "count")));
				}
			}
		} catch (Exception e) {
			// A damaged history file counts as no history.
			Log.w("ShareHistory", "Cannot read " + historyFileName, e);
			choiceCounts.clear();
		}
	}

	private void writeHistory() {
		try (OutputStream out = context.openFileOutput(historyFileName, Context.MODE_PRIVATE)) {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "history");
			for (Map.Entry<String, Integer> entry : choiceCounts.entrySet()) {
				serializer.startTag(null, "record");
				serializer.attribute(null, "activity", entry.getKey());
				serializer.attribute(null, "count", entry.getValue().toString());
				serializer.endTag(null, "record");
			}
			serializer.endTag(null, "history");
			serializer.endDocument();
		} catch (Exception e) {
			// The choice still counts for this run.
			Log.w("ShareHistory", "Cannot write " + historyFileName, e);
		}
	}
}
