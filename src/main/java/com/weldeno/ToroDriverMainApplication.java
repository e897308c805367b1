package com.weldeno;

import android.app.Application;

// Keeps whether MapView is in front, for the push receiver.
public class ToroDriverMainApplication extends Application {
	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
