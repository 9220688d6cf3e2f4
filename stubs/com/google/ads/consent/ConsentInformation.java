/**
 * Stand-in for the ads consent library's store of the user's answer (not served): keeps the
 * status in its own preferences file, UNKNOWN until one is set.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
	private final SharedPreferences prefs;

	private ConsentInformation(Context context) {
		prefs = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
	}

	/**
	 * A new object per call, unlike the library's single instance; the preferences file shares the
	 * status.
	 */
	public static ConsentInformation getInstance(Context context) {
		return new ConsentInformation(context);
	}

	public ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf(prefs.getString("consentStatus", ConsentStatus.UNKNOWN.name()));
	}

	public void setConsentStatus(ConsentStatus status) {
		prefs.edit().putString("consentStatus", status.name()).commit();
	}
}
