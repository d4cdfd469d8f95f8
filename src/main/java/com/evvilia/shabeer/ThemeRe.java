package com.evvilia.shabeer;

import android.app.Activity;
import android.os.Bundle;

/**
 * Applies a new theme or board style: the keyboard reads both only when it is created, so this
 * ends the app's process and the system brings the keyboard back with them.
 */
public class ThemeRe extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
