package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not served): one instance per application, which writes each
 * event to the log and keeps its name and parameters in order so a test can read them.
 */
public class FirebaseAnalytics {
	private static FirebaseAnalytics instance;
	private final Context app;
	private final List<String> names = new ArrayList<String>();
	private final List<Bundle> params = new ArrayList<Bundle>();

	private FirebaseAnalytics(Context app) {
		this.app = app;
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null || instance.app != context.getApplicationContext()) {
			instance = new FirebaseAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	public void logEvent(String name, Bundle bundle) {
		Log.i("FirebaseAnalytics", name + " " + bundle);
		names.add(name);
		params.add(bundle);
	}

	/** The names of the events logged so far. */
	public List<String> getLoggedEvents() {
		return names;
	}

	public List<Bundle> getLoggedParams() {
		return params;
	}
}
