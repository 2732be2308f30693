/*
 * Lists the screens named in a resource array, each under its own title string, and opens the one
 * tapped. Tapped entries start the activity of that name in the app package, except one name,
 * which goes through Market233116.runIntent. The remaining overrides set the base class up as a
 * top-level screen with a toolbar and no Up.
 */
package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Home screen: lists the screens named in R.array.menu_000_screens, each titled by its
 * string <name>_activity_title, and opens the one tapped.
 */
public class Menu000 extends MivorioActivity {
	private String[] screens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field so the click listener can map a row position back to its screen name, in
		// the same order as titles.
		screens = getResources().getStringArray(R.array.menu_000_screens);
		String[] titles = new String[screens.length];
		for (int i = 0; i < screens.length; i++) {
			titles[i] = screenTitle(this, screens[i]);
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (screens[position].equals("Market233116")) {
					new Market233116().runIntent(Menu000.this);
				} else {
					// A name such as "Foo" becomes the class "<package name>.Foo", so each entry
					// must be an activity in the app's package.
					startActivity(new Intent().setClassName(Menu000.this, getPackageName() + "." + screens[position]));
				}
			}
		});
	}

	static String screenTitle(Context context, String screen) {
		// Looks up the string "<screen>_activity_title", for example "Foo_activity_title".
		// getIdentifier returns 0 when there is no such string, and getString then throws.
		return context.getString(context.getResources().getIdentifier(screen + "_activity_title", "string", context.getPackageName()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.menu_000);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The home screen has no parent, so onCreate shows no Up arrow.
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Menu";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}
}
