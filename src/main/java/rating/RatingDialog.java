/*
 * Keeps its counter and answer in the default preferences and draws its own prompt: a dimmed
 * full-size layer on the root ViewGroup with a text and four buttons. A button tap removes the
 * layer, sets choice and calls the matching on… method, which stores the answer; onLater also
 * resets the counter. showDialog checks the stored answer first, so a final answer stops every
 * later prompt.
 */
package rating;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratix.BatchMP3VideoConverter.R;

/**
 * The rating prompt over a screen's root layout. Each one made counts up its own counter
 * ("ratingCount"); getCount tells callers when to offer it. The answer is kept as "ratingChoice":
 * 1 rate, 2 later, 3 no, 4 mail. After rate, no or mail it is not shown again; later starts the
 * count afresh.
 */
public class RatingDialog {
	private final Activity activity;
	private final SharedPreferences prefs;
	/**
	 * 0 until a button is tapped on this instance.
	 */
	private int choice;

	public RatingDialog(Activity activity) {
		this.activity = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Construction alone counts: with 4 stored, a new instance writes 5.
		prefs.edit().putLong("ratingCount", getCount() + 1).commit();
	}

	public long getCount() {
		return prefs.getLong("ratingCount", 0);
	}

	/** The answer given in this prompt (0 while none). */
	public int getChoice() {
		return choice;
	}

	public void onRate() {
		record(1);
	}

	public void onLater() {
		record(2);
		// After "later" the next instance writes 1, so the count starts over.
		prefs.edit().putLong("ratingCount", 0).commit();
	}

	public void onNo() {
		record(3);
	}

	public void onMail() {
		record(4);
	}

	private void record(int answer) {
		prefs.edit().putInt("ratingChoice", answer).commit();
	}

	/** The prompt is centred whatever the position; overlayId tags it on the root. */
	public void showDialog(String position, String text, int textSize, int rootId, int overlayId) {
		int stored = prefs.getInt("ratingChoice", 0);
		// A stored 0 (never answered) or 2 (later) lets the prompt show.
		if (stored == 1 || stored == 3 || stored == 4) {
			return;
		}
		final ViewGroup root = (ViewGroup) activity.findViewById(rootId);
		final FrameLayout layer = new FrameLayout(activity);
		layer.setTag("RatingDialog" + overlayId);
		layer.setBackgroundColor(0x99000000);
		// Being clickable, the layer keeps taps on the dim area from reaching the views below, so
		// only the buttons close it.
		layer.setClickable(true);
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(0xEE333366);
		TextView question = new TextView(activity);
		question.setText(text);
		question.setTextSize(textSize);
		question.setTextColor(Color.WHITE);
		box.addView(question);
		int[] labels = {R.string.rating_rate, R.string.rating_later, R.string.rating_no, R.string.rating_mail};
		for (int i = 0; i < labels.length; i++) {
			// Each listener keeps its own answer: the first button gives 1 and the fourth gives 4,
			// in the order of labels.
			final int answer = i + 1;
			Button button = new Button(activity);
			button.setText(labels[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					root.removeView(layer);
					// choice is set before the on… call, so an overriding method already sees the
					// new answer.
					choice = answer;
					if (answer == 1) {
						onRate();
					} else if (answer == 2) {
						onLater();
					} else if (answer == 3) {
						onNo();
					} else {
						onMail();
					}
				}
			});
			box.addView(button);
		}
		layer.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		root.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
