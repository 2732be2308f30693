package com.mivorio.dev662530.app757573;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens. onCreate inflates the subclass layout through setContentView(),
 * installs the Toolbar (id toolbar) as the action bar and shows Up when a parent screen is
 * reachable. Up opens the parent named in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {
	Toolbar toolbar;

	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	/**
	 * @return full class names of the activities that count as parents of this one
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Called once the toolbar colors are known: the toolbar background and its text color,
	 * -1 where there is none.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The subclass has finished onCreate here, so its views exist when the colors are handed over.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
			toolbar.setBackgroundColor(toolbarColor);
			onToolbarSwatchReady(toolbarColor, -1);
		}
	}

	/**
	 * Registers a screen's receiver for the app's own broadcasts. From API 33 the exported flag can
	 * be given: not exported, the receiver only gets broadcasts from this app or the system.
	 */
	void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Shows one section (heading, line, text) of the track info dialog's view with the text, or
	 * hides it when the text is null or empty. For the playlist screens written on audio_playlist.
	 */
	static void showTrackInfoSection(View trackInfoView, int headingId, int lineId, int textId, String text) {
		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Adds the app-wide items after the subclass has inflated its own menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		inflater.inflate(R.menu.mivorio_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = ParentLookup.getParentClass(this);
			if (parent != null) {
				startActivity(new Intent(this, parent)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds the parent screen among getParentClassNamesArray(): the first named class that exists
	 * and is not the activity itself.
	 */
	public static class ParentLookup {
		public boolean isReachable(MivorioActivity activity, String style) {
			return getParentClass(activity) != null;
		}

		static Class<?> getParentClass(MivorioActivity activity) {
			for (String name : activity.getParentClassNamesArray()) {
				if (!name.equals(activity.getClass().getName())) {
					try {
						return Class.forName(name);
					} catch (ClassNotFoundException e) {
						// not in this build, try the next one
					}
				}
			}
			return null;
		}
	}
}
