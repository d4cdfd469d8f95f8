/*
 * Shows the preference screen defined by R.xml.perf, with its list following the locale's layout
 * direction where the platform supports it. Pressing back starts ThemeRe twice as a new task, once
 * at once and once 300 ms later, and then finishes.
 */
package com.evvilia.shabeer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.view.View;

public class Perf extends PreferenceActivity {
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setLayoutDirection exists only from API 17 on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getListView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
		}
		addPreferencesFromResource(R.xml.perf);
	}
	@Override
	public void onBackPressed() {
		startThemeRe();
		// finish() does not remove callbacks posted to the Handler, so the second start still runs
		// after this activity has closed.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startThemeRe();
			}
		}, 300);
		finish();
	}
	private void startThemeRe() {
		Intent main = new Intent(this, ThemeRe.class);
		main.setAction(Intent.ACTION_MAIN);
		main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(main);
	}
}
