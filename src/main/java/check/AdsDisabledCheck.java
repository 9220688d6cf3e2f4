/*
 * Reads the static flag InterstitialLoader sets, so it is false in a new process until the store
 * has answered there.
 */
package check;

import app.work.stats.InterstitialLoader;

/**
 * Whether ads are off: true only when the store has reported the no-ads purchase.
 */
public class AdsDisabledCheck {

	public static boolean isDisabled() {
		return InterstitialLoader.isNoAdsRecorded();
	}
}
