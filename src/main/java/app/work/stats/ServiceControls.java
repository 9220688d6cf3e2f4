/*
 * Same banner behaviour as AdBanner, placed in a different layout area.
 */
package app.work.stats;

import android.app.Activity;

import com.galratix.BatchMP3VideoConverter.R;

/**
 * The ad shown while converting: an ad view in the area R.id.adView2.
 */
public class ServiceControls extends AdBanner {

	public ServiceControls(Activity activity) {
		super(activity, R.id.adView2);
	}
}
