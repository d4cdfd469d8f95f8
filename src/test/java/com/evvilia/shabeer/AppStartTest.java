/*
 * Runs the guide activity LMain, the Perf settings screen and ThemeRe under Robolectric and checks
 * which activity each button or back press starts. guideAt builds a new guide for each page it is
 * asked for, so no test carries state over from an earlier guide. The last test writes a theme,
 * runs ThemeRe, then starts a new keyboard service, because the keyboard reads the theme only when
 * it is created.
 */
package com.evvilia.shabeer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

/** The guide, the settings screen and the theme restart. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * page counts from 1: page 1 takes no clicks and page 4 takes three; a page of 0 or less also
	 * returns page 1. After each click, 400 ms of main-looper time passes so whatever the click
	 * posted runs before the next click.
	 */
	private static LMain guideAt(int page) {
		LMain guide = Robolectric.buildActivity(LMain.class).setup().get();
		for (int i = 1; i < page; i++) {
			guide.findViewById(R.id.but_next).performClick();
			ShadowLooper.idleMainLooper(400, MILLISECONDS);
		}
		return guide;
	}

	@Test
	public void guideWalksItsFourPages() {
		LMain guide = guideAt(1);
		// Page 1 hides the main button and shows the image.
		assertEquals(View.GONE, guide.findViewById(R.id.main_bt).getVisibility());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.imageView).getVisibility());

		guide = guideAt(2);
		assertEquals(View.VISIBLE, guide.findViewById(R.id.main_bt).getVisibility());
		guide.findViewById(R.id.main_bt).performClick();
		// On page 2 the button opens the system input method settings.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());

		guide = guideAt(3);
		guide.findViewById(R.id.main_bt).performClick();
		assertNull(shadowOf(guide).getNextStartedActivity());

		guide = guideAt(4);
		guide.findViewById(R.id.main_bt).performClick();
		// Page 4's button starts Perf and finishes the guide; below, next on page 4 also finishes
		// it.
		assertEquals(Perf.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		guide = guideAt(4);
		guide.findViewById(R.id.but_next).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void guideFallsBackToLanguageSettings() {
		// With checkActivities on, starting an intent that no activity matches fails. The guide's
		// button on page 2 must then fall back to the legacy language settings activity registered
		// here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName legacy = new ComponentName("com.android.settings", "com.android.settings.LanguageSettings");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(legacy);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addIntentFilterForActivity(legacy, new IntentFilter(Intent.ACTION_MAIN));
		LMain guide = guideAt(2);
		guide.findViewById(R.id.main_bt).performClick();
		assertEquals(legacy, shadowOf(guide).getNextStartedActivity().getComponent());
	}

	@Test
	public void settingsHoldEveryPreferenceAndBackStartsThemeRe() {
		Perf perf = Robolectric.buildActivity(Perf.class).setup().get();
		Map<String, ?> saved = PreferenceManager.getDefaultSharedPreferences(perf).getAll();
		// Opening Perf alone must store each of these defaults. Values are compared as strings, so
		// booleans read back as true or false.
		String[][] defaults = {{"theme", "3"}, {"vibs", "13"}, {"swipup", "1"}, {"swipdown", "1"},
				{"swipleft", "1"}, {"swipright", "1"}, {"langset", "3"}, {"time", "500"},
				{"mshows", "true"}, {"sound", "true"}, {"mcapsr", "false"}, {"mcapsing", "true"},
				{"mssym", "true"}, {"ajib", "true"}};
		for (String[] pref : defaults) {
			assertNotNull(pref[0], perf.findPreference(pref[0]));
			assertEquals(pref[0], pref[1], String.valueOf(saved.get(pref[0])));
		}
		// The size check fails if Perf stores any key that is not in the table.
		assertEquals(defaults.length, saved.size());

		// Back finishes Perf and starts ThemeRe, so the keyboard is created again with the new
		// settings.
		perf.onBackPressed();
		assertTrue(perf.isFinishing());
		Intent started = shadowOf(perf).getNextStartedActivity();
		assertEquals(ThemeRe.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void themeReEndsTheProcessAndTheNewKeyboardShowsTheTheme() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes before returning, so the keyboard created below reads theme 1.
		prefs.edit().putString("theme", "1").commit();
		ThemeRe themeRe = Robolectric.buildActivity(ThemeRe.class).setup().get();
		assertTrue(themeRe.isFinishing());
		// ShadowProcess only records the kill, so the same test can go on to start the keyboard.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		KlidBoardMain keyboard = Robolectric.setupService(KlidBoardMain.class);
		keyboard.onInitializeInterface();
		View view = keyboard.onCreateInputView();
		assertEquals(0xff212121, ((ColorDrawable) view.getBackground()).getColor());
		assertFalse(((KlidBoardView) view).getKeyboard().getKeys().isEmpty());
	}
}
