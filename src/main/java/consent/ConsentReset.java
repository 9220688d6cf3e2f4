/*
 * Keeps the consent status in ConsentInformation and sets it from a two-button AlertDialog.
 */
package consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.galratix.BatchMP3VideoConverter.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Asks for the ads consent. reset (at start) asks while the status is UNKNOWN and no no-ads
 * purchase is recorded ("isNoAds"); requestConsent shows the choice and stores it.
 */
public class ConsentReset {
	private final Context context;

	public ConsentReset(Context context) {
		this.context = context;
	}

	public void reset() {
		// "isNoAds" is the flag InterstitialLoader writes; a missing flag counts as not bought.
		if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.UNKNOWN
				&& !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNoAds", false)) {
			requestConsent();
		}
	}

	public void requestConsent() {
		// The dialog can be cancelled without a choice. The status then stays UNKNOWN, and reset
		// asks again the next time it is called.
		new AlertDialog.Builder(context)
				.setTitle(R.string.consent_title)
				.setMessage(R.string.consent_message)
				.setPositiveButton(R.string.consent_personalized, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
					}
				})
				.setNegativeButton(R.string.consent_non_personalized, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
					}
				})
				.show();
	}
}
