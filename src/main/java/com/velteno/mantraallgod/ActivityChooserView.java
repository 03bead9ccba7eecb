package com.velteno.mantraallgod;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.actionbarsherlock.view.ActionProvider;

/**
 * The share action view: a button that shares with the most chosen target and one that opens the
 * list of all targets of its ShareHistory.
 */
public class ActivityChooserView extends LinearLayout {

	private final ImageButton defaultActionButton;
	private final ImageButton expandButton;
	private ShareHistory dataModel;
	private ActionProvider provider;
	/** Keeps the default button on the most chosen target, whichever view or menu chose last. */
	private final DataSetObserver modelObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateDefaultActionButton();
		}
	};

	public ActivityChooserView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		defaultActionButton = new ImageButton(context);
		defaultActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startChosen(0);
			}
		});
		expandButton = new ImageButton(context);
		expandButton.setContentDescription(context.getString(R.string.activity_chooser_view_see_all));
		expandButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAllActivities();
			}
		});
		addView(defaultActionButton);
		addView(expandButton);
	}

	public void setDataModel(ShareHistory dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (dataModel != null) {
			dataModel.registerObserver(modelObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (dataModel != null) {
			dataModel.unregisterObserver(modelObserver);
		}
	}

	public void setExpandButtonDrawable(Drawable drawable) {
		expandButton.setImageDrawable(drawable);
	}

	/** The provider is told when the list of all targets opens and closes. */
	public void setProvider(ActionProvider provider) {
		this.provider = provider;
	}

	/** Shows the most chosen target on the default button, which is hidden while there is none. */
	public void updateDefaultActionButton() {
		if (dataModel != null && dataModel.getActivityCount() > 0) {
			PackageManager packageManager = getContext().getPackageManager();
			ResolveInfo activity = dataModel.getActivity(0);
			defaultActionButton.setImageDrawable(activity.loadIcon(packageManager));
			defaultActionButton.setContentDescription(activity.loadLabel(packageManager));
			defaultActionButton.setVisibility(VISIBLE);
		} else {
			defaultActionButton.setVisibility(GONE);
		}
	}

	/** Enables the list button only while there are targets to list. */
	public void refreshLayout() {
		expandButton.setEnabled(dataModel != null && dataModel.getActivityCount() > 0);
		requestLayout();
	}

	private void startChosen(int index) {
		Intent launchIntent = dataModel.chooseActivity(index);
		if (launchIntent != null) {
			getContext().startActivity(launchIntent);
		}
	}

	private void showAllActivities() {
		PopupMenu popup = new PopupMenu(getContext(), expandButton);
		PackageManager packageManager = getContext().getPackageManager();
		Menu menu = popup.getMenu();
		for (int i = 0; i < dataModel.getActivityCount(); i++) {
			ResolveInfo activity = dataModel.getActivity(i);
			menu.add(0, i, i, activity.loadLabel(packageManager)).setIcon(activity.loadIcon(packageManager));
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				startChosen(item.getItemId());
				return true;
			}
		});
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				if (provider != null) {
					provider.subUiVisibilityChanged(false);
				}
			}
		});
		if (provider != null) {
			provider.subUiVisibilityChanged(true);
		}
		popup.show();
	}
}
