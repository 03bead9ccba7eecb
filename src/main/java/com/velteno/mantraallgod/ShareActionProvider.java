/*
 * Offers share targets in an ActionBarSherlock action bar, drawn from a ShareHistory data model
 * looked up by context and the current history file name. No method keeps a reference to the
 * model; each one fetches it again through ShareHistory.get, so a later setHistoryFileName
 * redirects all later calls. onCreateActionView builds a chooser view with the theme's share icon,
 * and onPrepareSubMenu lists the targets as menu items. A click passes the item id to the model as
 * an activity index and starts the intent the model returns, while setShareIntent hands the model
 * the intent being shared.
 */
package com.velteno.mantraallgod;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

public class ShareActionProvider extends ActionProvider {

    /**
     * Tells whether sharing is currently available.
     */
    public interface ShareAvailabilityListener {

        public boolean isShareAvailable();
    }
    
    private final Context context;

    /**
     * Cap on how many targets appear directly in the submenu before the rest move into a "see all"
     * submenu.
     */
    private int maxActivities = 4;

    private final ItemClickListener itemClickListener = new ItemClickListener();

    /**
     * Default history name passed to ShareHistory.get until setHistoryFileName replaces it.
     */
    private String history = "share_history.xml";

    private ShareHistory.HistoryChangeListener historyListener;

    private ShareAvailabilityListener listener;

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateActionView() {
        ShareHistory dataModel = ShareHistory.get(context, history);
        ActivityChooserView activityChooserView = new ActivityChooserView(context);
        activityChooserView.setDataModel(dataModel);
        TypedValue outTypedValue = new TypedValue();
        // Passing true resolves references, so resourceId names the drawable itself rather than an
        // attribute that points to it.
        context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, outTypedValue, true);
        Drawable drawable = context.getResources().getDrawable(outTypedValue.resourceId);
        activityChooserView.setExpandButtonDrawable(drawable);
        activityChooserView.setProvider(this);
        activityChooserView.updateDefaultActionButton();
        activityChooserView.refreshLayout();
        return activityChooserView;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The submenu is rebuilt on every prepare, and clearing first stops items from piling up
        // each time the menu opens.
        subMenu.clear();

        ShareHistory dataModel = ShareHistory.get(context, history);

        PackageManager packageManager = context.getPackageManager();

        final int expandedActivityCount = dataModel.getActivityCount();
        // Example: with 6 targets and a cap of 4, the four direct items get ids 0 to 3, and the
        // "see all" entry takes id 4.
        final int collapsedActivityCount = Math.min(expandedActivityCount,
                maxActivities);

        // Populate the sub-menu with a sub set of the activities.
        for (int i = 0; i < collapsedActivityCount; i++) {
            ResolveInfo activity = dataModel.getActivity(i);
            // The item id equals the model index, and ItemClickListener relies on that when it
            // calls chooseActivity.
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(itemClickListener);
        }

        // The "see all" submenu is only added when some targets were left out; with 4 or fewer
        // targets the flat list is complete.
        if (collapsedActivityCount < expandedActivityCount) {
            // Add a sub-menu for showing all activities as a list item.
            SubMenu expandedSubMenu = subMenu.addSubMenu(0, collapsedActivityCount,
                    collapsedActivityCount,
                    context.getString(R.string.activity_chooser_view_see_all));
            // The full list starts again at index 0, so its ids also match model indexes, even
            // though they repeat the ids of the direct items.
            for (int i = 0; i < expandedActivityCount; i++) {
                ResolveInfo activity = dataModel.getActivity(i);
                expandedSubMenu.add(0, i, i, activity.loadLabel(packageManager))
                        .setIcon(activity.loadIcon(packageManager))
                        .setOnMenuItemClickListener(itemClickListener);
            }
        }
    }

    public final void setHistoryFileName(String historyFile) {
        history = historyFile;
        // The adapter is only registered when an availability listener exists, and it is created
        // once and reused for later file names.
        if (listener != null) {
            if (historyListener == null) {
                historyListener = new ShareListenerAdapter();
            }
            ShareHistory dataModel = ShareHistory.get(context, history);
            dataModel.setHistoryChangeListener(historyListener);
        }
    }

    public final void setShareIntent(Intent shareIntent) {
        ShareHistory dataModel = ShareHistory.get(context, history);
        dataModel.setIntent(shareIntent);
    }

    private final class ShareListenerAdapter implements ShareHistory.HistoryChangeListener {

        @Override
        public final boolean canShare() {
            // Without a listener, sharing is reported as unavailable.
            if (listener != null) {
                return listener.isShareAvailable();
            }

            return false;
        }
    }

    private final class ItemClickListener implements MenuItem.OnMenuItemClickListener {

        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            ShareHistory dataModel = ShareHistory.get(context, history);
            // A null intent from the model means nothing is launched.
            Intent launchIntent = dataModel.chooseActivity(item.getItemId());
            if (launchIntent != null) {
                context.startActivity(launchIntent);
            }
            // Returns true even when nothing launched, so the click always counts as handled.
            return true;
        }
    }
}
