/*
 * Puts an AdView into a layout area found by id and drives it: load fetches the ad, show and hide
 * switch the whole area's visibility, and destroy frees the view and takes it out. The constructor
 * must run after the activity's layout is set, because it looks the area up and adds the view at
 * once.
 */
package app.work.stats;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ads.AdView;

import com.galratix.BatchMP3VideoConverter.R;

/**
 * The banner ad: an ad view put into the ad area R.id.adView.
 */
public class AdBanner {
	private final ViewGroup area;
	private AdView adView;

	public AdBanner(Activity activity) {
		this(activity, R.id.adView);
	}

	protected AdBanner(Activity activity, int areaId) {
		// There is no null check, so the id must name a ViewGroup in the current layout.
		area = (ViewGroup) activity.findViewById(areaId);
		adView = new AdView(activity);
		area.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void load() {
		adView.loadAd();
	}

	public void show() {
		area.setVisibility(View.VISIBLE);
	}

	public void hide() {
		area.setVisibility(View.GONE);
	}

	/** The placeholder fetches and animates nothing, so there is nothing to pause. */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		adView.destroy();
		area.removeView(adView);
	}
}
