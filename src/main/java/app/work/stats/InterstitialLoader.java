/*
 * Wraps BillingStore for the single "noads" product. startSetup creates the store and must come
 * before purchase or getPrice; resume does nothing until then. Every answer goes through update,
 * which sets the instance flag, the static flag AdsDisabledCheck reads and the preference, and
 * then calls the onBillingUpdated hook.
 */
package app.work.stats;

import android.app.Activity;
import android.preference.PreferenceManager;

import billing.BillingStore;

/**
 * Billing watcher for the no-ads product. At setup, after a purchase attempt and on resume it asks
 * the store whether the product is owned, writes the answer to the "isNoAds" preference that
 * MainActivity and the settings read, and calls onBillingUpdated.
 */
public class InterstitialLoader {
	private static final String NO_ADS = "noads";
	private final Activity activity;
	private BillingStore store;
	/**
	 * The last answer for this instance; false until startSetup.
	 */
	private boolean noAdsPurchased;
	/** The store's last answer in this process, read by AdsDisabledCheck. */
	private static boolean noAdsRecorded;

	public InterstitialLoader(Activity activity) {
		this.activity = activity;
	}

	/** Called after each answer of the store; callers post their view changes from here. */
	public void onBillingUpdated() {
	}

	public void startSetup() {
		store = new BillingStore(activity);
		update();
	}

	public boolean isNoAdsPurchased() {
		return noAdsPurchased;
	}

	public static boolean isNoAdsRecorded() {
		return noAdsRecorded;
	}

	public String getPrice() {
		return store.getPrice(NO_ADS);
	}

	public String getNoAdsProduct() {
		return NO_ADS;
	}

	public void purchase(String product) {
		store.purchase(activity, product);
		// Reads the store again right after the purchase call and reports the answer, whatever it
		// is.
		update();
	}

	/** Nothing runs between the store's answers, so there is nothing to pause. */
	public void pause() {
	}

	/** Asks the store again; callers hear of it only when the answer changed. */
	public void resume() {
		// store is null before startSetup and after destroy, so resume does nothing then.
		if (store != null && store.isPurchased(NO_ADS) != noAdsPurchased) {
			update();
		}
	}

	public void destroy() {
		store = null;
	}

	private void update() {
		noAdsPurchased = store.isPurchased(NO_ADS);
		noAdsRecorded = noAdsPurchased;
		// commit writes synchronously, so the next read of the preference sees the answer.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isNoAds", noAdsPurchased).commit();
		onBillingUpdated();
	}
}
