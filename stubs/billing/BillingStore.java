/**
 * Stand-in for the app store's billing service (Play Billing is not served). It lists its
 * products with their prices and answers what is owned from its own preferences file. It sells
 * nothing: every purchase attempt is refused, so the app stays unpaid. Only a test's own call to
 * recordPurchase puts a purchase there.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class BillingStore {
	private static final String FILE = "billing_store";
	private static final Map<String, String> PRICES = new HashMap<String, String>();
	static {
		PRICES.put("noads", "$1.99");
	}

	private final Context context;

	public BillingStore(Context context) {
		this.context = context.getApplicationContext();
	}

	public String getPrice(String product) {
		return PRICES.get(product);
	}

	public boolean isPurchased(String product) {
		return owned(context).getBoolean(product, false);
	}

	/** A purchase attempt: not granted. */
	public boolean purchase(Activity activity, String product) {
		Log.i("BillingStore", "purchase of " + product + " not granted");
		Toast.makeText(activity, "Store not available: " + product + " not bought", Toast.LENGTH_LONG).show();
		return false;
	}

	/** For tests only: records the purchase of a product. */
	public static void recordPurchase(Context context, String product) {
		owned(context).edit().putBoolean(product, true).commit();
	}

	private static SharedPreferences owned(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}
}
