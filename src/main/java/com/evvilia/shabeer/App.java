package com.evvilia.shabeer;

import android.app.Application;

/**
 * The application. KlidBoardView reads the hint font from its assets through mInstance.
 */
public class App extends Application {
	static App mInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}
}
