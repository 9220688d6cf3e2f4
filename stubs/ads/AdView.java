/**
 * Stand-in for an ad network's banner view (no ad library is served): a grey placeholder that
 * shows the label "Ad" once loaded. It fetches nothing.
 */
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public void loadAd() {
		setText("Ad");
	}

	public void destroy() {
		setText("");
	}
}
