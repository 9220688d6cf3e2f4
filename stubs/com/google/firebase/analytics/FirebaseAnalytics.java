/**
 * Stand-in for Firebase Analytics (not served): one instance per application, which writes each
 * event to the log and keeps the names in order so a test can read them.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
	private static FirebaseAnalytics instance;
	private final Context app;
	private final List<String> names = new ArrayList<String>();

	private FirebaseAnalytics(Context app) {
		this.app = app;
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		// Another application context, such as a new Robolectric test, gets a fresh instance and
		// an empty name list; the library keeps one instance.
		if (instance == null || instance.app != context.getApplicationContext()) {
			instance = new FirebaseAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	public void logEvent(String name, Bundle bundle) {
		Log.i("FirebaseAnalytics", name + " " + bundle);
		names.add(name);
	}

	/** The names of the events logged so far. */
	public List<String> getLoggedEvents() {
		return names;
	}
}
