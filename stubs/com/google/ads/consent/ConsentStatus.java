package com.google.ads.consent;

/**
 * Stand-in for the ads consent library's status (not served).
 */
public enum ConsentStatus {
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
