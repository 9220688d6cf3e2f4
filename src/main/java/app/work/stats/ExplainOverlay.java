/*
 * Builds tip views and lays each into a full-size FrameLayout layer added on top of a root
 * ViewGroup; every show method goes through addLayer. addLayer records the last id, root and
 * closable flag, so showComment and showNoComment add their picture under the same tag and close
 * with it. A tap removes the layer and calls the onNext and onClosed hooks, which callers
 * override. First-visit images rely on shouldShow and markShown, which keep one flag per id.
 */
package app.work.stats;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.BatchMP3VideoConverter.R;

/**
 * Tip overlays laid over a screen's root layout: a text box, a tooltip by a view, or an image.
 * Each overlay is tagged with its id so remove finds it again. A closable overlay dims the whole
 * screen and any tap closes it; otherwise only the box itself takes the tap. Position letters:
 * t/b top or bottom, l/r left or right, anything else centred. Ids of tips already seen are kept
 * in the default preferences.
 */
public class ExplainOverlay {
	private final Activity activity;
	/**
	 * Set by every addLayer call; all three are zero or false until the first overlay is added.
	 */
	private int lastId;
	private int lastRootId;
	private boolean lastClosable;

	public ExplainOverlay(Activity activity) {
		this.activity = activity;
	}

	public Activity getHostActivity() {
		return activity;
	}

	/** Called after an overlay has been closed by a tap. */
	public void onClosed() {
	}

	/** Called after a tapped image overlay closes, before onClosed: the next tip's turn. */
	public void onNext() {
	}

	public void addText(String position, String align, String text, int rootId, int anchorId, int textSize, boolean closable, int id) {
		TextView box = new TextView(activity);
		box.setText(text);
		box.setTextSize(textSize);
		box.setTextColor(Color.WHITE);
		box.setBackgroundColor(0xEE333366);
		// The padding is 12 dp in pixels: at density 3.0 this is 36 px, and the cast drops any
		// fraction.
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		box.setPadding(pad, pad, pad, pad);
		// Any align other than "left" or "right" centres the text lines.
		box.setGravity(align.equals("left") ? Gravity.LEFT : align.equals("right") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
		addLayer(box, position, rootId, anchorId, closable, id, false);
	}

	/** A first-visit image: shown only while its id has not been shown; the second image is for landscape. */
	public void showImage(int rootId, int imageId, int landscapeImageId, boolean closable, int id) {
		if (!shouldShow(id, activity)) {
			return;
		}
		// The id is marked as soon as the image is shown, so it does not come back on a later
		// visit even if it was never tapped.
		markShown(id, activity);
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Passing rootId as the anchor means no tooltip placement, so the image stays centred by
		// the "m" gravity.
		addLayer(image(landscape ? landscapeImageId : imageId), "m", rootId, rootId, closable, id, true);
	}

	/** An image shown every time it is asked for. */
	public void showExplain(int rootId, int imageId, String position, boolean closable, int id) {
		addLayer(image(imageId), position, rootId, rootId, closable, id, true);
	}

	/** The comment picture under the last added text, closed with it by the same id. */
	public void showComment() {
		addLayer(image(R.drawable.manual008_comment), "b", lastRootId, lastRootId, lastClosable, lastId, false);
	}

	public void showNoComment() {
		addLayer(image(R.drawable.manual009_no_comment), "b", lastRootId, lastRootId, lastClosable, lastId, false);
	}

	public static boolean shouldShow(int id, Context context) {
		// For id 7 the key is "explainShown7"; a missing key counts as not yet shown.
		return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("explainShown" + id, false);
	}

	public static void markShown(int id, Context context) {
		// commit writes synchronously, so a shouldShow right after sees the flag.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("explainShown" + id, true).commit();
	}

	/** Removes one overlay with this id (the one added first). */
	public static void remove(Activity activity, int rootId, int id) {
		// The root must exist; findViewWithTag searches it and everything inside it.
		View layer = activity.findViewById(rootId).findViewWithTag("ExplainOverlay" + id);
		if (layer != null) {
			((ViewGroup) layer.getParent()).removeView(layer);
		}
	}

	private ImageView image(int imageId) {
		ImageView view = new ImageView(activity);
		view.setImageResource(imageId);
		// Keeps the picture's aspect ratio when the wrap-content layout scales it down to fit.
		view.setAdjustViewBounds(true);
		return view;
	}

	private void addLayer(final View box, final String position, int rootId, int anchorId, boolean closable, int id, final boolean next) {
		// These are remembered before anything else so the follow-up comment pictures share this
		// overlay's tag and root.
		lastId = id;
		lastRootId = rootId;
		lastClosable = closable;
		final ViewGroup root = (ViewGroup) activity.findViewById(rootId);
		final FrameLayout layer = new FrameLayout(activity);
		layer.setTag("ExplainOverlay" + id);
		// "tl" gives TOP|LEFT, "b" gives BOTTOM|CENTER_HORIZONTAL, and "m" centres both ways; "t"
		// is tested before "b", and "l" before "r".
		int gravity = (position.contains("t") ? Gravity.TOP : position.contains("b") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL)
				| (position.contains("l") ? Gravity.LEFT : position.contains("r") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
		layer.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		// One listener serves both the box and the dimmed layer. It removes the layer, calls
		// onNext only for image overlays, then calls onClosed.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root.removeView(layer);
				if (next) {
					onNext();
				}
				onClosed();
			}
		};
		box.setOnClickListener(close);
		// Without closable the layer stays transparent and has no listener, so taps outside the
		// box reach the views beneath.
		if (closable) {
			layer.setBackgroundColor(0x99000000);
			layer.setOnClickListener(close);
		}
		root.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final View anchor = activity.findViewById(anchorId);
		// When the anchor is the root itself, the gravity placement stands; any other view turns
		// the box into a tooltip.
		if (anchor != root) {
			// A tooltip stands above (t) or below the anchor view, at its left or right edge.
			layer.post(new Runnable() {
				@Override
				public void run() {
					int[] anchorPos = new int[2], layerPos = new int[2];
					// The post runs after layout, so the sizes and window positions of the box,
					// the anchor and the layer are known.
					anchor.getLocationInWindow(anchorPos);
					layer.getLocationInWindow(layerPos);
					// Suppose the anchor's top is at y 500 in the window, the layer's top at 100,
					// the box is 80 high and the anchor 40 high. "t" gives y 320, so the box ends
					// at the anchor's top edge; otherwise y is 440, just under the anchor. setX
					// and setY override the gravity.
					box.setY(position.contains("t") ? anchorPos[1] - layerPos[1] - box.getHeight() : anchorPos[1] - layerPos[1] + anchor.getHeight());
					// With "r" the box's right edge lines up with the anchor's right edge;
					// otherwise the left edges align.
					box.setX(position.contains("r") ? anchorPos[0] - layerPos[0] + anchor.getWidth() - box.getWidth() : anchorPos[0] - layerPos[0]);
				}
			});
		}
	}
}
